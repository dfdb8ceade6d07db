package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.os.Looper
import com.obtevan.myandroidauto.nav.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MapMotionTest {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val map = MapView(activity).also { activity.setContentView(it) }
    val motion = MapMotion(map)
    private val r = map.renderer

    fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun followsGlidesAndTurnsToTheRoadThenToTheGpsOffIt() {
        // East along lat 51.5, then north.
        motion.route(listOf(LatLng(51.5, -0.13), LatLng(51.5, -0.12), LatLng(51.51, -0.12)))
        motion.onFix(51.5, -0.126, 40.0, 300f)
        run(1000)
        motion.onFix(51.5, -0.125, 40.0, 300f)
        run(500)
        // The glide lasts the 1 s between fixes: midway through it the marker is between the fixes, and the map centres on it.
        val mid = r.location!!
        assert(mid.lon > -0.126 && mid.lon < -0.125) { mid }
        assertEquals(mid, r.center)
        run(5000)
        assertEquals(LatLng(51.5, -0.125), r.center)
        // On the road, heading-up shows east, whatever the GPS says; navigating lowers the centre.
        assertEquals(90f, r.rotation, 0.3f)
        assertEquals(0.72f, r.anchorY, 0.002f)
        assertFalse(motion.scheduled)
        // 1 km north of the road at 40 km/h: the GPS bearing.
        motion.onFix(51.509, -0.125, 40.0, 300f)
        run(5000)
        assertEquals(300f, r.rotation, 0.3f)
        assertEquals(300f, r.bearing!!, 0.3f)
        // Not following: the position moves, the map stays.
        motion.following = false
        motion.onFix(51.508, -0.125, 40.0, 300f)
        run(3000)
        assertEquals(LatLng(51.508, -0.125), r.location)
        assertNotEquals(r.location, r.center)
        motion.recenter()
        assertEquals(r.location, r.center)
        assertEquals(51.508f, RuntimeEnvironment.getApplication().getSharedPreferences("link", 0).getFloat("lastLat", 0f), 1e-4f)
    }
}
