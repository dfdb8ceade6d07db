/*
 * When the layout menu closes, cancels its pending auto-close, drops the menu and menuPlay
 * references, and rotates the menu button back over 150 ms.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.PopupWindow

class MenuDismissListener(private val activity: CarActivity, private val menuButton: View) : PopupWindow.OnDismissListener {
  override fun onDismiss() { activity.handler.removeCallbacks(activity.closeLayoutMenu); activity.layoutMenu = null; activity.menuPlay = null; menuButton.animate().rotation(0f).setDuration(150).start() }
}
