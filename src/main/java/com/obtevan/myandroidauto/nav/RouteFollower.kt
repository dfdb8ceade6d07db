package com.obtevan.myandroidauto.nav

import kotlin.math.cos
import kotlin.math.hypot

/**
 * A route in flat metric coordinates (x = lon * kx east, y = lat * 111 320 north), for snapping a
 * position onto it and for reading points ahead along it. Needs at least 2 points to search.
 */
class RouteFollower(route: List<LatLng>) {
    /** Metres per degree of longitude, taken at the route's middle latitude. */
    val kx = 111_320.0 * cos(Math.toRadians(if (route.isEmpty()) 0.0 else (route.minOf { it.lat } + route.maxOf { it.lat }) / 2))
    val points: List<Pair<Double, Double>> = route.map { it.lon * kx to it.lat * 111_320.0 }
    /** Distance along the route to each point, in metres. */
    val along = DoubleArray(points.size).also { a ->
        for (i in 1 until points.size) a[i] = a[i - 1] + hypot(points[i].first - points[i - 1].first, points[i].second - points[i - 1].second)
    }
    /** The segment of the last snap; searches start around it. */
    var lastIndex = 0

    /** Where a snap landed: segment [index] (points index..index+1), [offM] off the route, [alongM] along it. */
    data class Fix(val index: Int, val offM: Double, val alongM: Double)

    /** The nearest point on segments [from]..[to] (inclusive) to (qx, qy). */
    fun search(qx: Double, qy: Double, from: Int, to: Int): Fix {
        var best = Fix(from, Double.MAX_VALUE, along[from])
        for (i in from..to) {
            val (ax, ay) = points[i]; val (bx, by) = points[i + 1]
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // The projection is clamped to the segment; a zero-length segment snaps to its start.
            val t = if (len2 == 0.0) 0.0 else (((qx - ax) * dx + (qy - ay) * dy) / len2).coerceIn(0.0, 1.0)
            val off = hypot(ax + t * dx - qx, ay + t * dy - qy)
            if (off < best.offM) best = Fix(i, off, along[i] + t * (along[i + 1] - along[i]))
        }
        return best
    }

    /** The metric point [alongM] metres along the route, held at the ends. */
    fun pointAt(alongM: Double): Pair<Double, Double> {
        if (alongM <= 0.0 || points.size < 2) return points.first()
        if (alongM >= along.last()) return points.last()
        // The first point at or beyond alongM, then back onto its segment.
        val k = along.binarySearch(alongM)
        if (k >= 0) return points[k]
        val i = -k - 1
        val (ax, ay) = points[i - 1]; val (bx, by) = points[i]
        val t = (alongM - along[i - 1]) / (along[i] - along[i - 1])
        return ax + t * (bx - ax) to ay + t * (by - ay)
    }
}
