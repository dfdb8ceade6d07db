/*
 * Checks TileCache against a local TileServer, whose URL template is stored under tileUrl before
 * the cache is used. get returns null at first and loads in the background, counting each outcome
 * in loaded or failed. The memory cache is shared across the process, so each test starts by
 * trimming it.
 */
package com.obtevan.myandroidauto.nav

import android.graphics.Bitmap
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.TileServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TileCacheTest {
    val app = RuntimeEnvironment.getApplication()
    val server = TileServer(0)
    var loaded = 0
    var failed = 0
    val cache = TileCache(app, { loaded++ }, { failed++ })

    init {
        app.getSharedPreferences("link", 0).edit().putString("tileUrl", server.template()).commit()
        TileCache.trimAll()
    }

    @After fun stop() { runCatching { server.stop() } }

    fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        // Sleeps between idles because the fetch runs off the main thread, and gives up after 10 s
        // so the test reaches its assertions instead of hanging.
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test fun fetchesFromTheServerThenFromDisk() {
        assertNull(cache.get(3, 5, 2))
        waitFor { loaded == 1 }
        assertEquals(256, cache.get(3, 5, 2)!!.width)
        assertTrue(File(app.cacheDir, "tiles/3/5").list()!!.isNotEmpty())
        // With memory freed and the server gone, the disk copy comes back.
        TileCache.trimAll()
        server.stop()
        // cached gives null although the disk copy exists, so this get loads that copy in the
        // background, raising loaded to 2 with no server running.
        assertNull(cache.cached(3, 5, 2))
        assertNull(cache.get(3, 5, 2))
        waitFor { loaded == 2 }
        assertNotNull(cache.cached(3, 5, 2))
    }

    @Test fun aFailedTileIsNotAskedAgainAtOnce() {
        // x = 5 is outside the 2-tile world at zoom 1: the server has no such tile.
        assertNull(cache.get(1, 5, 0))
        waitFor { failed == 1 }
        assertNull(cache.get(1, 5, 0))
        // The failure leaves no fetch pending and the repeated get starts none.
        assertTrue(cache.pending.isEmpty())
        assertEquals(0, loaded)
    }

    @Test fun memoryDropsTheLeastRecentlyUsedBeyondItsBytes() {
        // 4 MB tiles against the 32 MB limit: the ninth pushes out the oldest unread one.
        val big = { Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888) }
        for (i in 0 until 8) TileCache.memory.put(cache.url(18, i, 0), big())
        // Reading tile 0 makes it the most recent, so the ninth put evicts tile 1 instead.
        cache.cached(18, 0, 0)
        TileCache.memory.put(cache.url(18, 8, 0), big())
        assertNotNull(cache.cached(18, 0, 0))
        assertNull(cache.cached(18, 1, 0))
        TileCache.trimAll()
        assertEquals(0, TileCache.memory.size())
    }
}
