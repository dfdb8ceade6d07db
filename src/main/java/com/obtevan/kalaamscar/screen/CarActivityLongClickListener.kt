/*
 * Supplies long-press behaviour for three CarActivity views, chosen by classId. Id 1 opens a
 * multi-choice dialog for choosing which OBD tiles appear on the map, and id 0 opens StartActivity
 * with the "show" extra. Any other id opens a dialog with a slider for the info opacity. Every
 * branch returns true, which consumes the long press so no ordinary click follows it.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.mycarconnect.car.sideload.R

class CarActivityLongClickListener(private val activity: CarActivity, private val classId: Int) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        return when (classId) {
            1 -> {
                // Tiles come from the service's current state. A missing service, state, obd
                // object or tiles array, or an empty array, all lead to the toast below.
                val tiles = activity.service?.state?.optJSONObject("obd")?.optJSONArray("tiles")
                if (tiles != null && tiles.length() != 0) {
                    val list = (0 until tiles.length()).map { tiles.getJSONObject(it) }
                    val prefs = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
                    // selected holds the ids of the tiles mapObdTiles currently returns, and
                    // checks ticks each offered tile whose id is in it. The dialog therefore opens
                    // showing the present choice. The same selected list and checks array are
                    // passed to both dialog listeners.
                    val selected = ArrayList(activity.mapObdTiles(activity.service?.state).map { it.optString("id") })
                    val checks = BooleanArray(list.size) { selected.contains(list[it].optString("id")) }
                    AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(R.string.map_obd_pick)
                        .setMultiChoiceItems(list.map { it.optString("name") }.toTypedArray(), checks, JsonPickListener(ArrayList(list), selected, checks))
                        .setPositiveButton(android.R.string.ok, MapObdSaver(selected, prefs, activity))
                        .setNegativeButton(android.R.string.cancel, null).create().show()
                } else {
                    Toast.makeText(activity, R.string.map_obd_none, Toast.LENGTH_LONG).show()
                }
                true
            }
            0 -> {
                activity.startActivity(Intent(activity, StartActivity::class.java).putExtra("show", true))
                true
            }
            else -> {
                val pref = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
                val density = activity.resources.displayMetrics.density
                val opacityLabel = TextView(activity).apply {
                    setTextColor(Color.WHITE)
                    textSize = 18f
                    // The label shows the stored percent as it is, defaulting to 50, while the bar
                    // below uses a clamped value.
                    text = activity.getString(R.string.info_opacity, pref.getInt("infoOpacity", 50))
                }
                val opacityBar = SeekBar(activity).apply {
                    max = 8
                    // Percent maps to steps of 10 starting at 20: clamp to 20..100, subtract 20,
                    // then divide by 10, giving 0..8 to match max. Example: 50 gives 3, and 15
                    // clamps to 20 and gives 0.
                    progress = (pref.getInt("infoOpacity", 50).coerceIn(20, 100) - 20) / 10
                    // InfoOpacityListener is given the prefs, the label and the
                    // activity to act on as the bar moves.
                    setOnSeekBarChangeListener(InfoOpacityListener(pref, opacityLabel, activity))
                }
                val content = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding((24 * density).toInt(), (20 * density).toInt(), (24 * density).toInt(), (8 * density).toInt())
                    addView(opacityLabel)
                    addView(opacityBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (48 * density).toInt()))
                }
                // OK has no listener, so it only closes the dialog.
                AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setView(content).setPositiveButton(android.R.string.ok, null).show()
                true
            }
        }
    }
}
