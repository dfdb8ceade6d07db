/*
 * Bundles many small callbacks for the car dashboard screen into one function object. The
 * constructor picks a case number and an arity, and each invoke overload dispatches on that number
 * to build a view, look one up, toggle a pause state or handle a result. All shared state lives on
 * the owning activity. Several cases store what they build into its fields, so those fields are
 * only set once the matching case has run. Some cases create further instances with other case
 * numbers and hand them on as callbacks, such as the grid's highlight and section handlers, the
 * play buttons and the readings dialog's rebuild step.
 */
package com.obtevan.kalaamscar.screen

import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import com.obtevan.myandroidauto.CompassView
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams
import com.mycarconnect.car.sideload.R
import kotlin.jvm.internal.Lambda
import org.json.JSONObject
import java.io.File

/**
 * The arity passed to the base class records which invoke overload callers are meant to use, but
 * only the case number decides the behaviour. Each overload sends any number it does not list to
 * its else branch.
 */
class CarActivityLazyViews private constructor(
    val owner: CarActivity,
    val classId: Int,
    arity: Int
) : Lambda<Any?>(arity), () -> Any?, (Any?) -> Any?, (Any?, Any?) -> Any? {

    /**
     * Zero-argument form, used for the no-argument cases such as 3, 7, 8, 25, 27 and 28.
     */
    constructor(owner: CarActivity, classId: Int) : this(owner, classId, 0)

    /**
     * The marker parameters here and below only select the arity, 2 for a Byte and 1 for a
     * Boolean; their values are never read.
     */
    constructor(owner: CarActivity, classId: Int, marker: Byte) : this(owner, classId, 2)

    constructor(owner: CarActivity, classId: Int, marker: Boolean) : this(owner, classId, 1)

    /**
     * One-argument entry point, used for the dashboard grid's highlight and section callbacks
     * built in case 16. Any case number other than 14 is treated as a section pick.
     */
    override operator fun invoke(p1: Any?): Any? {
        return when (classId) {
            14 -> { // highlight colour for a dashboard pane: red when an OBD tile is breached
                val view = p1 as android.view.View
                // Yields null when the service or its state is missing, and for every pane other
                // than the OBD pane, so only that pane can get a highlight.
                owner.service?.state?.let { st ->
                    if (view == owner.obdPane) {
                        // A missing obd object or tiles array leaves urgent false. Example: tiles
                        // [{breached:false},{breached:true}] stops the loop at index 1 and returns
                        // the highlight colour.
                        val tiles = st.optJSONObject("obd")?.optJSONArray("tiles")
                        var urgent = false
                        if (tiles != null) {
                            for (i in 0 until tiles.length()) {
                                // Comparing with true makes a missing tile object or a missing
                                // flag count as not breached.
                                if (tiles.optJSONObject(i)?.optBoolean("breached") == true) {
                                    urgent = true
                                    break
                                }
                            }
                        }
                        if (urgent) 0xFFFF5252.toInt() else null
                    } else null
                }
            }
            else -> { // a dashboard section was picked: switch to its layout
                val v = p1 as android.view.View
                // Panes are matched by identity against the activity's fields, and the photos pane
                // by its resource id. A view that matches none of them changes nothing.
                when {
                    v == owner.mapPane -> owner.pickLayout("map")
                    v == owner.musicPane -> owner.pickLayout("music")
                    v == owner.obdPane -> owner.pickLayout("obd")
                    v == owner.clockPane -> owner.pickLayout("clock")
                    v == owner.compassPane -> owner.pickLayout("compass")
                    v.id == R.id.photosPane -> owner.pickLayout("photos")
                }
                Unit
            }
        }
    }

    /**
     * No-argument entry point. Cases 0, 6, 20, 21 and 22 only look views up; the others build
     * views, toggle state or open dialogs. Unlisted numbers fall through to the photo pane play
     * button.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                owner.findViewById<android.widget.ImageView>(R.id.obdDot)
            }
            1 -> { // OBD alert banner with an action chip and a close button
                // Sizes are written in dp and multiplied by the display density, so at density 2
                // the 16 dp left padding becomes 32 px.
                val d = owner.resources.displayMetrics.density
                val obdAlert = android.widget.LinearLayout(owner).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    val p = (8 * d).toInt()
                    setPadding((16 * d).toInt(), p, p, p)
                    elevation = 8 * d
                    // The banner starts hidden, and its close button only hides it again.
                    visibility = android.view.View.GONE
                }
                val msg = android.widget.TextView(owner).apply {
                    setTextColor(Color.WHITE)
                    textSize = 17f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                }
                // The message and action views are kept on the activity so they can be reached
                // after this case returns the banner.
                owner.alertText = msg
                obdAlert.addView(msg)
                val action = android.widget.TextView(owner).apply {
                    setTextColor(Color.BLACK)
                    textSize = 16f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    val ph = (14 * d).toInt()
                    val pv = (6 * d).toInt()
                    setPadding(ph, pv, ph, pv)
                    background = android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = 18 * d
                        setColor(Color.WHITE)
                    }
                }
                owner.alertAction = action
                obdAlert.addView(action, android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = (14 * d).toInt()
                })
                obdAlert.addView(android.widget.TextView(owner).apply {
                    text = "✕"
                    textSize = 18f
                    setTextColor(0xCCFFFFFF.toInt())
                    val p = (4 * d).toInt()
                    setPadding((14 * d).toInt(), p, (8 * d).toInt(), p)
                    setOnClickListener { obdAlert.visibility = android.view.View.GONE }
                })
                // The banner goes into the parent of the content view, so it overlays the panes,
                // top-centred and 54 dp down.
                val parent = owner.content.parent as android.view.ViewGroup
                // insert below the start clock overlay when it is present
                val anchorIndex = parent.indexOfChild(owner.findViewById<android.view.View>(R.id.startClock)).takeIf { it >= 0 } ?: parent.childCount
                // indexOfChild returns -1 when the start clock is absent, and takeIf turns that
                // into appending the view as the last child.
                parent.addView(obdAlert, anchorIndex, FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = (54 * d).toInt()
                })
                obdAlert
            }
            2 -> {
                owner.applyPanes()
                Unit
            }
            3 -> {
                // Resets the stored tiles key to empty and re-renders. The readings dialog in case
                // 4 runs this as its rebuild step after saving.
                owner.obdTilesKey = ""
                owner.render()
                Unit
            }
            4 -> { // dialog for picking which OBD readings to show
                // Does nothing when there is no service or no car OBD link.
                owner.service?.carObd?.let { carObd ->
                    val rebuild = CarActivityLazyViews(owner, 3)
                    val all = ObdParams.ALL
                    val prefs = ObdLink.monitorIds(owner)
                    // Edits a copy of the saved ids, so Cancel leaves the saved list untouched;
                    // only the OK button writes it back.
                    val chosen = java.util.ArrayList(prefs)
                    val checked = BooleanArray(all.size) { all[it].id in chosen }
                    val labels = all.map { "${it.name} (${it.unit})" }
                    // The title string receives 8 as its format argument.
                    android.app.AlertDialog.Builder(owner, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(owner.getString(R.string.obd_pick_readings, 8))
                        .setMultiChoiceItems(labels.toTypedArray(), checked, ObdParamPickListener(all, chosen, checked))
                        // After the new selection is saved, case 3 clears the tiles key and re-renders.
                        .setPositiveButton(android.R.string.ok, MonitorIdsSetter(chosen, owner) { rebuild() })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.obd_dial_style) { _, _ -> carObd.chooseDialStyle(owner, rebuild) }
                        .show()
                }
                Unit
            }
            5 -> {
                owner.service?.carObd?.choose(owner)
                Unit
            }
            6 -> {
                owner.findViewById<android.widget.FrameLayout>(R.id.clockPane)
            }
            7 -> {
                // Reports false when there is no clock view.
                val clock = owner.clockView
                clock?.playing == true
            }
            8 -> {
                // Forwards the press to the clock's own play control by simulating a click on it.
                owner.findViewById<android.view.View>(R.id.clockPlay).performClick()
                Unit
            }
            9 -> {
                // The clock pane's play button uses case 7 as its playing query and case 8 as its
                // action.
                owner.cardPlayButton(
                    owner.clockPane,
                    CarActivityLazyViews(owner, 7),
                    CarActivityLazyViews(owner, 8))
            }
            10 -> { // compass pane hosting the compass view
                android.widget.FrameLayout(owner).apply {
                    setBackgroundColor(0xFF0B0F12.toInt())
                    visibility = android.view.View.GONE
                    // The compass view fills the pane. The pane has zero height and weight 1 in
                    // the content layout, so it takes its share of the leftover space.
                    addView(owner.compassView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    owner.content.addView(this,
                        android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                }
            }
            11 -> {
                CompassView(owner)
            }
            12 -> { // pause button for the layout slideshow
                val d = owner.resources.displayMetrics.density
                owner.findViewById<android.view.View>(R.id.mirrorSwitch)
                val playBtn = android.widget.ImageButton(owner).apply {
                    setImageResource(R.drawable.ic_pause)
                    contentDescription = "Pause the layout slideshow"
                    val pad = (8 * d).toInt()
                    setPadding(pad, pad, pad, pad)
                    scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                    visibility = android.view.View.GONE
                    // This button and the OBD pause button in case 23 both flip the same
                    // cyclePaused flag.
                    setOnClickListener { owner.cyclePaused = !owner.cyclePaused }
                    background = owner.cornerBackground()
                }
                val parent = owner.content.parent as android.view.ViewGroup
                // insert below the start clock overlay when it is present
                val anchorIndex = parent.indexOfChild(owner.findViewById<android.view.View>(R.id.startClock)).takeIf { it >= 0 } ?: parent.childCount
                // A 38 dp square at the top end corner, 3 dp down and 52 dp in from the right
                // edge.
                parent.addView(playBtn, anchorIndex, FrameLayout.LayoutParams(
                    (38 * d).toInt(), (38 * d).toInt(),
                    android.view.Gravity.TOP or android.view.Gravity.END).apply {
                    topMargin = (3 * d).toInt()
                    rightMargin = (52 * d).toInt()
                })
                playBtn
            }
            13 -> {
                android.view.View(owner).apply {
                    setBackgroundColor(0xFF0B0F12.toInt())
                    visibility = android.view.View.GONE
                }
            }
            16 -> { // dashboard grid placed above the content, below the dash bar
                val grid = DashGrid(owner).apply {
                    visibility = android.view.View.GONE
                    // The grid's frame is stored on the activity and hidden. It is switched to
                    // INVISIBLE instead when the start clock overlay is showing.
                    owner.dashFrame = frame.apply { visibility = android.view.View.GONE }
                    if (owner.findViewById<android.view.View>(R.id.startClock).visibility == android.view.View.VISIBLE)
                        frame.visibility = android.view.View.INVISIBLE
                    setBackgroundColor(0xFF0B0F12.toInt())
                    setCornerColour(0xFF0B0F12.toInt())
                    // The callbacks are one-argument instances for cases 14 and 15. Case 15 is not
                    // listed, so it reaches the section-pick branch.
                    setHighlight(CarActivityLazyViews(owner, 14, false))
                    setOnSection(CarActivityLazyViews(owner, 15, false))
                }
                val root = owner.content.parent as android.view.ViewGroup
                val barH = (44 * owner.resources.displayMetrics.density).toInt()
                // Each view is inserted just after the one before, giving the order content, grid,
                // grid frame, dash bar, so later ones draw on top. The grid and frame start 44 dp
                // down, below the bar.
                root.addView(grid, root.indexOfChild(owner.content) + 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = barH })
                root.addView(grid.frame, root.indexOfChild(grid) + 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = barH })
                (owner.dashBar.parent as? android.view.ViewGroup)?.removeView(owner.dashBar)
                // The dash bar is detached from its old parent first, because a view can have only
                // one parent. It is then re-added as a 44 dp strip at the top.
                root.addView(owner.dashBar, root.indexOfChild(grid.frame) + 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barH, android.view.Gravity.TOP))
                grid
            }
            17 -> { // chip shown in the middle of the map pane
                android.widget.TextView(owner).apply {
                    setTextColor(Color.WHITE); textSize = 15f; gravity = android.view.Gravity.CENTER
                    val ph = (10 * resources.displayMetrics.density).toInt()
                    val pv = (10 * resources.displayMetrics.density).toInt()
                    // Horizontal padding is twice the vertical: 20 dp by 10 dp, with a 10 dp gap
                    // before the car icon.
                    setPadding(ph * 2, pv, ph * 2, pv)
                    background = android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = 30 * resources.displayMetrics.density; setColor(0xCC1A1F26.toInt())
                    }
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car, 0, 0, 0)
                    compoundDrawablePadding = ph
                    visibility = android.view.View.GONE
                    (owner.mapPane as android.view.ViewGroup).addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
                }
            }
            20 -> {
                owner.findViewById<android.widget.LinearLayout>(R.id.obdGrid)
            }
            21 -> {
                owner.findViewById<android.widget.TextView>(R.id.obdMessage)
            }
            22 -> {
                owner.findViewById<android.view.View>(R.id.obdPane)
            }
            23 -> { // pause button for the OBD readings
                android.widget.ImageButton(owner).apply {
                    setImageResource(R.drawable.ic_pause)
                    contentDescription = "Pause the OBD readings"
                    scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                    // Has 18 dp padding inside an 84 dp square, placed 20 dp from the bottom and
                    // right edges of the OBD pane.
                    setPadding((18 * resources.displayMetrics.density).toInt(),
                        (18 * resources.displayMetrics.density).toInt(),
                        (18 * resources.displayMetrics.density).toInt(),
                        (18 * resources.displayMetrics.density).toInt())
                    background = owner.cornerBackground()
                    visibility = android.view.View.GONE
                    setOnClickListener { owner.cyclePaused = !owner.cyclePaused }
                    (owner.obdPane as android.view.ViewGroup).addView(this, android.widget.FrameLayout.LayoutParams(
                        (84 * resources.displayMetrics.density).toInt(),
                        (84 * resources.displayMetrics.density).toInt(),
                        android.view.Gravity.BOTTOM or android.view.Gravity.END).apply {
                        bottomMargin = (20 * resources.displayMetrics.density).toInt()
                        rightMargin = (20 * resources.displayMetrics.density).toInt()
                    })
                }
            }
            24 -> {
                // mutate gives this drawable its own state, so tinting it leaves other users of
                // the same resource unchanged. The !! throws if the resource cannot be loaded.
                owner.getDrawable(R.drawable.ic_phone_link)!!.mutate()
            }
            25 -> {
                owner.service?.link
            }
            26 -> {
                // The photo show gets case 25 as its supplier of the service link, which yields
                // null while there is no service.
                PhotoShow(owner.findViewById<android.widget.FrameLayout>(R.id.photosPane), CarActivityLazyViews(owner, 25))
            }
            27 -> {
                // Reports playing as the inverse of paused.
                !owner.photoShow.paused
            }
            28 -> { // toggle the photo show; on resume, advance a second later
                owner.photoShow.apply {
                    val wasPaused = paused
                    paused = !paused
                    // Only resuming a running show reschedules anything. Pending advance callbacks
                    // are removed first, so a single advance stays queued, one second out; pausing
                    // posts nothing here.
                    if (wasPaused && running) {
                        handler.removeCallbacks(advance)
                        handler.postDelayed(advance, 1000)
                    }
                }
                Unit
            }
            else -> {
                // The photos pane play button uses case 27 as its playing query and case 28 as its
                // toggle.
                owner.cardPlayButton(
                    owner.findViewById<android.view.View>(R.id.photosPane) as android.view.ViewGroup,
                    CarActivityLazyViews(owner, 27),
                    CarActivityLazyViews(owner, 28))
            }
        }
    }

    /**
     * Two-argument entry point. Case 18 takes a file and an error; every other number takes a
     * reply string and ignores the second argument.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            18 -> { // downloaded update: open the installer, or report the failure
                val file = p1 as File?
                val error = p2 as Throwable?
                when {
                    // A null file is the failure case. The error's message is shown when there is
                    // one, otherwise the generic update-failed text.
                    file == null -> Toast.makeText(owner, error?.message ?: owner.getString(R.string.update_failed), Toast.LENGTH_LONG).show()
                    else -> {
                        val authority = "com.mycarconnect.car.sideload.updates"
                        // FileProvider maps the file to a content URI under this authority.
                        val uri = FileProvider.getUriForFile(owner, authority, file)
                        // The package-archive MIME type plus the granted read permission let the
                        // installer open the content URI. NEW_TASK starts it as a separate task.
                        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // If the installer cannot be started, the update-failed toast is shown
                        // instead.
                        try {
                            owner.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(owner, R.string.update_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                Unit
            }
            else -> { // show an error reply in the mirror status, at most every 3 seconds
                val result = p1 as String?
                val js: JSONObject? = result?.let {
                    try {
                        // Only a reply whose ok is explicitly false counts as an error. A missing
                        // ok defaults to true, and a null or unparsable reply yields no object.
                        JSONObject(it).takeIf { o -> !o.optBoolean("ok", true) }
                    } catch (e: Exception) {
                        null
                    }
                }
                // optString gives an empty string when error is missing, and the blank check below
                // drops it.
                val why: String? = js?.optString("error")
                val now = SystemClock.elapsedRealtime()
                // Throttle example: an error at 10000 ms is shown and sets touchHintAt. One at
                // 12000 ms is dropped because only 2000 ms have passed, and one at 13500 ms is
                // shown.
                if (why != null && why.isNotBlank() && now - owner.touchHintAt > 3000) {
                    owner.touchHintAt = now
                    owner.mirrorStatus.text = why
                    owner.mirrorStatus.visibility = android.view.View.VISIBLE
                    // The hide is skipped if newer text has replaced this message, so an older
                    // timer cannot cut a later message short.
                    owner.handler.postDelayed({
                        if (owner.mirrorStatus.text.toString() == why) owner.mirrorStatus.visibility = android.view.View.GONE
                    }, 3000)
                }
                Unit
            }
        }
    }
}
