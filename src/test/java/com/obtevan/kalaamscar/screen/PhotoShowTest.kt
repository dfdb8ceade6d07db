/*
 * Checks that PhotoShow steps through its photos on a timer, wraps back to the first, and loads
 * nothing while paused. A recording loader stands in for the photo source, and the settle helper
 * lets the background load finish before the main looper's virtual clock is advanced again.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.os.Looper
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhotoShowTest {
    // Runs the main looper until the loader thread's result has been shown.
    private fun settle(show: PhotoShow) {
        // At most 200 rounds of 10 ms, about 2 s; it returns as soon as loading clears and
        // otherwise just gives up quietly.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (!show.loading) return; Thread.sleep(10) }
    }

    @Test fun theSlideshowWrapsAndStaysPutWhilePaused() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val pane = FrameLayout(activity)
        activity.setContentView(pane)
        val asked = ArrayList<Int>()
        // The loader records each index it is asked for and returns a tiny 4x4 bitmap, so the list
        // shows the order of loads.
        val show = PhotoShow(pane, { null }, { i, w -> asked.add(i); Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) })
        // Three photos at a 2 s interval; the main looper's clock is moved by 2000 ms for each
        // step below.
        show.follow(JSONObject().put("count", 3).put("interval", 2).put("version", 1))
        show.start()
        settle(show)
        // Three 2 s steps after the first load give 1, 2 and then 0 again, which is the wrap.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
            settle(show)
        }
        assertEquals(listOf(0, 1, 2, 0), asked)
        // 6000 ms while paused would be three more steps if the show were running; index and load
        // count must stay as they were.
        show.paused = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        settle(show)
        assertEquals(0, show.index)
        assertEquals(4, asked.size)
    }
}
