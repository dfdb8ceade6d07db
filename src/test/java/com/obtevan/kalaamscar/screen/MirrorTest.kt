package com.obtevan.kalaamscar.screen

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.mycarconnect.car.sideload.R
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/** The device's decoder as Robolectric's codec shadow, noting which output buffers are rendered. */
@Implements(MediaCodec::class)
class RenderNotingCodec : ShadowMediaCodec() {
    @Implementation public override fun releaseOutputBuffer(index: Int, render: Boolean) { rendered.add(render); super.releaseOutputBuffer(index, render) }
    companion object { val rendered: MutableList<Boolean> = java.util.Collections.synchronizedList(ArrayList()) }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = [RenderNotingCodec::class])
class MirrorTest {
    private val avc = MediaFormat.MIMETYPE_VIDEO_AVC
    private var service: ScreenService? = null
    @After fun stop() { service?.onDestroy() }

    @Test fun aStrokeIsGatheredNormalisedToThePictureAndTurnedBack() {
        service = TestCar.service(); val car = TestCar.screen()
        val view = car.findViewById<View>(R.id.mirrorView).apply { layout(0, 0, 400, 200) }
        fun stroke() = listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 1).forEach { (a, i) ->
            view.dispatchTouchEvent(MotionEvent.obtain(1000L, 1000L + 100 * i, a, 100f + 100 * i, 50f + 50 * i, 0))
        }
        stroke(); assertEquals("[{x:0.25,y:0.25,t:0},{x:0.5,y:0.5,t:100}]", car.touchPoints.toString().replace("\"", ""))
        car.mirrorTurned = true
        stroke(); assertEquals("[{x:0.25,y:0.75,t:0},{x:0.5,y:0.5,t:100}]", car.touchPoints.toString().replace("\"", ""))
    }

    @Test fun problemsShowAndReplyErrorsShowAtMostEvery3s() {
        service = TestCar.service(); val car = TestCar.screen(); val status = car.mirrorStatus
        ShowMirrorCallback(car, service!!)("no stream")
        assertEquals(car.getString(R.string.mirror_problem, "no stream"), status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        val reply = CarActivityObdDot2(car, 19, 0.toByte())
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
        repeat(3) { val i = codec.dequeueInputBuffer(0); codec.getInputBuffer(i)!!.put(ByteArray(8) { 1 }); codec.queueInputBuffer(i, 0, 8, it * 1000L, 0) }
        var ready = 0
        val player = MirrorPlayer({ null }, { }) { ready++ }.apply { wanted = true }
        val dec = MirrorPlayer.Decoder(true, codec, false, player)
        RenderNotingCodec.rendered.clear()
        val loop = Thread(BeeperTask(10, dec)).apply { start() }
        val end = System.currentTimeMillis() + 5000
        while (RenderNotingCodec.rendered.size < 3 && System.currentTimeMillis() < end) Thread.sleep(10)
        dec.running = false; loop.join()
        assertEquals(listOf(false, false, true), RenderNotingCodec.rendered.toList())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ready)
    }
}
