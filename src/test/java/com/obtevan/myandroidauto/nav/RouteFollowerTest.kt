package com.obtevan.myandroidauto.nav

import org.junit.Assert.assertEquals
import org.junit.Test

class RouteFollowerTest {
    // East 0.01° along lat 51.5, then north 0.01°.
    val f = RouteFollower(listOf(LatLng(51.5, -0.13), LatLng(51.5, -0.12), LatLng(51.51, -0.12)))
    val ky = 111_320.0
    val east = 0.01 * f.kx

    @Test fun snapsOntoTheRouteAndMeasuresOffRoute() {
        // On the first leg, halfway.
        val on = f.search(-0.125 * f.kx, 51.5 * ky, 0, 1)
        assertEquals(0, on.index); assertEquals(0.0, on.offM, 1e-6); assertEquals(east / 2, on.alongM, 1e-6)
        // 50 m north of the corner's second leg start, 30 m east of it: nearest is the second leg.
        val off = f.search(-0.12 * f.kx + 30, 51.5 * ky + 50, 0, 1)
        assertEquals(1, off.index); assertEquals(30.0, off.offM, 1e-6); assertEquals(east + 50, off.alongM, 1e-6)
        // A window of the first leg only snaps to its end.
        val window = f.search(-0.12 * f.kx + 30, 51.5 * ky + 50, 0, 0)
        assertEquals(0, window.index); assertEquals(Math.hypot(30.0, 50.0), window.offM, 1e-6)
    }

    @Test fun pointsAlongTheRouteHoldAtTheEnds() {
        assertEquals(f.points.first(), f.pointAt(-10.0))
        assertEquals(f.points.last(), f.pointAt(1e9))
        val (x, y) = f.pointAt(east + 100)
        assertEquals(-0.12 * f.kx, x, 1e-6); assertEquals(51.5 * ky + 100, y, 1e-6)
    }
}
