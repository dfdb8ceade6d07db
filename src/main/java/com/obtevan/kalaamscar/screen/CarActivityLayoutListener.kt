/*
 * Reacts to layout passes of CarActivity's views, with one listener instance per view and assignId
 * choosing what to do. Most cases compare the new bounds with the old ones and use post to defer
 * the activity's work until the current layout pass has finished.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

/**
 * Layout-change listener shared by several views of [CarActivity];
 * [assignId] selects which view's case runs.
 */
class CarActivityLayoutListener(
    private val activity: CarActivity,
    private val assignId: Int,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View, l: Int, t: Int, r: Int, b: Int,
        ol: Int, ot: Int, or: Int, ob: Int,
    ) {
        when (assignId) {
            0 -> {
                // The music bar takes a weighted share of the content
                // height when a fifth of it reaches the minimum bar
                // height; otherwise it is pinned to that minimum.
                // Only reassigned on change, so our own adjustment
                // can't loop.
                val h = activity.content.height
                // A zero height means the content has not been laid out yet, so nothing changes
                // until a real size arrives.
                if (h == 0) return
                val density = activity.resources.displayMetrics.density
                // The 108 dp minimum is converted to whole pixels, so a density of 2.0 gives 216.
                val musicMin = (108 * density).toInt()
                val mp = activity.musicBar.layoutParams
                        as LinearLayout.LayoutParams
                val slot = h / 5 // room per row in a 5-way split
                // Example at density 2: 1200 px of content gives a slot of 240, which is at least
                // 216, so the bar gets height 0 and weight 1. At 1000 px the slot is 200, so the
                // bar is fixed at 216 px with weight 0.
                val musicH = if (slot >= musicMin) 0 else musicMin
                val musicW = if (slot >= musicMin) 1f else 0f
                if (mp.height != musicH || mp.weight != musicW) {
                    mp.height = musicH
                    mp.weight = musicW
                    activity.musicBar.layoutParams = mp
                }
            }
            1 -> {
                // Re-pack the toolbars when this view's height changes.
                val newH = b - t
                val oldH = ob - ot
                // A view that moves without changing height does not repack the toolbars.
                if (newH != oldH) activity.sizeToolbars(newH)
            }
            2 -> {
                if (l != ol || t != ot || r != or || b != ob) {
                    // Any edge change, including a pure move, schedules placement again.
                    activity.mileageView.post { activity.placeMileage() }
                }
            }
            // Runs on every callback, with no comparison of old and new bounds.
            3 -> activity.centreTopRow()
            4 -> {
                // Follow size changes of the mirror pane.
                if ((r - l) != (or - ol) || (b - t) != (ob - ot)) {
                    activity.mirrorPane.post { activity.updateInclinationOverlay() }
                }
            }
            5 -> {
                if ((r - l) != (or - ol) || (b - t) != (ob - ot)) {
                    activity.obdGrid.post { activity.updateObdOverlay() }
                }
            }
            6 -> {
                if ((r - l) != (or - ol) || (b - t) != (ob - ot)) {
                    activity.mirrorPane.post { activity.updateCompassOverlay() }
                }
            }
            else -> if (activity.navBar.visibility == View.VISIBLE) {
                // The map is only visible above this view's top edge.
                activity.map.renderer.visibleArea =
                    Rect(0, 0, activity.map.width, t)
                activity.map.invalidate()
            }
        }
    }
}
