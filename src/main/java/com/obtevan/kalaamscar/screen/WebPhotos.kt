/*
 * The web photo listing behind the start clock's live photos (pref photosUrl). The listing is one
 * JSON object, {"sets": [["a.jpg", "https://host/b.jpg"], ["c.jpg"]]}: sets of photo addresses,
 * each absolute or relative to the listing's own address. refresh reads it into a Playlist, and
 * image loads one photo scaled to a width.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.obtevan.myandroidauto.Http
import com.obtevan.myandroidauto.WebShare
import java.net.URL
import org.json.JSONObject

object WebPhotos {
    // Listing addresses that earlier versions saved as their default; a saved one counts as unset.
    @JvmField
    val OLD_DEFAULTS: Collection<String> = setOf("https://media.example/gallery/")

    // The sets are taken in turn; salt makes the shuffle differ from one listing to the next.
    class Playlist(val sets: List<List<WebShare.Photo>>, val salt: Int)

    // The listing text last turned into a playlist.
    @Volatile
    private var last: String? = null

    /**
     * Reads the listing. Null when it can't be read, holds no photo, or is the one last read (unless
     * first, when the caller has nothing on screen yet).
     */
    fun refresh(url: String, first: Boolean): Playlist? {
        return try {
            val text = String(Http.fetchBytes(url), Charsets.UTF_8)
            if (!first && text == last) return null
            val sets = JSONObject(text).getJSONArray("sets")
            val playlist = Playlist((0 until sets.length()).map { i ->
                val set = sets.getJSONArray(i)
                (0 until set.length()).map { j -> WebShare.Photo(URL(URL(url), set.getString(j)).toString()) }
            }.filter { it.isNotEmpty() }, text.hashCode())
            // An empty listing gives nothing to show.
            if (playlist.sets.isEmpty()) return null
            last = text
            playlist
        } catch (e: Exception) {
            Log.w("WebPhotos", "listing $url: ${e.message}")
            null
        }
    }

    /** One photo decoded at about the given width (never wider); null when it can't be loaded. */
    fun image(photo: WebShare.Photo, width: Int): Bitmap? {
        return try {
            val bytes = Http.fetchBytes(photo.url)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Halve while the picture stays at least the width wide: 4000 px at width 1000 gives 4.
            var sample = 1
            while (width > 0 && bounds.outWidth / (sample * 2) >= width) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            if (width <= 0 || bmp.width <= width) return bmp
            Bitmap.createScaledBitmap(bmp, width, maxOf(1, bmp.height * width / bmp.width), true).also { if (it !== bmp) bmp.recycle() }
        } catch (e: Exception) {
            Log.w("WebPhotos", "photo ${photo.url}: ${e.message}")
            null
        }
    }
}
