/*
 * Checks MapView on its own under native graphics. A drawn frame has to show the route, the
 * position marker with its pointer and tiles from a local TileServer, and a drag has to pan the
 * map and report the move once. laidOut gives each test a view with 800×480 bounds.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.TileCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.TileServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapViewTest {
    val app = RuntimeEnvironment.getApplication()

    fun laidOut() = MapView(app).apply { measure(800, 480); layout(0, 0, 800, 480) }

    @Test fun drawsTilesFromTheServerTheRouteAndThePosition() {
        val server = TileServer(0)
        try {
            app.getSharedPreferences("link", 0).edit().putString("tileUrl", server.template()).commit()
            TileCache.trimAll()
            val view = laidOut()
            val r = view.renderer
            // At zoom 16, with centre and position at one point and bearing 0, the position is
            // drawn at the view's centre, (400, 240).
            r.zoom = 16; r.center = LatLng(51.5, -0.12); r.location = r.center; r.bearing = 0f
            // A route coming in from the west to the centre.
            val route = listOf(LatLng(51.5, -0.13), LatLng(51.5, -0.12))
            // The route comes from the west to the centre, so it crosses x = 300 on the centre
            // row.
            r.route = route; r.routeParts = listOf(route)
            val shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val until = System.currentTimeMillis() + 10_000
            // Tiles load off the main thread, so the loop sleeps and drains the main looper until
            // none is pending or 10 s have passed, then draws again.
            while (r.tiles.pending.isNotEmpty() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            view.draw(Canvas(shot))
            assertEquals(0xFF4A90E2.toInt(), shot.getPixel(300, 240))   // the route's line
            assertEquals(0xFF1E88E5.toInt(), shot.getPixel(400, 240))   // the position
            // 20 px above the centre lies the pointer, which faces north at bearing 0.
            assertEquals(0xFF1E88E5.toInt(), shot.getPixel(400, 220))   // its pointer, north
            assertNotEquals(0xFFE8E4DC.toInt(), shot.getPixel(700, 100)) // a tile, not the bare ground
        } finally { server.stop() }
    }

    @Test fun aDragPansAndStopsFollowing() {
        val view = laidOut()
        var told = 0
        view.onUserMove = { told++ }
        view.renderer.center = LatLng(0.0, 0.0)
        val t = SystemClock.uptimeMillis()
        // Two moves and then an up, 100 px to the right in all.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 450f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f))
            view.onTouchEvent(MotionEvent.obtain(t, t, action, x, 240f, 0))
        // The listener fires once for the whole drag, not once for each move.
        assertEquals(1, told)
        // Dragging the picture to the right brings ground from the west into view, so the centre's
        // longitude falls below 0.
        assertTrue(view.renderer.center.lon < 0)
    }
}
