/*
 * Tracks which monitored parameter ids are ticked in a multi-choice dialog, keeping the shared id
 * list and checked array in step with the clicks. At most 8 ids can be ticked.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.content.DialogInterface

import com.obtevan.myandroidauto.obd.ObdParam

/** Multi-choice listener for monitored parameters; allows at most 8 picks. */
class ObdParamPickListener(
    private val all: List<ObdParam>,
    private val selected: ArrayList<String>,
    private val checked: BooleanArray,
) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(di: DialogInterface, which: Int, isChecked: Boolean) {
        val id = all[which].id
        // A ninth tick is undone in both the array and the list view, and the id list stays
        // unchanged.
        if (isChecked && selected.size >= 8) {
            checked[which] = false
            ((di as AlertDialog).listView).setItemChecked(which, false)
            return
        }
        // Ticking an id already in the list does not add it twice.
        if (isChecked) { if (id !in selected) selected.add(id) } else selected.remove(id)
    }
}
