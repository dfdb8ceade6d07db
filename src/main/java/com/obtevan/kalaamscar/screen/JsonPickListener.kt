/*
 * Keeps up to two picked option ids from a multi-choice dialog, ordered oldest first. A new tick
 * beyond two drops the oldest pick and unticks it in both the checked array and the list view.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.content.DialogInterface

import org.json.JSONObject

/** Multi-choice listener keeping at most two picks; adding a third unticks
 *  the oldest one. */
class JsonPickListener(
    private val options: ArrayList<JSONObject>,
    private val picked: ArrayList<String>,
    private val checked: BooleanArray,
) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(di: DialogInterface, which: Int, isChecked: Boolean) {
        val id = options[which].optString("id")
        if (isChecked) {
            picked.add(id)
            // Example: picks [a, b], tick c gives [a, b, c]; a is removed and unticked, leaving
            // [b, c].
            while (picked.size > 2) {
                val n = picked.removeAt(0)
                val i = options.indexOfFirst { it.optString("id") == n }
                // An old id that no option carries any more is dropped without touching any row.
                if (i >= 0) {
                    checked[i] = false
                    ((di as AlertDialog).listView).setItemChecked(i, false)
                }
            }
        } else picked.remove(id)
        checked[which] = isChecked
    }
}
