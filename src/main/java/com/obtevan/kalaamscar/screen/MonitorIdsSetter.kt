/*
 * Button listener that stores the monitored id list through ObdLink, then runs the caller's done
 * callback.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.content.DialogInterface

import com.obtevan.myandroidauto.obd.ObdLink

/** Saves the monitored parameter ids, then runs the callback. */
class MonitorIdsSetter(
    private val list: ArrayList<String>,
    private val activity: Activity,
    private val done: () -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // Saving comes first so done sees the new ids.
        ObdLink.setMonitorIds(activity, list)
        done()
    }
}
