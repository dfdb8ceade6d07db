/*
 * Runs a looping photo slideshow inside the given FrameLayout. The constructor stacks an optional
 * gradient backdrop, two image frames and a message label. follow() takes the count, version and
 * interval from a JSON state, and start() and stop() gate a loop on a main-looper handler. Each
 * next() picks the following index, works out a decode width and a base URL or custom source, sets
 * loading and hands the load to a PhotoShowLoader thread; fetch() is the static HTTP download and
 * decode. PhotoShowTask reads and writes the shared running, loading, index and front fields and
 * re-enters the loop through advance.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Full-screen photo slideshow: loads one photo at a time off the main thread and
// brings it in over the previous one with a random transition.
class PhotoShow(
    val pane: FrameLayout,
    // The current phone link, or null when there is none.
    val link: () -> Any?,
    // Optional photo source taking (index, width); when set, no base URL is needed.
    var source: ((index: Int, width: Int) -> Bitmap?)? = null,
    // When true, a gradient placeholder sits behind the photos.
    addPlaceholder: Boolean = true,
) {
    // Two stacked frames for a crossfade. `front` is the one currently on screen.
    val views = arrayOf(
        ImageView(pane.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Hidden until PhotoShowTask gives it a photo and animates it in.
            alpha = 0f
        },
        ImageView(pane.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0f
        },
    )
    /**
     * Index into views of the frame on screen; the other one, 1 - front, receives the next photo
     * and then becomes front.
     */
    var front = 0

    // Backdrop behind the photos: a dark gradient with the car mark in the middle.
    val placeholder = FrameLayout(pane.context).apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()),
        )
        // The car mark is 60% of the display width, e.g. 648 px on a 1080 px wide screen, and
        // adjustViewBounds makes its height follow the image's aspect ratio.
        addView(
            android.widget.ImageView(pane.context).apply {
                setImageResource(R.drawable.splash_car)
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
            },
            android.widget.FrameLayout.LayoutParams(
                (pane.resources.displayMetrics.widthPixels * 0.6f).toInt(),
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER,
            ),
        )
    }
    /**
     * Full-pane label that follow() shows only when the list is empty; it is added last, so it
     * sits above the photos.
     */
    val message = TextView(pane.context).apply {
        setTextColor(0xFF8E9AA3.toInt())
        textSize = 18f
        gravity = android.view.Gravity.CENTER
        // Converts 32 dp of padding to pixels, e.g. 64 px at density 2.
        val pad = (32 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    /**
     * Posts the advance runnable on the main looper, so each step of the loop starts there.
     */
    val handler = Handler(Looper.getMainLooper())
    var running = false
    // While paused, the loop doesn't advance past the photo already shown.
    var paused = false
    /**
     * Photo count from the last follow(); while it is zero, start() and next() load nothing.
     */
    var count = 0
    /**
     * Index of the photo last shown, or -1 before the first, so the next pick (index + 1) % count
     * starts at 0.
     */
    var index = -1
    var intervalMs = 8000L
    /**
     * Starts at -1, so the first follow() always counts as a change, even when the state has no
     * version.
     */
    var version = -1
    /**
     * True from the moment a load thread starts until PhotoShowTask handles its result; next()
     * returns early meanwhile.
     */
    var loading = false
    // When the pane first went detached; the loop stops after 60 s of continuous
    // detachment so it can't keep repainting a window that is gone.
    var detachedSince = 0L

    /**
     * Child order sets drawing order: placeholder at 0, the two frames at pb and pb + 1, and the
     * message on top.
     */
    init {
        // Placeholder first, behind everything.
        if (addPlaceholder) pane.addView(placeholder, 0, android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        // Crossfade pair on top of the placeholder.
        val pb = if (addPlaceholder) 1 else 0
        pane.addView(views[0], pb, android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        pane.addView(views[1], pb + 1, android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        pane.addView(message, android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
    }

    // Apply the latest photo list state: count, version and interval in seconds.
    fun follow(state: JSONObject?) {
        val photoCount = state?.optInt("count", 0) ?: 0
        val photoVersion = state?.optInt("version", 0) ?: 0
        val seconds = state?.optInt("interval", 8) ?: 8
        // Clamps the interval to at least 2 s, e.g. 1 gives 2000 ms and 10 gives 10000 ms; a null
        // state gives count 0 and 8000 ms.
        intervalMs = (if (seconds < 2) 2 else seconds) * 1000L
        // Compares against the previous values before they are overwritten below.
        val changed = photoVersion != version || photoCount != count
        count = photoCount
        version = photoVersion
        if (count == 0) {
            message.text = pane.context.getString(R.string.photos_none)
            message.visibility = View.VISIBLE
        } else {
            message.visibility = View.GONE
        }
        // A changed list starts the slideshow over from the first photo.
        if (changed && running && count > 0) {
            // Resetting to -1 makes next() load index 0; if a load is already running, next()
            // returns and the reset takes effect at the following advance.
            index = -1
            next()
        }
    }

    fun start() {
        // Repeated start() calls don't start a second loop.
        if (running) return
        running = true
        if (count > 0) next()
    }

    fun stop() {
        running = false
        // Removes only a pending advance; a load already in flight still finishes, and
        // PhotoShowTask frees its bitmap because running is false.
        handler.removeCallbacks(advance)
    }

    val advance = Runnable { next() }

    fun next() {
        // Cancels any pending advance first, so at most one is queued whether next() is called
        // directly or by the handler.
        handler.removeCallbacks(advance)
        if (!running || count == 0 || loading) return
        // While the pane is detached, retry every 2 s; stop only after a
        // continuous 60 s detachment.
        if (!pane.isAttachedToWindow) {
            val now = SystemClock.elapsedRealtime()
            if (detachedSince == 0L) detachedSince = now
            // For example, if the pane was first seen detached at 100000 ms, a check at 160002 ms
            // stops the loop; reattaching earlier resets detachedSince to 0.
            if (now - detachedSince > 60_000) {
                stop()
                return
            }
            handler.postDelayed(advance, 2000)
            return
        }
        detachedSince = 0L
        // Once a photo has been shown, a paused loop stops here without rescheduling; the first
        // photo still loads while paused.
        if (paused && index >= 0) return
        // Wraps around, e.g. with count 5 and index 4 the next photo is 0.
        val i = (index + 1) % count
        // Decode width is the pane width, or the display width before layout has given the pane a
        // size.
        val w = pane.width.takeIf { it > 0 } ?: pane.resources.displayMetrics.widthPixels
        val cb = source
        val base: String
        if (cb == null) {
            // Without a custom source or a base URL, the load waits and tries again in 3 s.
            base = (link() as PhoneLink?)?.baseUrl ?: run {
                handler.postDelayed(advance, 3000)
                return
            }
        } else {
            // Custom source: no base URL needed.
            base = ""
        }
        // Empty when there is no link; fetch() then sends no X-Pin header.
        val pin = (link() as PhoneLink?)?.pin ?: ""
        // Set on the main thread before the loader starts, so no second load can begin until the
        // result is handled.
        loading = true
        // Load and decode off the main thread.
        Thread(PhotoShowLoader(cb, i, w, this, base, pin)).start()
    }

    companion object {
        // Fetch and decode one photo; null on a non-2xx response.
        @JvmStatic
        fun fetch(url: String, pin: String): Bitmap? {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 20000
            if (pin.isNotEmpty()) conn.setRequestProperty("X-Pin", pin)
            return try {
                // Any status outside 200..299 returns null, which PhotoShowTask handles as a
                // failed photo.
                if (conn.responseCode !in 200..299) {
                    null
                } else {
                    // The whole body is read into memory before decoding; decodeByteArray returns
                    // null for bytes it cannot decode.
                    val bytes = conn.inputStream.use { it.readBytes() }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } finally {
                // Runs on both return paths and when reading or decoding throws; such exceptions
                // still reach the caller.
                conn.disconnect()
            }
        }
    }
}
