/*
 * Tests the screen mirror. It covers playing the phone's stream into a decoder, opening and
 * closing the mirror from the menu or the phone's layout, status-line messages, touch strokes sent
 * as normalised points, the floating music bar and the decoder's output loop. Through @Config,
 * RenderNotingCodec replaces Robolectric's codec shadow and records each released output buffer's
 * render flag in one shared list, which tests clear before they count frames. screen() makes the
 * phone and service once per test and a new linked CarActivity on each call. stop() ends every
 * screen's mirror, the service and the phone. Several waits poll real time, because the stream and
 * the HTTP calls run on other threads.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.mycarconnect.car.sideload.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.time.Duration
import stubs.PhoneStandIn

/** The device's decoder as Robolectric's codec shadow, noting which output buffers are rendered. */
@Implements(MediaCodec::class)
class RenderNotingCodec : ShadowMediaCodec() {
    /**
     * Records the render flag before passing the call on, so a dropped frame shows as false and a
     * shown one as true.
     */
    @Implementation public override fun releaseOutputBuffer(index: Int, render: Boolean) { rendered.add(render); super.releaseOutputBuffer(index, render) }
    /**
     * Synchronized because the decoder loop adds from its own thread while the test thread reads.
     */
    companion object { val rendered: MutableList<Boolean> = java.util.Collections.synchronizedList(ArrayList()) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = [RenderNotingCodec::class])
class MirrorTest {
    private val avc = MediaFormat.MIMETYPE_VIDEO_AVC
    private var service: ScreenService? = null
    private var phone: PhoneStandIn? = null
    private val cars = ArrayList<CarActivity>()
    /**
     * Stops the mirror player of every screen, including screens opened by a second screen() call.
     */
    @After fun stop() { service?.onDestroy(); cars.forEach { it.mirror?.stop() }; TestCar.ended(); phone?.stop() }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /** A car screen linked to the phone, its start clock closed, the mirror's surface there as a device's compositor makes it. */
    private fun screen(): CarActivity {
        // Only the first call makes the phone and the service, so a second screen in one test
        // shares them.
        if (phone == null) { phone = TestCar.phone(); TestCar.service(phone) }
        // Registers an AVC decoder with the shadow codec; its callback writes one byte into each
        // output.
        ShadowMediaCodec.addDecoder(avc, ShadowMediaCodec.CodecConfig(4096, 64) { _, out -> out.put(1) })
        return TestCar.screen().also { c ->
            cars.add(c); TestCar.until(30_000) { c.service?.connected == true && c.service?.state != null }
            c.findViewById<View>(R.id.startClose).performClick(); TestCar.run(1000)
            // The mirror view's surface texture is set here, as a device's compositor would set
            // it.
            c.findViewById<TextureView>(R.id.mirrorView).setSurfaceTexture(SurfaceTexture(0))
        }
    }
    private fun menu(c: CarActivity, label: String) {
        // Each call opens the layout menu with the mirror switch and then taps the entry with that
        // description.
        c.findViewById<View>(R.id.mirrorSwitch).performClick()
        all(c.layoutMenu!!.contentView).first { it.contentDescription == label }.performClick()
    }
    /**
     * Counts the stream requests the phone has received, so a rise shows that a new player
     * connected.
     */
    private fun streams() = phone!!.requests().count { it.startsWith("GET /mirror/stream") }

    /** Job 1: the menu entry and the phone's layout open the mirror; its player feeds the stream to the decoder, frames show, the pane fits; leaving stops it. */
    @Test fun theMenuOrThePhoneOpensTheMirrorAndLeavingStopsIt() {
        val car = screen(); val view = car.findViewById<View>(R.id.mirrorView)
        RenderNotingCodec.rendered.clear()
        menu(car, "Mirror Screen")
        assertTrue(car.mirrorPane.isShown)
        val player = car.mirror!!
        // Ends once at least one frame has been rendered and the view has been sized to the
        // picture.
        TestCar.until(30_000) { true in RenderNotingCodec.rendered && view.layoutParams.width > 0 }
        assertTrue(streams() > 0)
        val lp = view.layoutParams; val pane = car.mirrorPane
        assertFalse(car.mirrorTurned)
        // The picture must fill the pane on one axis and keep 16:9 within a small slack; 800 ×
        // 450, for example, gives 800 × 9 − 450 × 16 = 0.
        assertTrue("${lp.width} x ${lp.height}", (lp.width == pane.width || lp.height == pane.height) && Math.abs(lp.width * 9 - lp.height * 16) < 32)
        menu(car, "Map + audio")
        // Leaving the mirror drops the player and clears its wanted flag.
        assertNull(car.mirror); assertFalse(player.wanted)
        // The count taken before the layout change lets the wait tell a new stream from the old
        // one.
        val before = streams(); phone!!.layout("mirror")
        TestCar.until(30_000) { car.mirror != null && streams() > before }
        assertEquals("mirror", car.shownLayout)
        phone!!.layout("both")
        TestCar.until(30_000) { car.mirror == null }
        assertFalse(car.mirrorPane.isShown)
    }

    /** Job 2: a refused PIN shows on the mirror's status line, hidden again 3 s later. */
    @Test fun aRefusedPinShowsOnTheStatusLineFor3s() {
        val car = screen(); phone!!.pin("9999")
        menu(car, "Mirror Screen")
        val looper = shadowOf(Looper.getMainLooper()); val status = car.mirrorStatus
        val end = System.currentTimeMillis() + 30_000
        // Polls real time for up to 30 s and idles the main looper on each turn, because the
        // refusal arrives from a network thread.
        while (status.visibility != View.VISIBLE) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20); looper.idle() }
        // the player meets the refusal itself, or finds the link already dropped by the service's own refused poll
        val why = listOf("HTTP 403: {\"ok\":false,\"error\":\"Wrong PIN\"}", "phone not connected").map { car.getString(R.string.mirror_problem, it) }
        assertTrue(status.text.toString(), status.text.toString() in why)
        // At 2.9 s the line is still shown, and by 3.1 s it is gone.
        looper.idleFor(Duration.ofMillis(2900)); assertEquals(View.VISIBLE, status.visibility)
        looper.idleFor(Duration.ofMillis(200)); assertEquals(View.GONE, status.visibility)
    }

    /** Job 3: a stroke on the pane reaches the phone as /mirror/touch with its points normalised to the picture. */
    @Test fun aStrokeOnThePaneReachesThePhone() {
        val car = screen(); menu(car, "Mirror Screen")
        val view = car.findViewById<View>(R.id.mirrorView)
        // Waits until the view is laid out at the width the player set, so the normalised points
        // match the picture.
        TestCar.until(30_000) { view.layoutParams.width > 0 && view.width == view.layoutParams.width }
        val t0 = SystemClock.uptimeMillis()
        // Points at 0.2, 0.5 and 0.8 of the width on the middle row, 50 ms apart, become x 20, 50,
        // 80, y 50 and t 0, 50, 100 once x and y are scaled by 100 and rounded.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, a ->
            view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50L * i, a, view.width * (0.2f + 0.3f * i), view.height / 2f, 0))
        }
        TestCar.until(30_000) { phone!!.touches().isNotEmpty() }
        @Suppress("UNCHECKED_CAST") val points = phone!!.touches().single() as List<Map<String, Number>>
        assertEquals(listOf(listOf(20L, 50L, 0L), listOf(50L, 50L, 50L), listOf(80L, 50L, 100L)),
            points.map { listOf(Math.round(it["x"]!!.toDouble() * 100), Math.round(it["y"]!!.toDouble() * 100), it["t"]!!.toLong()) })
    }

    /** Job 4: the floating button unfolds the bar, which folds 6 s after its last press; its buttons press the music buttons; the button dragged keeps its place on a new screen. */
    @Test fun theMirrorBarPressesTheMusicButtonsAndTheFloatingButtonKeepsItsPlace() {
        // Opens the mirror and waits until its pane has a width, so the button's place can be
        // stored as a fraction of it.
        fun shown(c: CarActivity) { menu(c, "Mirror Screen"); TestCar.until(30_000) { c.mirrorPane.width > 0 }; TestCar.run(200) }
        val car = screen(); shown(car)
        val fab = car.findViewById<View>(R.id.mirrorFab); val bar = car.mirrorScroll
        fun touch(a: Int, x: Float, y: Float) = fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        // A press and release without movement unfolds the bar.
        touch(MotionEvent.ACTION_DOWN, 500f, 300f); touch(MotionEvent.ACTION_UP, 500f, 300f)
        assertEquals(View.VISIBLE, bar.visibility)
        for (id in listOf(R.id.mirrorPrev, R.id.mirrorPlay, R.id.mirrorNext)) car.findViewById<View>(id).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // The bar folds 6 s after the last press, so it is up at 5.9 s and gone by 6.1 s.
        looper.idleFor(Duration.ofMillis(5900)); assertEquals(View.VISIBLE, bar.visibility)
        looper.idleFor(Duration.ofMillis(200)); assertEquals(View.GONE, bar.visibility)
        // Pulls the action name out of each POST /cmd request.
        fun sent() = phone!!.requests().filter { it.startsWith("POST /cmd") }.mapNotNull { Regex("\"action\":\"(\\w+)\"").find(it)?.groupValues?.get(1) }.toSet()
        // Either pause or resume counts for the play button.
        TestCar.until(30_000) { sent().containsAll(listOf("prev", "next")) && ("pause" in sent() || "resume" in sent()) }
        val x = fab.x; val y = fab.y
        // Dragging from (500, 300) to (300, 200) has to move the button by −200 and −100.
        touch(MotionEvent.ACTION_DOWN, 500f, 300f); touch(MotionEvent.ACTION_MOVE, 300f, 200f); touch(MotionEvent.ACTION_UP, 300f, 200f)
        assertEquals(listOf(x - 200, y - 100), listOf(fab.x, fab.y))
        val prefs = car.getSharedPreferences("link", 0)
        // The stored fabX is the button's x as a fraction of the pane width.
        assertEquals(fab.x / car.mirrorPane.width, prefs.getFloat("fabX", -1f), 1e-6f)
        // A second screen sharing the phone must put its button at the same place.
        val again = screen(); shown(again)
        val fab2 = again.findViewById<View>(R.id.mirrorFab)
        assertEquals(listOf(fab.x, fab.y), listOf(fab2.x, fab2.y))
    }

    @Test fun aStrokeIsGatheredNormalisedToThePictureAndTurnedBack() {
        service = TestCar.service(); val car = TestCar.screen()
        // A 400 × 200 layout fixes the sizes the points are divided by.
        val view = car.findViewById<View>(R.id.mirrorView).apply { layout(0, 0, 400, 200) }
        fun stroke() = listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 1).forEach { (a, i) ->
            view.dispatchTouchEvent(MotionEvent.obtain(1000L, 1000L + 100 * i, a, 100f + 100 * i, 50f + 50 * i, 0))
        }
        // In a 400 × 200 view, (100, 50) and (200, 100) give (0.25, 0.25) and (0.5, 0.5), and t
        // counts from the stroke's down time.
        stroke(); assertEquals("[{x:0.25,y:0.25,t:0},{x:0.5,y:0.5,t:100}]", car.touchPoints.toString().replace("\"", ""))
        car.mirrorTurned = true
        // When turned, the first point's y becomes 1 − 0.25 = 0.75 while its x stays 0.25, and the
        // centre point is unchanged.
        stroke(); assertEquals("[{x:0.25,y:0.75,t:0},{x:0.5,y:0.5,t:100}]", car.touchPoints.toString().replace("\"", ""))
    }

    @Test fun problemsShowAndReplyErrorsShowAtMostEvery3s() {
        service = TestCar.service(); val car = TestCar.screen(); val status = car.mirrorStatus
        // Called directly, the callback writes the problem into the mirror_problem text and shows
        // the line.
        ShowMirrorCallback(car, service!!)("no stream")
        assertEquals(car.getString(R.string.mirror_problem, "no stream"), status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        val reply = CarActivityLazyViews(car, 19, 0.toByte())
        // With touchHintAt 3001 ms back the first error shows, at 2000 ms back the second is held
        // off, and at 3001 ms back again the third gets through.
        car.touchHintAt = SystemClock.elapsedRealtime() - 3001
        reply("{\"ok\":false,\"error\":\"first\"}", null)
        car.touchHintAt = SystemClock.elapsedRealtime() - 2000
        reply("{\"ok\":false,\"error\":\"second\"}", null)
        assertEquals("first", status.text.toString())
        car.touchHintAt = SystemClock.elapsedRealtime() - 3001
        reply("{\"ok\":false,\"error\":\"third\"}", null)
        assertEquals("third", status.text.toString()); assertEquals(View.VISIBLE, status.visibility)
    }

    @Test fun theOutputLoopRendersOnlyTheNewestFrameAndReportsReadyOnce() {
        ShadowMediaCodec.addDecoder(avc, ShadowMediaCodec.CodecConfig(64, 64) { _, out -> out.put(1) })
        val codec = MediaCodec.createDecoderByType(avc).apply { configure(MediaFormat.createVideoFormat(avc, 64, 64), null, null, 0); start() }
        // Queues three 8-byte inputs timed 0, 1000 and 2000 µs, so three outputs are waiting for
        // the loop.
        repeat(3) { val i = codec.dequeueInputBuffer(0); codec.getInputBuffer(i)!!.put(ByteArray(8) { 1 }); codec.queueInputBuffer(i, 0, 8, it * 1000L, 0) }
        var ready = 0
        val player = MirrorPlayer({ null }, { }) { ready++ }.apply { wanted = true }
        val dec = MirrorPlayer.Decoder(true, codec, false, player)
        RenderNotingCodec.rendered.clear()
        // The loop runs on its own thread while the test waits in real time, up to 5 s, for three
        // released buffers.
        val loop = Thread(SharedTask(10, dec)).apply { start() }
        val end = System.currentTimeMillis() + 5000
        while (RenderNotingCodec.rendered.size < 3 && System.currentTimeMillis() < end) Thread.sleep(10)
        // Clearing running ends the loop, and join waits for it before the list is read.
        dec.running = false; loop.join()
        // Of the three queued frames only the newest is rendered; the two older ones are released
        // unrendered.
        assertEquals(listOf(false, false, true), RenderNotingCodec.rendered.toList())
        // Draining the main looper runs anything the loop posted before ready is counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ready)
    }
}
