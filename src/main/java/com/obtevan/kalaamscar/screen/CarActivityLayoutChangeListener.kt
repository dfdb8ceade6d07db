/*
 * Scales the children of left down when the view's width changes. The ratios entry at the same
 * index as each child gives its natural width at index 0 and its start and end margins at indices
 * 2 and 3.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout

class CarActivityLayoutChangeListener(
    private val ratios: ArrayList<IntArray>,
    private val left: LinearLayout
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
            val w = r - l;                  
            // Changes that keep the same width, such as height-only changes, return early.
            if (w == oldRight - oldLeft) return   
            val sum = ratios.sumOf { it[0] + it[2] + it[3] }
            // Shrink to fit the new width, never grow past the natural size.
            val fit = w.toFloat() / sum
            // For example, entries summing to 1000 in an 800 px view give a scale of 0.8, so a 300
            // px width becomes 240 px; at 1200 px the scale stays at 1.
            val scale = if (fit > 1f) 1f else fit
            // The new layout params are posted, so they are applied after the current layout pass
            // rather than during it.
            v.post {
                for ((i, rt) in ratios.withIndex())
                    left.getChildAt(i)?.layoutParams = (left.getChildAt(i)?.layoutParams as LinearLayout.LayoutParams).apply {
                        width = (rt[0] * scale).toInt()
                        marginStart = (rt[2] * scale).toInt()
                        marginEnd = (rt[3] * scale).toInt()
                    }
            }
    }

}
