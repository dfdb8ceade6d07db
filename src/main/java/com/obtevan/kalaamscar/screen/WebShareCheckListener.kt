/*
 * Switching web sharing on or off asks the service to change it, passes the returned URL to
 * CarActivity.showWebShare to update the hint and QR image, then fades the OBD buttons.
 */
package com.obtevan.kalaamscar.screen

import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

class WebShareCheckListener(private val service: ScreenService, private val activity: CarActivity, private val hint: TextView, private val qrImage: ImageView, private val dm: Float) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(b: CompoundButton, checked: Boolean) { val url = service.setWebShare(checked); CarActivity.showWebShare(service, hint, activity, qrImage, dm, url); activity.fadeObdButtons() }
}
