/*
 * Each scroll restarts the tiles panel's 20-second auto-hide timer, which keeps the panel open
 * while the user scrolls.
 */
package com.obtevan.kalaamscar.screen

import android.view.View

class ScrollListener(private val activity: CarActivity) : View.OnScrollChangeListener {
  override fun onScrollChange(v: View, x: Int, y: Int, ox: Int, oy: Int) { activity.handler.removeCallbacks(activity.hideTiles); activity.handler.postDelayed(activity.hideTiles, 20000) }
}
