/*
 * Posts a report to the phone on the calling thread. Most failures are only logged, but
 * PhoneLink.Bye sets byeHeard and pokes the service.
 */
package com.obtevan.kalaamscar.screen

import android.util.Log

import org.json.JSONObject

/**
 * Post a report to the phone, then, if [pokeAfter], poke [service].
 */
class ReportTask(
    private val service: ScreenService,
    private val json: JSONObject,
    private val pokeAfter: Boolean,
) : Runnable {
    override fun run() {
        try {
            service.link.post("/report", json)
            if (pokeAfter) {
                service.poke.offer(Unit)
            }
        } catch (bye: PhoneLink.Bye) {
            service.byeHeard = true
            service.poke.offer(Unit)
        } catch (e: Exception) {
            Log.w("ScreenService", "Report failed: ${e.message}")
            CrashGuard.append(service, "WARN", "report failed: $e")
        }
    }
}
