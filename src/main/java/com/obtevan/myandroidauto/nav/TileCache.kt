package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import com.obtevan.myandroidauto.Http
import java.io.File
import java.util.concurrent.Executors

/**
 * Raster map tiles (256 px, z/x/y) from the address in the "link" pref `tileUrl`: kept in a memory
 * LRU shared by every map and in cacheDir/tiles, fetched off the main thread two at a time.
 * [onLoaded] runs on the main thread when a tile arrives, [onFailed] when a fetch fails.
 */
class TileCache(val context: Context, val onLoaded: () -> Unit, val onFailed: () -> Unit) {
    val prefs = context.getSharedPreferences("link", Context.MODE_PRIVATE)
    val dir = File(context.cacheDir, "tiles")
    /** Tiles being fetched, by URL. Touched on the main thread only. */
    val pending = HashSet<String>()
    /** When a fetch last failed, by URL; it is not asked again for [RETRY_MS]. */
    val failedAt = HashMap<String, Long>()

    fun url(z: Int, x: Int, y: Int): String =
        (prefs.getString("tileUrl", null) ?: DEFAULT_URL).replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")

    /** The tile when it is in memory, else null; only a memory lookup. */
    fun cached(z: Int, x: Int, y: Int): Bitmap? = memory.get(url(z, x, y))

    /** The tile when it is in memory; otherwise null, and it is loaded from disk or the server. */
    fun get(z: Int, x: Int, y: Int): Bitmap? {
        val url = url(z, x, y)
        memory.get(url)?.let { return it }
        if (url in pending || (failedAt[url]?.let { SystemClock.uptimeMillis() - it < RETRY_MS } == true)) return null
        pending.add(url)
        val file = File(dir, "$z/$x/$y-${Integer.toHexString(url.hashCode())}.png")
        executor.execute {
            // A disk copy under a week old is used as is; an older one stands in when the fetch fails.
            val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS
            val bytes = if (fresh) file.readBytes() else try {
                Http.getBytes(url).also { b -> file.parentFile?.mkdirs(); file.writeBytes(b) }
            } catch (e: Exception) { if (file.exists()) file.readBytes() else null }
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            main.post {
                pending.remove(url)
                if (bitmap != null) { failedAt.remove(url); memory.put(url, bitmap); onLoaded() }
                else { failedAt[url] = SystemClock.uptimeMillis(); onFailed() }
            }
        }
        return null
    }

    companion object {
        const val DEFAULT_URL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
        const val RETRY_MS = 10_000L
        const val MAX_AGE_MS = 7 * 24 * 3600_000L
        val main = Handler(Looper.getMainLooper())
        // Two connections at most, as the public tile servers ask.
        val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "tiles").apply { isDaemon = true } }
        /** An eighth of the heap, at most 32 MB, counted in bitmap bytes. */
        val memory = object : LruCache<String, Bitmap>(minOf(Runtime.getRuntime().maxMemory() / 8, 32L shl 20).toInt()) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }

        /** Frees every tile held in memory (on an OutOfMemoryError); the disk copies stay. */
        fun trimAll() = memory.evictAll()
    }
}
