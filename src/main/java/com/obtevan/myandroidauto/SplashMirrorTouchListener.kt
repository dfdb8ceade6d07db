/*
 * Handles touches for two screens chosen by kind. For kind 0 it only marks when the splash starts
 * leaving. For any other kind the target is a CarActivity, and one finger's stroke is gathered
 * through mirrorTouchAdd from down to up. The collected points are then sent as a "points" JSON
 * body on the screen's command executor. touchPoints is the shared buffer: it is created on down
 * and dropped on up, cancel or a second finger.
 */
package com.obtevan.myandroidauto

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.ActionRunnable
import com.obtevan.kalaamscar.screen.CarActivityLazyViews

import org.json.JSONArray
import org.json.JSONObject

/** Touch listener for the splash screen (kind 0) and for the mirrored phone surface (any other kind). */
class SplashMirrorTouchListener(private val target: KeyEvent.Callback, private val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        if (kind == 0) {
            // Splash: the first finger lift starts leaving.
            val splash = target as SplashView
            // The leavingAt check means only the first lift counts; later lifts never restart the
            // exit.
            if (e.action == MotionEvent.ACTION_UP && splash.leavingAt == 0L) {
                splash.leavingAt = SystemClock.uptimeMillis()
            }
            // Returning true claims the gesture so the later up event is delivered.
            return true
        }
        val activity = target as CarActivity
        val w = v.width.toFloat(); val h = v.height.toFloat()
        // A view that is not yet laid out consumes the event without recording anything.
        if (w <= 0f || h <= 0f) return true
        val turned = activity.mirrorTurned
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activity.touchPoints = JSONArray()
                activity.touchDownAt = e.eventTime
                CarActivity.mirrorTouchAdd(activity, w, h, turned, e.getX(), e.getY(), e.eventTime)
            }
            MotionEvent.ACTION_MOVE -> {
                // Batched intermediate samples are replayed oldest first so fast strokes keep
                // every point.
                for (i in 0 until e.historySize)
                    CarActivity.mirrorTouchAdd(activity, w, h, turned, e.getHistoricalX(i),
                        e.getHistoricalY(i), e.getHistoricalEventTime(i))
                CarActivity.mirrorTouchAdd(activity, w, h, turned, e.getX(), e.getY(), e.eventTime)
            }
            MotionEvent.ACTION_UP -> {
                CarActivity.mirrorTouchAdd(activity, w, h, turned, e.getX(), e.getY(), e.eventTime)
                // The stroke is sent only if the buffer survived. Clearing it first ensures each
                // stroke is sent once.
                activity.touchPoints?.let { points ->
                    activity.touchPoints = null
                    // Relay the finished stroke to the phone.
                    activity.service?.let { screen ->
                        val body = JSONObject().put("points", points)
                        val done = CarActivityLazyViews(activity, 19, 0.toByte())
                        screen.commandGen.incrementAndGet()
                        screen.commands.execute(ActionRunnable(screen, "/mirror/touch", body, 4000, done, 2))
                    }
                }
            }
            // Cancel or a second finger discards the stroke, so the following up sends nothing.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> activity.touchPoints = null
        }
        return true
    }
}
