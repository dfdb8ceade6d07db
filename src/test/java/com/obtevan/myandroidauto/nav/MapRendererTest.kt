package com.obtevan.myandroidauto.nav

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MapRendererTest {
    private val r = MapRenderer(RuntimeEnvironment.getApplication(), {}, {}).apply { zoom = 2 }

    @Test fun projectionsAtTheEdges() {
        // 1024 px world at zoom 2: -180 at the origin, +180 one world right; the poles clamp to the edges.
        assertEquals(10f, MapRenderer.sxOf(r, 10.0, LatLng(0.0, -180.0)), 1e-3f)
        assertEquals(1034f, MapRenderer.sxOf(r, 10.0, LatLng(0.0, 180.0)), 1e-3f)
        assertEquals(0f, MapRenderer.syOf(r, 0.0, LatLng(90.0, 0.0)), 0.01f)
        assertEquals(1024f, MapRenderer.syOf(r, 0.0, LatLng(-90.0, 0.0)), 0.01f)
        assertEquals(512f, MapRenderer.syOf(r, 0.0, LatLng(0.0, 0.0)), 1e-3f)
        val back = r.latLngAt(r.worldX(-179.5), r.worldY(-85.0))
        assertEquals(-85.0, back.lat, 1e-9); assertEquals(-179.5, back.lon, 1e-9)
    }

    @Test fun panWrapsRoundTheDateLine() {
        r.center = LatLng(0.0, 179.0)
        // Dragging left by a quarter world moves the centre 90° east, past 180 to -91.
        r.pan(-256f, 0f)
        assertEquals(-91.0, r.center.lon, 1e-9)
        r.rotation = 90f
        // With east at the top, a drag down brings the east into view: 90° further east.
        r.pan(0f, 256f)
        assertEquals(-1.0, r.center.lon, 1e-9)
        assertEquals(0.0, r.center.lat, 1e-9)
    }
}
