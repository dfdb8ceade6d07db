/*
 * Single-choice listener that stores the tapped style's key in the "obd" prefs, closes the picker
 * and runs done.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

/** Stores the chosen dial style, closes the picker and runs the callback. */
class DialStyleChooser(
    private val styles: List<Pair<String, String>>,
    private val activity: Activity,
    private val done: () -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // The first item of each pair, the key, is stored; the second is only the label shown.
        activity.getSharedPreferences("obd", Context.MODE_PRIVATE).edit()
            .putString("dialStyle", styles[which].first).apply()
        // Dismissing first closes the picker before done runs.
        di.dismiss()
        done()
    }
}
