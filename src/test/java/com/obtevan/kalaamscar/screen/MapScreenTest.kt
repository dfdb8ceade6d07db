/*
 * Runs the car screen's map against a local TileServer and, in most tests, a PhoneStandIn that has
 * a destination. The tests check how the route is shown and followed, zoom and drag, the requests
 * and speech of the nav buttons, the unit's own GPS and tile loading. start() builds the service
 * and the screen through TestCar and, when there is a phone, waits until the service is connected.
 * The tile URL is written to the link preferences at construction, before any screen exists, so
 * maps fetch tiles from the local server. stop() ends the service, the phone and the tile server.
 */
package com.obtevan.kalaamscar.screen

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.TileCache
import org.junit.After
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
import stubs.PhoneStandIn
import stubs.TileServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tiles = TileServer(0)
    private var phone: PhoneStandIn? = null
    private var service: ScreenService? = null
    private lateinit var screen: CarActivity

    init { app.getSharedPreferences("link", 0).edit().putString("tileUrl", tiles.template()).commit() }

    /**
     * The GPS test ends the service itself and then nulls this field, so stop() ends it only once.
     */
    @After fun stop() { service?.onDestroy(); phone?.stop(); tiles.stop() }

    /** The car screen linked to the phone stand-in, which has a destination to the north-east. */
    private fun start(withPhone: Boolean = true): ScreenService {
        if (withPhone) phone = TestCar.phone().apply { destination(52.3791, 4.9093) }
        val s = TestCar.service(phone).also { service = it }
        screen = TestCar.screen()
        if (withPhone) TestCar.until { s.connected }
        return s
    }

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()
    /**
     * Matches the recorded request lines by prefix, so any body after the method and path counts.
     */
    private fun asked(path: String) = TestCar.until { phone!!.requests().any { it.startsWith("POST $path") } }
    /**
     * The default tolerance is 2e-4 degrees on each axis, and a null position never counts as
     * near.
     */
    private fun near(a: LatLng?, b: LatLng, deg: Double = 2e-4) = a != null && Math.abs(a.lat - b.lat) < deg && Math.abs(a.lon - b.lon) < deg
    /**
     * Reads the phone's own position from the nav object of its state JSON.
     */
    private fun phoneAt() = phone!!.stateJson().let { org.json.JSONObject(it).getJSONObject("nav") }.let { LatLng(it.getDouble("lat"), it.getDouble("lon")) }
    /**
     * nextStartedService removes each intent it returns, so a call drains the queue and keeps only
     * the speech texts; a later call sees only what has started since.
     */
    private fun spoken() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.action == ScreenService.ACTION_SPEAK }.map { it.getStringExtra(ScreenService.EXTRA_TEXT) }.toList()

    @Test fun theMapShowsThePhonesRouteAndFollowsTheCarAlongIt() {
        val s = start()
        TestCar.until { screen.navBar.visibility == View.VISIBLE }   // START shows before there is a route
        click(R.id.navStart)
        // === checks that the renderer holds the very route list the service has.
        TestCar.until { s.route != null && screen.map.renderer.route === s.route }
        val r = screen.map.renderer
        assertEquals(s.route!!.last(), r.destination)
        assertEquals(View.VISIBLE, screen.navBar.visibility)
        // following: the marker sits on the phone's position, in the centre, heading-up along the first (eastward) leg
        TestCar.until { near(r.location, phoneAt(), 5e-4) && r.center == r.location && Math.abs(r.rotation - 90f) < 3f }
        // the nav bar's strip is left out of the map's visible area
        TestCar.until { r.visibleArea?.bottom == screen.navBar.top }
    }

    @Test fun zoomButtonsAndADragThatStopsFollowing() {
        start()
        val r = screen.map.renderer
        val zoom = r.zoom
        click(R.id.zoomIn); click(R.id.zoomIn); click(R.id.zoomOut)
        // Two zoom-ins and one zoom-out leave the zoom one step up.
        assertEquals(zoom + 1, r.zoom)
        TestCar.until { r.location != null && r.center == r.location }
        val t = SystemClock.uptimeMillis()
        // An 80 px drag to the right along one row must end following, so the centre leaves the
        // car's position and the recenter button appears.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 480f, MotionEvent.ACTION_UP to 480f))
            screen.map.onTouchEvent(MotionEvent.obtain(t, t, action, x, 200f, 0))
        TestCar.run(1500)
        assertNotEquals(r.location, r.center)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.recenter).visibility)
        click(R.id.recenter)
        assertEquals(r.location, r.center)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recenter).visibility)
    }

    @Test fun navButtonsReachThePhoneAndARerouteIsSpoken() {
        start()
        val navText = screen.findViewById<TextView>(R.id.navText)
        click(R.id.navStart); asked("/nav/start")
        // Clears the speech queued by the start, so the reroute check below sees only its own.
        spoken()
        click(R.id.navReroute)
        // The rerouting note appears at once, before the phone has answered.
        assertEquals(app.getString(R.string.kalaam_rerouting), navText.text.toString())
        asked("/nav/reroute")
        TestCar.until { spoken() == listOf(app.getString(R.string.kalaam_rerouting)) }
        click(R.id.navStop); asked("/nav/stop")
        click(R.id.navClear); asked("/nav/clear")
        // not navigating: the phone refuses, the note shows for 5 s and the failure is spoken
        click(R.id.navReroute)
        // With no navigation running, the phone's refusal replaces the note with the failure text.
        TestCar.until { navText.text.toString() == app.getString(R.string.reroute_failed_phone) }
        TestCar.until { spoken() == listOf(app.getString(R.string.kalaam_reroute_failed)) }
        // The note has to clear within the 8 s wait, after its own 5 s.
        TestCar.until(8000) { navText.text.toString() != app.getString(R.string.reroute_failed_phone) }
    }

    @Test fun theUnitsGpsThenThePhonesPositionPlaceTheCarAndAreReported() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val s = start(withPhone = false)
        val fix = Location("gps").apply { latitude = 51.5; longitude = -0.12; speed = 10f; bearing = 30f; time = System.currentTimeMillis() }
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // The fix is simulated again on each check until the service has taken one as carFix.
        TestCar.until { lm.simulateLocation(fix); s.carFix != null }
        TestCar.until { screen.map.renderer.location == LatLng(51.5, -0.12) }
        // The fix is also saved as the last known latitude.
        assertEquals(51.5f, app.getSharedPreferences("link", 0).getFloat("lastLat", 0f))
        // a phone linked later: its position places the car, and the report carries it and the unit's fix
        phone = TestCar.phone()
        // Storing the PIN and pointing the link at the new PhoneStandIn lets the service link
        // without being restarted.
        app.getSharedPreferences("link", 0).edit().putString("pin", TestCar.PIN).commit()
        s.link.baseUrl = "http://127.0.0.1:${phone!!.port()}"
        TestCar.until { near(screen.map.renderer.location, phoneAt()) }
        TestCar.until { (phone!!.lastReport()?.get("lastPlace") as? Map<*, *>)?.get("lat").let { it is Number && Math.abs(it.toDouble() - 52.3702) < 1e-3 } }
        // the service's end lets the unit's GPS go
        s.onDestroy(); service = null
        // 2100 ms after onDestroy, a fix far away must leave carFix at the earlier 51.5.
        TestCar.run(2100)
        lm.simulateLocation(Location("gps").apply { latitude = 40.0; longitude = 3.0; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        TestCar.run(100)
        assertEquals(51.5, s.carFix!!.latitude, 1e-6)
    }

    @Test fun tilesArriveOffTheMainThreadAndGoOnOutOfMemory() {
        start(withPhone = false)
        // Emptying the tile caches makes the first draw ask for its tiles, so pending fills.
        TileCache.trimAll()
        val map = screen.map
        // The bitmap is at least 1×1, since a bitmap can't be made with zero width or height.
        map.draw(Canvas(Bitmap.createBitmap(map.width.coerceAtLeast(1), map.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        assertTrue(map.renderer.tiles.pending.isNotEmpty())
        // The invalidation flag is cleared so that the later check shows the tiles' arrival itself
        // asked for a redraw.
        shadowOf(map).clearWasInvalidated()
        TestCar.until { map.renderer.tiles.pending.isEmpty() && TileCache.memory.size() > 0 }
        assertTrue(shadowOf(map).wasInvalidated())
        // CrashGuard receives an OutOfMemoryError from the main thread and has to empty the tile
        // memory cache.
        CrashGuard.survived(CarApp(), "main", OutOfMemoryError())
        assertEquals(0, TileCache.memory.size())
    }
}
