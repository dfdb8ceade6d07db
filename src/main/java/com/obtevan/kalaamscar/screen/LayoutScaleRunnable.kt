/*
 * Rescales each child of a LinearLayout from unscaled base values. Entry i of base holds width,
 * height, start margin, end margin and padding, each multiplied by dm and truncated, so 48 × 2.5
 * gives 120.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout

class LayoutScaleRunnable(private val layout: LinearLayout, private val base: ArrayList<IntArray>, private val dm: Float) : Runnable {
  override fun run() {
    for (i in 0 until layout.childCount) {
      val child = layout.getChildAt(i); val d = base[i]; val lp = child.layoutParams as LinearLayout.LayoutParams
      lp.width = (d[0]*dm).toInt(); lp.height = (d[1]*dm).toInt(); lp.marginStart = (d[2]*dm).toInt(); lp.marginEnd = (d[3]*dm).toInt(); child.layoutParams = lp
      val pp = (d[4]*dm).toInt(); child.setPadding(pp,pp,pp,pp)
    }
  }
}
