/*
 * Button listener that stores the map OBD picks in prefs and redraws the CarActivity.
 */
package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.content.SharedPreferences

/** Saves the map OBD picks and re-renders the activity. */
class MapObdSaver(
    private val list: ArrayList<String>,
    private val prefs: SharedPreferences,
    private val activity: CarActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // Ids are stored comma-joined; an empty list also turns the mapObd flag off.
        prefs.edit()
            .putString("mapObdIds", list.joinToString(","))
            .putBoolean("mapObd", list.isNotEmpty()).apply()
        // render runs after apply, which has already updated the in-memory prefs it reads.
        activity.render()
    }
}
