/*
 * Runs one of several repeating UI loops for CarActivity on its handler, chosen by identifier when
 * the runnable is built; each pass reposts the same runnable with postDelayed to continue. Loops 0
 * and 1 repost on every pass, while the others repost only while their condition holds and so stop
 * by themselves. Slow work such as photo refreshes and Bluetooth scans runs on plain threads and
 * returns results through runOnUiThread. Busy flags on the activity keep a new pass from starting
 * work while the previous one is still running.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.mycarconnect.car.sideload.R

/**
 * Periodic loops for [CarActivity]; [identifier] selects which loop runs.
 */
class CarActivityTick(private val owner: CarActivity, private val identifier: Int) :
    Runnable {
    override fun run() {
        when (identifier) {
            0 -> {
                val parent = owner
                parent.showProgress()
                val svc = parent.service
                // The waiting status is shown only when there is no connected service and the
                // start clock is visible.
                if ((svc == null || !svc.connected) && parent.findViewById<View>(R.id.startClock)
                        .visibility == View.VISIBLE
                ) {
                    parent.waitingStatus()
                }
                // Re-apply the cycle layout while the state asks for it and no "both" view is active.
                val st = parent.service?.state
                if (st != null && st.optString("layout") == "cycle" && parent.layoutAtClose == null) {
                    parent.applyLayout(parent.cycleLayout(st))
                }
                // This branch reposts on every pass, so nothing here ever ends the 500 ms loop.
                parent.handler.postDelayed(this, 500)
            }
            1 -> {
                val parent = owner
                // Reschedule first so the carousel keeps ticking regardless of what is shown.
                parent.handler.postDelayed(this, 4000)
                val svc = parent.service
                val st = svc?.state
                val obd = if (svc != null && st != null) st.optJSONObject("obd") else null
                if (obd != null) {
                    val tiles = obd.optJSONArray("tiles")
                    // A missing tiles array counts as zero tiles, which hides the play control
                    // below.
                    val n = tiles?.length() ?: 0
                    parent.obdRotatePlay.visibility =
                        if (parent.showDash && parent.showObd && n >= 2) View.VISIBLE else View.GONE
                    // A zero width means the grid is not laid out yet, so the slide offset would
                    // be zero and there would be no visible motion.
                    if (parent.showDash && parent.showObd && n >= 2 && parent.obdGrid.width != 0 && !parent.dashObdPaused) {
                        parent.dashObdIndex++
                        val dir = if (parent.dashObdIndex % 2 == 0) 1f else -1f          // alternate left ↔ right
                        parent.renderObd(obd)                                // swap in the next batch value
                        // Cancelling first stops a slide that is still running from overriding the
                        // new start offset.
                        parent.obdGrid.animate().cancel()
                        parent.obdGrid.translationX = dir * parent.obdGrid.width     // start off-screen in that direction
                        parent.obdGrid.alpha = .3f
                        val animator = parent.obdGrid.animate()
                        animator.translationX(0f)
                        animator.alpha(1f)
                        animator.setDuration(450)
                        animator.setInterpolator(DecelerateInterpolator())
                        animator.start()
                    }
                }
            }
            2 -> {
                val parent = owner
                val sp = parent.liveStartPane
                // Reposting only inside this check ends the loop once the pane hides, closing
                // starts or the activity finishes.
                if (sp != null && sp.visibility == View.VISIBLE && !parent.startClosing && !parent.isFinishing) {
                    parent.handler.postDelayed(this, 15000)
                    // liveChecking skips a new fetch while an earlier one, which may take longer
                    // than 15 s, is still running.
                    if (!parent.liveChecking) {
                        parent.liveChecking = true
                        val lp = parent.getSharedPreferences("link", Context.MODE_PRIVATE)
                        var u = (lp.getString("photosUrl", "") ?: "")
                        // An empty stored value, or one listed in OLD_DEFAULTS, falls back to the
                        // built-in gallery.
                        if (u.isEmpty() || u in WebPhotos.OLD_DEFAULTS) u =
                            "https://media.example/gallery/"
                        val iv = lp.getInt("photosInterval", 8)
                        // want is true only while no live start set is held yet, and it is passed
                        // to refresh.
                        val want = parent.liveStart == null
                        Thread {
                            val set = WebPhotos.refresh(u, want)
                            parent.runOnUiThread {
                                parent.liveChecking = false
                                // startClosing is checked again because closing may have begun
                                // while the fetch ran; a null set leaves the pane as it is.
                                if (set != null && !parent.startClosing) parent.showLiveStart(set, iv)
                            }
                        }.start()
                    }
                }
            }
            3 -> {
                val parent = owner
                if (parent.obdDotBlinks && parent.obdDot.visibility == View.VISIBLE) {
                    // The dot toggles between full and quarter opacity each 500 ms, so one blink
                    // takes 1 s.
                    parent.obdDot.alpha = if (parent.obdDot.alpha > .5f) .25f else 1f
                    parent.handler.postDelayed(this, 500)
                } else {
                    // Restoring full opacity when the loop stops keeps the dot from staying dim.
                    parent.obdDot.alpha = 1f
                }
            }
            4 -> {
                val parent = owner
                if (parent.phoneScanning) {
                    parent.handler.postDelayed(this, 8000)
                    val svc = parent.service
                    // scanRunning is set here and cleared on the worker thread after the scan, so
                    // scans do not overlap.
                    if (svc != null && !parent.scanRunning) {
                        parent.scanRunning = true
                        Thread { svc.scanPhoneBluetooth(); parent.runOnUiThread { parent.renderPhonePaired() }; parent.scanRunning = false }.start()
                    }
                }
            }
            else -> {
                val parent = owner
                // PIN field blinks while awaiting input, stays fully visible otherwise.
                val v = parent.pinInput ?: return
                if (!parent.pinAwaiting) {
                    v.alpha = 1f
                    return
                }
                // Alpha toggles between 1 and 0.30 every 400 ms, so one blink takes 800 ms.
                v.alpha = if (v.alpha > .6f) .30f else 1f
                parent.handler.postDelayed(this, 400)
            }
        }
    }
}
