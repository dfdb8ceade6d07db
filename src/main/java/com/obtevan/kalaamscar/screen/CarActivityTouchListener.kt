/*
 * When a finger lifts and no PIN is awaited, shows the mirror, reveals the grid and hides the
 * phone list; returning false leaves the touch to other handlers.
 */
package com.obtevan.kalaamscar.screen

import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout

class CarActivityTouchListener(
    private val activity: CarActivity,
    private val showMirror: () -> Unit,
    private val grid: GridLayout
) : View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP && !activity.pinAwaiting) {
            showMirror()
            grid.visibility = View.VISIBLE
            activity.phoneList?.visibility = View.GONE
        }
        return false
    }
}
