/*
 * Handles two kinds of tap on CarActivity views. With classId 0 it shuts the start clock: it stops
 * the live layer, the pending close callback, the dot and the photo show, records which layout to
 * restore, and then fades the clock out; the animation's end action hides the clock and drops the
 * live layer. With any other classId it sends a banner's action to the service and snoozes that alert.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Click handler for the start clock close button (classId 0) and for alert banner actions (any other classId).
 */
class CarActivityCloseClickListener(
    private val activity: CarActivity,
    private val showOrAction: Any?,
    private val layoutOrKey: Any?,
    private val group: ViewGroup,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                val show = showOrAction as PhotoShow
                val clockLayout = layoutOrKey as FrameLayout
                val hostLayout = group as FrameLayout
                // Read before stopLiveStart runs, so the end action receives the layer as it was
                // at the moment of the click.
                val layer = activity.liveStartLayer
                activity.stopLiveStart(true)
                activity.handler.removeCallbacks(activity.closeStartClock)
                activity.startDot.hide()
                show.stop()
                // layoutAtClose is null when the close was automatic (closingByItself). Otherwise it
                // is the state's layout, defaulting to "both", or an empty string when there is no
                // connected service or no state. The flag is then cleared for the next close.
                activity.layoutAtClose = if (!activity.closingByItself) activity.service?.takeIf { it.connected }?.state?.optString("layout", "both") ?: "" else null
                // closed by hand while no phone is linked: the driver goes on with the car alone
                if (!activity.closingByItself) activity.service?.takeIf { !it.connected }?.obdOnly = true
                activity.closingByItself = false
                activity.startBar(false)
                // startClosing is set before render and applyPanes are called, so they run with
                // the closing flag already true.
                activity.startClosing = true
                activity.render()
                activity.applyPanes()
                // Any running animation is cancelled first. The new one fades to fully transparent
                // over 900 ms.
                clockLayout.animate().cancel()
                val animator = clockLayout.animate()
                animator.alpha(0f)
                animator.setDuration(900L)
                animator.setInterpolator(AccelerateDecelerateInterpolator())
                animator.withEndAction { clockLayout.visibility = View.GONE; clockLayout.alpha = 1f; layer?.let { clockLayout.removeView(it) }; activity.render() }
                animator.start()
            }
            else -> {
                val banner = group as LinearLayout
                // The action string is sent as the "action" field of a JSON object to /cmd. With
                // no service nothing is sent, but the snooze and hiding below still happen.
                activity.service?.send("/cmd", JSONObject().put("action", showOrAction as String))
                // Keep this alert hidden for ten minutes
                activity.alertHidden[layoutOrKey as String] = SystemClock.elapsedRealtime() + 10 * 60_000L
                banner.visibility = View.GONE
            }
        }
    }
}
