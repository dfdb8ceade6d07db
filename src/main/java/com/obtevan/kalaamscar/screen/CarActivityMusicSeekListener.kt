/*
 * Drives a music position bar: user drags update the time label, and releasing the bar sends a
 * seek to the service.
 */
package com.obtevan.kalaamscar.screen

import android.widget.SeekBar

class CarActivityMusicSeekListener(
    private val views: CarActivity.MusicViews,
    private val activity: CarActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) views.position.text = activity.clock(progress)
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
        activity.seeking = true
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
        activity.seeking = false
        // With no service, seeking still ends but no seek is sent.
        activity.service?.music("seek") { it.put("position", bar.progress) }
    }
}
