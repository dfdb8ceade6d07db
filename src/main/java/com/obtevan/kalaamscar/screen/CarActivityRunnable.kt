/*
 * Performs one deferred UI action on a CarActivity, picked by the classId given at construction:
 * hiding panels, fading buttons, dismissing the menu, auto-closing, re-rendering OBD data,
 * recentring the top row or placing the mirror button. An instance holds only the activity and the
 * id, so every run() repeats the same action. Each branch reads the activity's fields at the
 * moment it runs, and several branches skip their work when a view or service is null or not
 * visible.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton

import com.mycarconnect.car.sideload.R

import org.json.JSONObject

/**
 * classId selects the branch: 0 through 14 each have their own action, and any other value,
 * negative ones included, falls through to placing the mirror button.
 */
class CarActivityRunnable(private val activity: CarActivity, private val classId: Int) : Runnable {
    override fun run() {
        when (this.classId) {
            0 -> {
                this.activity.tilesPanel.visibility = View.GONE
            }
            1 -> {
                this.activity.volumePanel.visibility = View.GONE
            }
            2 -> {
                // Only alpha changes, to 0.2 over 600 ms, so the three buttons stay visible and
                // clickable.
                listOf<ImageButton>(this.activity.photosPlay, this.activity.clockPlayCard, this.activity.obdRotatePlay).forEach { button ->
                    button.animate().alpha(0.2f).setDuration(600L).start()
                }
            }
            3 -> {
                this.activity.showMirrorBar(false)
            }
            4 -> {
                val popupWindow = this.activity.layoutMenu
                if (popupWindow != null) {
                    popupWindow.dismiss()
                }
            }
            5 -> {
                // Auto-close happens only while startClock is showing and the service is
                // connected; closingByItself is set first, so it is already true while the
                // startClose click handler runs.
                if (this.activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE) {
                    val service = this.activity.service
                    if (service != null && service.connected) {
                        this.activity.closingByItself = true
                        this.activity.findViewById<View>(R.id.startClose).performClick()
                    }
                }
            }
            6 -> {
                this.activity.fadeClockButtons()
            }
            7 -> {
                this.activity.pinChecking(false)
            }
            8 -> {
                // Nothing happens without a pinBox; pinKeys are hidden whatever the service is,
                // but the box fades to 0.18 alpha only when there is no service or it is not
                // obdOnly.
                val pinBox = this.activity.pinBox
                if (pinBox != null) {
                    val pinKeys = this.activity.pinKeys
                    if (pinKeys != null) {
                        pinKeys.visibility = View.GONE
                    }
                    val service = this.activity.service
                    if (service == null || !service.obdOnly) {
                        val animator = pinBox.animate()
                        animator.alpha(0.18f)
                        animator.setDuration(600L)
                        animator.setInterpolator(AccelerateDecelerateInterpolator())
                        animator.start()
                    }
                    // phonePickedAt returns to 0, and while scanning the phone list is redrawn
                    // from lastFound.
                    this.activity.phonePickedAt = 0L
                    if (this.activity.phoneScanning) {
                        this.activity.showPhones(this.activity.lastFound)
                    }
                }
            }
            9 -> {
                if (this.activity.mileageView.visibility == View.VISIBLE) {
                    this.activity.sizeMileage()
                }
            }
            10 -> {
                this.activity.centreTopRow()
            }
            11 -> {
                if (this.activity.thinBar) {
                    this.activity.centreTopRow()
                }
            }
            12 -> {
                // obdTilesKey is cleared before rendering; renderObd runs only with a service
                // state and showObd set, and gets null when the state has no "obd" object.
                this.activity.obdTilesKey = ""
                val service = this.activity.service
                val status: JSONObject? = service?.state
                if (status != null && this.activity.showObd) {
                    this.activity.renderObd(status.optJSONObject("obd"))
                }
            }
            13 -> {
                // obdTilesKey is cleared before the full render().
                this.activity.obdTilesKey = ""
                this.activity.render()
            }
            14 -> {
                this.activity.fitMirror()
            }
            else -> {
                // Place the mirror button at its saved relative position, or near the bottom-right corner.
                val density = this.activity.resources.displayMetrics.density
                val width = this.activity.mirrorPane.width
                val height = this.activity.mirrorPane.height
                // A zero width or height means the pane has not been laid out yet, so placement is
                // skipped.
                if (width != 0 && height != 0) {
                    val mirrorItemSize = this.activity.mirrorItemSize
                    // Saved fabX and fabY are fractions of the pane size, and -1 means none was
                    // saved. With width 1000, item size 100 and density 2, no saved value gives x
                    // = 1000 - 100 - 40 = 860, while a saved 0.5 gives 500.
                    val fabX = this.activity.getSharedPreferences("link", Context.MODE_PRIVATE).getFloat("fabX", -1.0f)
                    val fabY = this.activity.getSharedPreferences("link", Context.MODE_PRIVATE).getFloat("fabY", -1.0f)
                    this.activity.moveMirrorFab(
                        if (fabX < 0.0f) (width - mirrorItemSize) - (density * 20).toInt() else (fabX * width).toInt(),
                        if (fabY < 0.0f) (height - mirrorItemSize) - (density * 20).toInt() else (fabY * height).toInt()
                    )
                }
            }
        }
    }
}
