/*
 * Sends a JSON report to the phone's /report path with a 10 s timeout and, when signal is set,
 * offers Unit to service.poke; a Bye instead sets byeHeard and always offers.
 */
package com.obtevan.kalaamscar.screen

import android.util.Log
import org.json.JSONObject

class ScreenServiceReportRunnable(
    private val service: ScreenService,
    private val json: JSONObject,
    private val signal: Boolean
) : Runnable {
    override fun run() {
        try {
            this.service.link.post("/report", this.json, 10000)
            if (this.signal) {
                this.service.poke.offer(Unit)
            }
        } catch (bye: PhoneLink.Bye) {
            this.service.byeHeard = true
            this.service.poke.offer(Unit)
        } catch (e: Exception) {
            Log.w("ScreenService", "Report failed: ${e.message}")
            CrashGuard.append(this.service, "WARN", "report failed: $e")
        }
    }
}
