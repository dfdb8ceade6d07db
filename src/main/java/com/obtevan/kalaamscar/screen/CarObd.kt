/*
 * Builds the in-car OBD screen's data and dialogs around one ObdLink. json() turns the link's
 * recent readings and the stored OBD settings into a JSON object of tiles, status and settings.
 * Link messages are appended to a private log file through a hook set at construction, and showLog
 * and choose read or use that same state from dialogs. A pick in choose stores the new adapter
 * target and restarts the link so later json() calls reflect it. Appends and reads of the log
 * share one lock, this object.
 */
package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams
import com.obtevan.myandroidauto.obd.ObdUsb
import com.mycarconnect.car.sideload.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/** In-car OBD: adapter picker, log viewer and live reading JSON. */
class CarObd(private val context: Context) {
    /**
     * One link per CarObd; choose stops and restarts this same instance after a new target is
     * stored.
     */
    val link = ObdLink(context)

    /**
     * ObdLink.logHook is set through the class, so the CarObd built last owns the hook. The lambda
     * reads logFile and stamp only when it runs, not while the constructor is still in this block.
     */
    init {
        // Time-stamped link messages go to the troubleshooting log.
        ObdLink.logHook = { line: String ->
            synchronized(this) {
                // Write failures are swallowed so a logging problem never throws back into the
                // link's caller.
                try {
                    logFile.appendText(stamp.format(Date()) + " " + line + "\n")
                } catch (e: Exception) {
                }
            }
        }
    }

    /** Troubleshooting log; showLog can save it to Downloads or copy it. */
    private val logFile = File(context.filesDir, "obd-log.txt")
    /**
     * SimpleDateFormat keeps internal state, so it is only used inside the synchronized append.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * True for any status text that begins with "connected", whatever follows it.
     */
    val connected: Boolean get() = link.status.startsWith("connected")

    /** Tiles, status and settings as JSON. */
    fun json(): JSONObject {
        // Readings count as live only if refreshed within the last 6 seconds.
        // Example: readingsAt 10,000 ms and now 15,500 gives 5,500, so readings are live; at
        // 16,000 the gap is 6,000 and they are dropped.
        val live = link.takeIf { SystemClock.elapsedRealtime() - it.readingsAt < 6_000 }
        // With stale readings the map is empty, so tiles keep their metadata but get no value,
        // colour or breached keys.
        val readings: Map<String, Double> =
            if (live != null) live.readings else emptyMap<String, Double>()
        val tiles = org.json.JSONArray()
        // Tiles follow the stored monitor order; an id that ObdParams no longer knows is skipped.
        ObdLink.monitorIds(context).forEach { id ->
            val p = ObdParams.byId(id) ?: return@forEach
            val t = JSONObject().put("id", p.id).put("name", p.name)
                .put("unit", p.unit).put("decimals", p.decimals)
            // Only the dial speed tile carries the limit, for drawing it on the dial.
            if (p == ObdParams.SPEED_DIAL) t.put("limit", ObdLink.maxSpeed(context))
            if (AnalogDial.isDial(p.id)) t.put("style", ObdLink.dialStyle(context))
            val v = readings[p.id]
            if (v != null) {
                t.put("value", v)
                // Mileage is judged on the rounded value: with minimum 12, 11.6 rounds to 12 and
                // is not below it, so it gets the OK colour and breached false.
                if (p.id in ObdParams.MILEAGE_IDS) {
                    val mileage = Math.round(v).toInt()
                    val min = ObdLink.minMileage(context)
                    // A minimum or rounded mileage of zero or less gives colour 0, which leaves
                    // out both colour and breached.
                    val colour = if (min > 0 && mileage > 0) {
                        if (mileage < min) ObdLink.mileageBadColour(context) else ObdLink.mileageOkColour(context)
                    } else 0
                    if (colour != 0) {
                        t.put("colour", colour)
                        t.put("breached", Math.round(v).toInt() < ObdLink.minMileage(context))
                    }
                }
                // Speed tiles are flagged and tinted against the configured limit.
                val lim = ObdLink.maxSpeed(context)
                // This runs after the mileage step, so on a speed tile its colour and breached
                // replace any set above. A limit of 0 or less turns the check off.
                if ((p == ObdParams.SPEED || p == ObdParams.SPEED_DIAL) && lim > 0) {
                    // Example with limit 100: 100.4 rounds to 100 and is not a breach; 100.6
                    // rounds to 101 and is.
                    val breach = Math.round(v).toInt() > lim
                    t.put("breached", breach)
                    t.put("colour", if (breach) ObdLink.speedBadColour(context) else ObdLink.speedOkColour(context))
                }
            }
            tiles.put(t)
        }
        // adapter is true once any target is stored, whether or not the link is connected.
        return JSONObject()
            .put("adapter", ObdLink.target(context).isNotEmpty())
            .put("status", link.status)
            .put("label", context.getSharedPreferences("obd", Context.MODE_PRIVATE).getString("label", "") ?: "")
            .put("live", live != null)
            .put("beep", ObdLink.beep(context))
            .put("tiles", tiles)
            .put("settings", JSONObject()
                .put("dialStyle", ObdLink.dialStyle(context))
                .put("maxSpeed", ObdLink.maxSpeed(context))
                .put("speedOk", ObdLink.speedOkColour(context))
                .put("speedBad", ObdLink.speedBadColour(context))
                .put("minMileage", ObdLink.minMileage(context))
                .put("colourOk", ObdLink.mileageOkColour(context))
                .put("colourBad", ObdLink.mileageBadColour(context))
                .put("steady", ObdLink.steadyMileage(context))
                .put("beep", ObdLink.beep(context))
                .put("litres", ObdLink.engineLitres(context)))
    }

    fun showLog(activity: Activity) {
        // Reading under the lock avoids catching a half-written append; a read error puts the
        // exception text where the log would be.
        val text = synchronized(this) { try { if (logFile.exists()) logFile.readText() else "" } catch (e: Exception) { e.toString() } }
        // Save and copy use this header plus the whole log, even when the viewer shows the
        // empty-log message.
        val report = "myCarConnect-Car 0.260, Android ${Build.VERSION.RELEASE}, " +
            "${Build.MANUFACTURER} ${Build.MODEL}\n\n" + text
        val dp = activity.resources.displayMetrics.density
        val view = TextView(activity).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextIsSelectable(true)
            val pad = (16 * dp).toInt()
            setPadding(pad, (8 * dp).toInt(), pad, 0)
            // Only the last 30,000 characters are shown, so a long log loses the header and its
            // oldest lines in the viewer.
            this.text = if (text.isEmpty()) activity.getString(R.string.obd_log_empty) else report.takeLast(30_000)
        }
        val scroll = ScrollView(activity).apply { addView(view) }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_log_title)
            .setView(scroll)
            .setPositiveButton(R.string.obd_log_save) { _, _ ->
                // Shared Downloads via MediaStore on Android 10+.
                if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The request does not block; the write below runs straight away, and if it
                    // fails the app folder is tried.
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 72)
                }
                // saved ends up as a readable path, or null when every attempt failed.
                val saved = try {
                    if (Build.VERSION.SDK_INT < 29) {
                        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        dir.mkdirs()
                        val f = File(dir, "myCarConnect-obd-log.txt")
                        f.writeText(report)
                        f.path
                    } else {
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.Downloads.DISPLAY_NAME, "myCarConnect-obd-log.txt")
                            put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/plain")
                            put(android.provider.MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        }
                        val resolver = activity.contentResolver
                        // A null insert result becomes an exception so the app-folder fallback
                        // runs.
                        val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: throw java.io.IOException("no folder")
                        // use closes the output stream once the report bytes are written.
                        resolver.openOutputStream(uri).use { it?.write(report.toByteArray()) }
                        "Download/myCarConnect-obd-log.txt"
                    }
                } catch (e: Exception) {
                    // Last resort: the app's own external folder.
                    try {
                        // A missing external files dir yields null, which the toast reports as not
                        // saved.
                        activity.getExternalFilesDir(null)?.let { dir ->
                            val f = File(dir, "myCarConnect-obd-log.txt")
                            f.writeText(report)
                            f.path
                        }
                    } catch (ignored: Exception) {
                        null
                    }
                }
                Toast.makeText(activity, if (saved != null) activity.getString(R.string.obd_log_saved, saved) else activity.getString(R.string.obd_log_not_saved), Toast.LENGTH_LONG).show()
            }
            .setNeutralButton(android.R.string.copy) { _, _ ->
                // Copies only the tail of the report.
                activity.getSystemService(android.content.ClipboardManager::class.java)
                    .setPrimaryClip(android.content.ClipData.newPlainText("myCarConnect OBD log", report.takeLast(200_000)))
                Toast.makeText(activity, R.string.obd_log_copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Posting waits until the dialog is laid out, so the scroll reaches the bottom where the
        // newest lines are.
        scroll.post {
            scroll.fullScroll(android.view.View.FOCUS_DOWN)
        }
    }

    /**
     * Lists attached USB adapters, then bonded Bluetooth devices, and stores the picked one as the
     * OBD target.
     */
    fun choose(activity: Activity) {
        // Android 12+ needs BLUETOOTH_CONNECT to list bonded devices; ask for it if missing.
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // The request runs in the background, so this first list may lack Bluetooth devices;
            // the pick-again button rebuilds it.
            activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 71)
        }
        // Targets are "usb:" plus the USB tag or "bt:" plus the device address; the name is kept
        // for display and the toast.
        val names = ArrayList<Pair<String, Pair<String, String>>>() // label to (target, name)
        for ((label, tag) in ObdUsb.attached(activity)) {
            names.add(activity.getString(R.string.obd_pick_usb, label) to ("usb:$tag" to label))
        }
        // Bluetooth list is best-effort; a failure just leaves it out.
        try {
            val btOk = Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            val devices = if (btOk) BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty() else emptySet()
            for (d in devices) {
                // A device with no name is shown and stored under its address.
                val name = d.name ?: d.address
                names.add(activity.getString(R.string.obd_pick_bt, name) to ("bt:${d.address}" to name))
            }
        } catch (e: Exception) {
        }
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.obd_pick_title)
            .let {
                // With nothing to list the dialog shows a message, but the log, pick-again and
                // cancel buttons still work.
                if (names.isEmpty()) it.setMessage(R.string.obd_pick_none)
                else it.setItems(names.map { (label, _) -> label }.toTypedArray()) { _, which ->
                    val target = names[which].second
                    val (tag, label) = target
                    ObdLink.setTarget(activity, tag, label)
                    // Restart the running link so the new target takes effect.
                    link.stop()
                    link.start()
                    Toast.makeText(activity, activity.getString(R.string.obd_pick_trying, label), Toast.LENGTH_SHORT).show()
                }
            }
        dialog.setPositiveButton(R.string.obd_log_title) { _, _ ->
            showLog(activity)
        }
            .setNeutralButton(R.string.obd_pick_again) { _, _ -> choose(activity) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** The dial style picker with the stored style checked; done runs once a style is stored. */
    fun chooseDialStyle(activity: Activity, done: () -> Any?) = DialStylePicker(this, activity) { done() }.onClick(null, 0)
}
