/*
 * Button listener that opens a single-choice dialog of AnalogDial.STYLES labels, with the stored
 * style pre-selected. Tapping a style hands over to DialStyleChooser, which stores it and runs
 * done.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.obd.ObdLink
import com.mycarconnect.car.sideload.R

/** Opens the dial style picker with the current style checked. */
class DialStylePicker(obd: CarObd, private val activity: Activity, private val done: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
            val styles = AnalogDial.STYLES
            // An unknown stored style gives -1, which leaves no item checked.
            val current = styles.indexOfFirst { it.first == ObdLink.dialStyle(activity) }

            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.obd_dial_style)
                .setSingleChoiceItems(styles.map { it.second }.toTypedArray(), current, DialStyleChooser(styles, activity, done))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

}
