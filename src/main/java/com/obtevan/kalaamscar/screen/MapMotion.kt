package com.obtevan.kalaamscar.screen

import android.content.Context
import android.os.SystemClock
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.RouteFollower

/**
 * Moves the [map]: positions glide from one fix to the next, and while [following] the map keeps
 * the position at its centre and turns heading-up. The per-frame step is [frame] (SharedTask 9),
 * posted only while something moves.
 */
class MapMotion(val map: MapView) {
    var scheduled = false
    var lastFrameAt = 0L
    var following = true
    /** The route snapped to while close to it; null without a route. */
    var follower: RouteFollower? = null
    var speedKmh = 0.0
    var gpsBearing: Float? = null
    /** The last direction the map turned to; kept while stopped. */
    var heading: Float? = null
    var navigating = false
    /** The glide runs from [from] to [to] over [glideMs] from [glideStartAt] (uptimeMillis). */
    var from: LatLng? = null
    var to: LatLng? = null
    var glideStartAt = 0L
    var glideMs = 0L
    val frame = SharedTask(9, this)
    val frameMs = 16L
    val prefs = map.context.getSharedPreferences("link", Context.MODE_PRIVATE)

    init {
        // Until a fix comes, the map shows the last place it knew.
        if (prefs.contains("lastLat")) map.renderer.center = LatLng(prefs.getFloat("lastLat", 0f).toDouble(), prefs.getFloat("lastLon", 0f).toDouble())
    }

    /** The position to show at [now]: along the glide, or the latest fix; null before any. */
    fun shownLocation(now: Long): LatLng? {
        val t = to ?: return null
        val f = from ?: return t
        if (now - glideStartAt >= glideMs) return t
        val k = (now - glideStartAt).toDouble() / glideMs
        return LatLng(f.lat + (t.lat - f.lat) * k, f.lon + (t.lon - f.lon) * k)
    }

    /**
     * A position (the unit's GPS or the phone's): a new place starts a glide from where the marker
     * is, lasting as long as the gap since the previous one (at most 1.5 s), and is kept as the
     * last place ("lastLat"/"lastLon").
     */
    fun onFix(lat: Double, lon: Double, speedKmh: Double, bearing: Float?) {
        this.speedKmh = speedKmh
        gpsBearing = bearing
        val fix = LatLng(lat, lon)
        if (fix != to) {
            val now = SystemClock.uptimeMillis()
            from = shownLocation(now)
            glideMs = (now - glideStartAt).coerceIn(0L, 1500L)
            glideStartAt = now
            to = fix
            prefs.edit().putFloat("lastLat", lat.toFloat()).putFloat("lastLon", lon.toFloat()).apply()
        }
        kick()
    }

    /** The route to draw and snap to (the service's route); null or empty clears it. */
    fun route(points: List<LatLng>?) {
        val r = map.renderer
        if (points === r.route) return
        r.route = points
        r.routeParts = listOfNotNull(points?.takeIf { it.size >= 2 })
        r.destination = points?.lastOrNull()
        follower = points?.takeIf { it.size >= 2 }?.let { RouteFollower(it) }
        navigating = follower != null
        kick()
    }

    /** Centres on the position again and follows it. */
    fun recenter() {
        following = true
        shownLocation(SystemClock.uptimeMillis())?.let { map.renderer.center = it }
        kick()
    }

    /** Runs the frame step soon unless it is already posted. */
    fun kick() {
        if (scheduled) return
        scheduled = true
        map.postOnAnimationDelayed(frame, frameMs)
    }
}
