package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.widget.SeekBar
import com.mycarconnect.car.sideload.R

/**
 * Volume seek bar: user changes update the percentage label and are sent to
 * the service as they happen; the final value is committed when the drag ends.
 */
class CarActivityVolumeListener(private val activity: CarActivity) : SeekBar.OnSeekBarChangeListener {
	override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) { with(activity) {
		// Changes not made by the user are ignored, so setting the bar from code is not sent back
		// to the service.
		if (!fromUser) return
		volumeText.text = getString(R.string.percent, progress)
		localVolumeAt = SystemClock.elapsedRealtime()
		// Changes during the drag pass false; the release passes true.
		service?.setVolume(progress, false)
		keepVolumeShown()
	} }
	override fun onStartTrackingTouch(bar: SeekBar) { activity.volumeDragging = true }
	override fun onStopTrackingTouch(bar: SeekBar) { with(activity) {
		volumeDragging = false
		service?.setVolume(bar.progress, true)
		keepVolumeShown()
	} }
}
