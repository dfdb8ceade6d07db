/*
 * Hands out values and callbacks for ScreenService: the bundled page and the page the service
 * holds, new OBD and phone-link objects, log and spoken-clip callbacks, a JSON view of the OBD
 * state, and a download of the update package from the phone. The class keeps no state of its own;
 * every method reads or changes fields of the service. obdJson turns the obd object inside
 * service.state into a status label, a colour and a tile list. downloadUpdate builds its request
 * from the link's base URL and pin.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.media.MediaPlayer

import com.obtevan.myandroidauto.AnalogDial

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Values and callbacks that [ScreenService] hands out: the web page, the update download, the OBD snapshot. */
internal class ScreenServiceWeb(private val service: ScreenService) {

    /** Reads the page from the assets. */
    fun webPage(): ByteArray = service.assets.open("web/index.html").use { it.readBytes() }

    /** The page as the service holds it. */
    fun servedPage(): ByteArray = service.webPage.toByteArray()

    /**
     * Each call builds a new CarObd on the application context rather than on the service itself.
     */
    fun newCarObd(): CarObd = CarObd(service.applicationContext)

    fun engineRpm() = service.engineRpm

    fun newPhoneLink(): PhoneLink = PhoneLink(service)

    /** Handles pasted text on the main thread. */
    fun pasteLink(text: String) {
        service.main.post { service.link.pairFromText(text) }
    }

    fun logWarn(problem: String) { service.log("warn", problem) }

    /** A spoken clip finished: free its player and restore the volume. */
    fun spokenDone(mp: MediaPlayer) {
        // The player is released first. The service's reference is cleared only if it still points
        // at this player, so a clip started in the meantime keeps its own player.
        mp.release()
        if (service.spokenPlayer === mp) service.spokenPlayer = null
        service.speaking = false
        // speaking is cleared before applyVolume runs, so applyVolume sees the cleared flag.
        service.applyVolume()
    }

    /** One JSON snapshot of the OBD state for the page: a status line with its colour and the tiles. */
    fun obdJson(): String {
        // A missing state or obd object leaves obd null, which yields the No adapter chosen label
        // and an empty tile list.
        val obd = service.state?.optJSONObject("obd")
        val hud = service.getSharedPreferences("link", Context.MODE_PRIVATE).getBoolean("obdHud", false)
        val status = obd?.optString("status") ?: ""
        // Order matters: the connected, waiting prefix is tested before the exact connected match.
        // Connected with an empty label shows the dot and Adapter, and any unlisted status is
        // shown as it stands, in the waiting colour.
        val (label, colour) = if (obd != null && obd.optBoolean("adapter")) {
            when {
                status.startsWith("connected, waiting") -> "Waiting for the car (ignition on?)" to "#FFB74D"
                status == "connected" -> "\u25cf " + obd.optString("label").ifEmpty { "Adapter" } to "#00E5A0"
                status.startsWith("not connected") -> "Not connected" to "#FF5252"
                status.isEmpty() -> "Not connected" to "#9E9E9E"
                else -> status to "#FFB74D"
            }
        } else "No adapter chosen" to "#9E9E9E"

        val tiles = JSONArray()
        val source = obd?.optJSONArray("tiles")
        // With a null source the loop runs zero times, so the not-null assertion inside is only
        // reached with an array.
        for (i in 0 until (source?.length() ?: 0)) {
            val tile = source!!.getJSONObject(i)
            val hasValue = tile.has("value")
            // decimals builds the pattern, so decimals 1 and value 12.345 give %.1f and 12.3,
            // while a missing decimals is 0 and gives 12. Locale.US keeps a dot as the separator.
            val value = if (!hasValue) "--"
                else String.format(Locale.US, "%." + tile.optInt("decimals") + "f", tile.optDouble("value"))
            // Only the low 24 bits are printed later, so the default -1 becomes #FFFFFF.
            val tileColour = if (!hasValue) -9735552 else tile.optInt("colour", -1)   // grey while there is no value
            val id = tile.optString("id")
            // breached is JSON null rather than false when the tile lacks it, and alert marks only
            // the listed speed and mileage ids.
            tiles.put(JSONObject()
                .put("name", tile.optString("name").uppercase(Locale.ROOT))
                .put("unit", tile.optString("unit"))
                .put("value", value)
                .put("colour", String.format("#%06X", tileColour and 0xFFFFFF))
                .put("stale", !hasValue)
                .put("dial", AnalogDial.isDial(id))
                .put("rpm", id == "RPMA")
                .put("style", tile.optString("style"))
                .put("limit", tile.optInt("limit", 0))
                .put("breached", if (tile.has("breached")) tile.optBoolean("breached") else JSONObject.NULL)
                .put("alert", when (id) {
                    "0D", "SPDA" -> "speed"
                    "KMPL", "KMPL5", "AVGKMPL" -> "mileage"
                    else -> JSONObject.NULL
                }))
        }
        // demo is always false here, and hud comes from the obdHud entry of the link preferences,
        // defaulting to false.
        return JSONObject().put("status", label).put("statusColour", colour).put("hud", hud)
            .put("demo", false).put("tiles", tiles).toString()
    }

    /** Downloads the sideload build from the phone into the cache and returns the file. */
    fun downloadUpdate(): File {
        val base = service.link.baseUrl
        // Without a base URL the call fails at once, before the cache folder or file is touched.
        if (base == null) throw IOException("Phone not connected")
        // The name is fixed, so each download overwrites the previous update.apk.
        val dest = File(service.cacheDir, "updates").apply { mkdirs() }.let { File(it, "update.apk") }
        val apkUrl = "$base/update/apk?flavor=sideload"
        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            // The pin header is sent only when a pin is set; connecting may take 10 s, and each
            // read may wait 60 s.
            if (service.link.pin.isNotEmpty()) setRequestProperty("X-Pin", service.link.pin)
            connectTimeout = 10_000; readTimeout = 60_000
        }
        try {
            // A status outside 200..299 throws before the body is read, and disconnect runs
            // whether the copy succeeds or throws.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
        } finally { conn.disconnect() }
        return dest
    }
}
