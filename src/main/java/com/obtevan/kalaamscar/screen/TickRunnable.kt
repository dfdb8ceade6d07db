/*
 * Runs one of six repeating jobs for CarActivity, chosen by classId. Each job schedules its next
 * run through postDelayed on the activity's handler, so it keeps going until a branch returns
 * before reposting. The activity flags liveChecking and scanRunning keep a second background
 * thread from starting while a check or scan is set as busy. The live check clears its flag when
 * its fetch is done; scanRunning is cleared by the scan itself.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.obtevan.myandroidauto.TaskRunnable
import com.mycarconnect.car.sideload.R

// Periodic tasks of CarActivity; classId picks which one runs.
class TickRunnable(private val activity: CarActivity, private val classId: Int) : Runnable {
    override fun run() {
        when(classId) {
            // This 500 ms tick reposts itself unconditionally, so it never stops on its own.
            0 -> {
                activity.showProgress()
                val service = activity.service
                if ((service == null || !service.connected)
                        && activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE) {
                    activity.waitingStatus()
                }
                // Blink the phone sign while the phone is being looked for.
                val alpha: Int
                // The phase flips every 500 ms: at 1,250 ms uptime 1250/500 is 2, which is even,
                // so the sign is opaque; at 1,700 ms the phase is 3, so the alpha is 50.
                if (activity.phoneLooking && SystemClock.uptimeMillis() / 500 % 2 != 0L) {
                    alpha = 50
                } else {
                    alpha = 255
                }
                // The status line is redrawn only when the alpha actually changes, not on every
                // tick.
                if (activity.phoneSign.alpha != alpha) {
                    activity.phoneSign.alpha = alpha
                    activity.statusLine.invalidate()
                }
                val state = activity.service?.state
                if (state != null) {
                    // The cycle layout is applied on every tick while the state asks for "cycle"
                    // and layoutAtClose is null.
                    val cycle = if (state.optString("layout") == "cycle" && activity.layoutAtClose == null) state else null
                    if (cycle != null) {
                        activity.applyLayout(activity.cycleLayout(cycle))
                    }
                }
                activity.handler.postDelayed(this, 500L)
            }
            1 -> {
                // The next run is posted first, so paging keeps checking every 4 s even when no
                // OBD data is present or paging is off.
                activity.handler.postDelayed(this, 4000L)
                val obd = activity.service?.state?.optJSONObject("obd")
                if (obd != null) {
                    val tileCount = obd.optJSONArray("tiles")?.length() ?: 0
                    activity.obdRotatePlay.visibility = if (activity.showDash && activity.showObd && tileCount >= 2) View.VISIBLE else View.GONE
                    if (activity.showDash && activity.showObd && tileCount >= 2
                            && activity.obdGrid.width != 0 && !activity.dashObdPaused) {
                        // Slide the next page in from alternating sides.
                        val turn: Float
                        // The index goes up before the test: 3 becomes 4, which is even, so the
                        // page enters from +width; 4 becomes 5, so it enters from -width.
                        if (++activity.dashObdIndex % 2 == 0) {
                            turn = 1f
                        } else {
                            turn = -1f
                        }
                        activity.renderObd(obd)
                        activity.obdGrid.animate().cancel()
                        // The page starts a full width away at alpha 0.3, then settles to 0 and
                        // alpha 1 over 450 ms.
                        activity.obdGrid.translationX = turn * activity.obdGrid.width
                        activity.obdGrid.alpha = 0.3f
                        val tween = activity.obdGrid.animate()
                        tween.translationX(0f)
                        tween.alpha(1f)
                        tween.setDuration(450L)
                        tween.setInterpolator(DecelerateInterpolator())
                        tween.start()
                    }
                }
            }
            2 -> {
                val liveStartPane = activity.liveStartPane
                // Returning here stops the 15 s cycle for good; something must post this runnable
                // again to resume it.
                if (liveStartPane == null || liveStartPane.visibility != View.VISIBLE || activity.startClosing || activity.isFinishing) {
                    return
                }
                activity.handler.postDelayed(this, 15000L)
                // The repost comes before this check, so a check still in progress only skips one
                // round.
                if (activity.liveChecking) {
                    return
                }
                activity.liveChecking = true
                val prefs = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
                val savedUrl = prefs.getString("photosUrl", "") ?: ""
                // An empty saved address, or one listed in WebPhotos.OLD_DEFAULTS, is replaced
                // with the built-in address.
                val photosUrl = if (savedUrl.isEmpty() || WebPhotos.OLD_DEFAULTS.contains(savedUrl)) "https://slideshow.example/myapps/images4slideshow/" else savedUrl
                val interval = prefs.getInt("photosInterval", 8)
                // firstStart is true while liveStart is still null.
                val firstStart = activity.liveStart == null
                Thread {
                    val set = WebPhotos.refresh(photosUrl, firstStart)
                    // liveChecking is cleared on the UI thread, and a pane that began closing
                    // during the fetch gets nothing.
                    activity.runOnUiThread {
                        activity.liveChecking = false
                        if (set != null && !activity.startClosing) activity.showLiveStart(set, interval)
                    }
                }.start()
            }
            3 -> {
                if (activity.obdDotBlinks && activity.obdDot.visibility == View.VISIBLE) {
                    // While blinking is on and the dot is visible, the alpha toggles between 1 and
                    // 0.25 every 500 ms; otherwise it resets to 1 and the cycle stops.
                    activity.obdDot.alpha = if (activity.obdDot.alpha > 0.5f) 0.25f else 1f
                    activity.handler.postDelayed(this, 500L)
                } else {
                    activity.obdDot.alpha = 1f
                }
            }
            4 -> {
                if (!activity.phoneScanning) {
                    return
                }
                // The 8 s repost comes before the service check, so a missing service or a running
                // scan just waits for the next round.
                activity.handler.postDelayed(this, 8000L)
                val service = activity.service
                if (service == null || activity.scanRunning) {
                    return
                }
                activity.scanRunning = true
                Thread(TaskRunnable(service, activity, 20)).start()
            }
            else -> {
                // The PIN field blinks between 1 and 0.3 every 400 ms while a PIN is awaited. It
                // is restored to full alpha when none is awaited, and a null field ends the cycle
                // untouched.
                val pinInput = activity.pinInput ?: return
                if (!activity.pinAwaiting) {
                    pinInput.alpha = 1f
                    return
                }
                pinInput.alpha = if (pinInput.alpha > 0.6f) 0.3f else 1f
                activity.handler.postDelayed(this, 400L)
            }
        }
    }

}
