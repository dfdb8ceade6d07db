/*
 * Closes a card by detaching it from its parent and recycling its bitmaps, and handles a card's
 * play button by running its action and then refreshing the button's look.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

class CardClickListener(private val parent: ViewGroup, private val card: FrameLayout, private val bitmaps: Array<Bitmap?>) : View.OnClickListener {
  override fun onClick(v: View) {
    parent.removeView(card); for (b in bitmaps) b?.recycle()
  }
}

class CardPlayClickListener(private val action: () -> Unit, private val button: ImageButton, private val onLook: () -> Unit) : View.OnClickListener {
  override fun onClick(v: View) {
    action(); CarActivity.cardPlayButtonLook(button, onLook)
  }
}
