/*
 * Posts a JSON payload through the service's link: a position to /carfix when kind is 0, and
 * OBD readings to /carobd otherwise.
 */
package com.obtevan.kalaamscar.screen

import android.util.Log

import org.json.JSONObject

class ScreenServiceFixTickRunnable(
    val service: ScreenService,
    val payload: JSONObject,
    val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            try {
                service.link.post("/carfix", payload, 10_000)
            } catch (e: Exception) {
                Log.w("ScreenService", "Position not sent: " + e.message)
            }
        } else {
            try {
                service.link.post("/carobd", payload, 3000)
            } catch (e: Exception) {
                Log.w("ScreenService", "OBD readings not sent: " + e.message)
            }
            // obdSending is cleared whether or not the post succeeded, so a failed send never
            // blocks later readings.
            service.obdSending = false
        }
    }
}
