/*
 * Posts a CarActivityUpdater for index only when the view's width or height changed, not when
 * it merely moved.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout

class LayoutChangeListener(private val layout: LinearLayout, private val activity: CarActivity, private val index: Int) : View.OnLayoutChangeListener {
  override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
    if (r-l==or-ol && b-t==ob-ot) return; layout.post(CarActivityUpdater(activity, index))
  }
}
