/*
 * Runs one of sixteen delayed UI steps for CarActivity, picked by classId: hiding panels, fading
 * controls, re-centring, re-sizing or re-rendering. Case 6 is the automatic close of the start
 * clock. It sets activity.closingByItself and then clicks the close button, so the close handler
 * can tell the user did not tap it. Ids above 14 all fall through to fitMirror.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.mycarconnect.car.sideload.R

/**
 * Deferred UI tasks posted by CarActivity; classId selects the task.
 */
class CarActivityDeferredTask(private val activity: CarActivity, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                activity.tilesPanel.visibility = View.GONE
            }
            1 -> {
                val density = activity.resources.displayMetrics.density
                val width = activity.mirrorPane.width
                val height = activity.mirrorPane.height
                // Skipped while mirrorPane has no size yet. The saved positions are fractions of
                // the pane's size and the defaults are measured from its far edges, so both need
                // real dimensions.
                if (width != 0 && height != 0) {
                    // Example: width 1000 px, mirrorItemSize 100 and density 2 give a default x of
                    // 1000 - 100 - 40 = 860, while a saved fabX of 0.5 gives 500.
                    val itemSize = activity.mirrorItemSize
                    val fabX = activity.getSharedPreferences("link", Context.MODE_PRIVATE).getFloat("fabX", -1f)
                    val fabY = activity.getSharedPreferences("link", Context.MODE_PRIVATE).getFloat("fabY", -1f)
                    // Negative stored fractions mean no saved position: default to the bottom-right corner
                    activity.moveMirrorFab(
                        if (fabX < 0f) width - itemSize - (20 * density).toInt() else (fabX * width).toInt(),
                        if (fabY < 0f) height - itemSize - (20 * density).toInt() else (fabY * height).toInt()
                    )
                }
            }
            2 -> {
                activity.volumePanel.visibility = View.GONE
            }
            3 -> {
                // The three buttons are faded to 0.2 alpha rather than hidden, so they stay on
                // screen and can still be tapped.
                for (button in listOf(activity.photosPlay, activity.clockPlayCard, activity.obdRotatePlay)) {
                    button.animate().alpha(0.2f).setDuration(600L).start()
                }
            }
            4 -> {
                activity.showMirrorBar(false)
            }
            5 -> {
                activity.layoutMenu?.dismiss()
            }
            6 -> {
                // Acts only while the start clock is visible and the service is connected.
                // Otherwise the clock stays up.
                if (activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE) {
                    val service = activity.service
                    if (service != null && service.connected) {
                        // Set before performClick so the close handler sees an automatic close;
                        // that handler clears the flag afterwards.
                        activity.closingByItself = true
                        activity.findViewById<View>(R.id.startClose).performClick()
                    }
                }
            }
            7 -> {
                activity.fadeClockButtons()
            }
            8 -> {
                activity.pinChecking(false)
            }
            9 -> {
                val pinBox = activity.pinBox
                // Nothing in this case happens when pinBox is null.
                if (pinBox != null) {
                    activity.pinKeys?.visibility = View.GONE
                    val service = activity.service
                    // The box is dimmed to 0.18 over 600 ms only when there is no service or the
                    // service is not obdOnly. No end action is attached to this fade.
                    if (service == null || !service.obdOnly) {
                        val animator = pinBox.animate()
                        animator.alpha(0.18f)
                        animator.setDuration(600L)
                        animator.setInterpolator(AccelerateDecelerateInterpolator())
                        animator.start()
                    }
                    // phonePickedAt is reset to 0, and while a scan is running the last found
                    // phones are listed again.
                    activity.phonePickedAt = 0L
                    if (activity.phoneScanning) {
                        activity.showPhones(activity.lastFound)
                    }
                }
            }
            10 -> {
                activity.centreTopRow()
            }
            11 -> {
                if (activity.thinBar) {
                    activity.centreTopRow()
                }
            }
            12 -> {
                activity.obdTilesKey = ""
                val state = activity.service?.state
                // renderObd receives the "obd" object, or null when the state has none. Nothing is
                // drawn without a state or with showObd off.
                if (state != null && activity.showObd) {
                    activity.renderObd(state.optJSONObject("obd"))
                }
            }
            13 -> {
                // sizeMileage runs only while the mileage view is visible.
                if (activity.mileageView.visibility == View.VISIBLE) {
                    activity.sizeMileage()
                }
            }
            14 -> {
                activity.obdTilesKey = ""
                activity.render()
            }
            else -> {
                activity.fitMirror()
            }
        }
    }
}
