/*
 * Makes the keyboard action key on the manual-connect field call connectByHand for any code and
 * action id, then returns true so the event counts as handled.
 */
package com.obtevan.kalaamscar.screen

import android.view.KeyEvent
import android.widget.TextView

class CarActivityEditorActionListener(
    private val activity: CarActivity,
    private val code: Int
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (code) {
            0 -> activity.connectByHand()
            else -> activity.connectByHand()
        }
        return true
    }
}
