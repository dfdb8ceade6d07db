package com.obtevan.myandroidauto.music

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The radio played with no phone: one JSON document at the now-playing source (pref
 * `link:radioUrl`) names the track on air and how far into it the station is.
 * `{"id", "title", "performedBy", "fileUrl", "thumbUrl", "durationSec", "positionMs"}`;
 * `fileUrl`/`thumbUrl` may be relative to the source. No `fileUrl` means nothing is on air.
 */
object RadioStation {
    const val DEFAULT_URL = "https://radio.example/nowplaying.json"

    /** The track on air, null when there is none; throws when the source cannot be read. */
    fun nowPlaying(context: Context): LiveTrack? {
        val source = context.getSharedPreferences("link", Context.MODE_PRIVATE)
            .getString("radioUrl", null)?.ifBlank { null } ?: DEFAULT_URL
        val conn = URL(source).openConnection() as HttpURLConnection
        val text = try {
            conn.connectTimeout = 5000
            conn.readTimeout = 10_000
            if (conn.responseCode !in 200..299) throw IOException("radio: HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val j = JSONObject(text)
        val file = j.optString("fileUrl").ifEmpty { return null }
        return LiveTrack(
            id = j.optString("id"),
            title = j.optString("title"),
            performedBy = j.optString("performedBy"),
            fileUrl = URL(URL(source), file).toString(),
            thumbUrl = j.optString("thumbUrl").ifEmpty { null }?.let { URL(URL(source), it).toString() },
            durationSec = j.optInt("durationSec"),
            positionMs = j.optLong("positionMs"),
        )
    }
}
