/*
 * LinkDot shows the link state, and while the link is down LinkDotBlink loops on the activity
 * handler.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

class LinkDotBlink(private val dot: LinkDot, private val activity: CarActivity) : Runnable {
  /**
   * One cycle fades the dot to 0.25 and back, 700 ms each way, then repeats after 500 ms; it stops
   * once linked is no longer false, which both hide and show(true) cause.
   */
  override fun run() { dot.view.animate().alpha(.25f).setDuration(700).withEndAction { if (dot.linked==false){ dot.view.animate().alpha(1f).setDuration(700).start(); activity.handler.postDelayed({ if(dot.linked==false)run() },500) } }.start() }
}

// Round status dot: steady green while linked, blinking amber otherwise
class LinkDot(private val activity: CarActivity, val view: View) {
  var linked: Boolean? = null
  val blink = LinkDotBlink(this, activity)

  fun hide() { view.visibility = View.GONE; activity.handler.removeCallbacks(blink); linked = null }

  fun show(linked: Boolean) {
    view.visibility = View.VISIBLE
    // Repaints only when the state changes; hide sets linked to null, so the next show always
    // repaints.
    if (this.linked != linked) {
      this.linked = linked
      val drawable = GradientDrawable(); drawable.shape = GradientDrawable.OVAL; drawable.setColor(if (linked) 0xFF00E676.toInt() else 0xFFFFD600.toInt()); view.background = drawable
      (view as? ImageView)?.setColorFilter(0xFF000000.toInt())
      val handler = activity.handler
      handler.removeCallbacks(blink); view.alpha = 1f
      if (!linked) handler.postDelayed(blink, 500)
    }
  }
}
