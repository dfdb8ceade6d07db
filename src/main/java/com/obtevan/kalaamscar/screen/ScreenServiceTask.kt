/*
 * Runs one of several service jobs chosen by the number passed at construction. Ids 0, 1, 2 and 13
 * do network work: the poll loop, the heartbeat pinger, a reachability check and engine polling.
 * The other ids are short steps that change `ScreenService` fields such as `weakLink`,
 * `lastProblem` or `speaking` and then call `notifyChanged`. The loops create new instances with
 * other ids and hand them to `service.main.post` rather than changing that state themselves. Waits
 * in the loops are timed `poll` calls on `service.poke`, so offering to that queue wakes a waiting
 * loop early.
 */
package com.obtevan.kalaamscar.screen

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import com.obtevan.myandroidauto.EngineSound
import com.mycarconnect.car.sideload.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The id is read only in `run`. Ids without a branch, including any above 17, behave exactly like
 * id 17.
 */
class ScreenServiceTask(private val service: ScreenService, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            // An interrupt that lands in a retry wait ends the loop there too.
            0 -> try { this.pollLoop() } catch (e: InterruptedException) { }
            // Returns only when `service.running` turns false or the thread is interrupted.
            1 -> this.heartbeat()
            2 -> {
                // Internet reachability check: any answer below 500 counts as reachable
                var reachable = false
                try {
                    // This is a HEAD request with 4-second connect and read timeouts. Any
                    // exception, including a timeout, leaves `reachable` false.
                    val connection = URL("https://connectivity.example/").openConnection() as HttpURLConnection
                    connection.connectTimeout = 4000
                    connection.readTimeout = 4000
                    connection.requestMethod = "HEAD"
                    val responseCode: Int = connection.responseCode
                    connection.disconnect()
                    // Codes below 200 are excluded as well, so an unusual 1xx answer does not
                    // count as reachable.
                    if (200 <= responseCode && responseCode < 500) {
                        reachable = true
                    }
                } catch (e: Exception) {
                }
                // The result is never applied here; it goes through `service.main` inside a flag
                // task with flag 0.
                service.main.post(ScreenServiceFlagTask(0, service, reachable))
            }
            3 -> {
                // Nothing happens when the service is not connected. While still on Wi-Fi the
                // phone is blamed; otherwise the Wi-Fi link is blamed.
                if (service.connected) {
                    val problemText: String = service.getString(
                        if (service.onWifi())
                            R.string.phone_lost
                        else
                            R.string.wifi_lost
                    )
                    // `lastProblem` is assigned after `phoneSaidBye`, and `notifyChanged` then
                    // publishes both changes together.
                    service.phoneSaidBye()
                    service.lastProblem = problemText
                    service.notifyChanged()
                }
            }
            4 -> {
                service.phoneSaidBye()
            }
            5 -> {
                // Posted by the poll loop when a refused connection arrives while the link is
                // marked weak.
                service.weakLink = false
                service.notifyChanged()
            }
            6 -> {
                service.phoneSaidBye()
            }
            7 -> {
                // Posted when polls have kept failing for over 30 seconds. A connected service
                // reports the phone lost; otherwise only the engine is stopped.
                if (service.connected) {
                    val problemText: String = service.getString(R.string.phone_lost)
                    service.phoneSaidBye()
                    service.lastProblem = problemText
                    service.notifyChanged()
                } else {
                    service.stopEngine()
                }
            }
            8 -> {
                // Posted after a successful poll while `weakLink` was set.
                service.weakLink = false
                service.notifyChanged()
            }
            9 -> {
                // Posted after a successful poll while a problem was showing.
                service.lastProblem = null
                service.notifyChanged()
            }
            10 -> {
                // Posted when the failure's cause chain mentions an unreachable network. It always
                // uses the Wi-Fi text, without checking `onWifi`.
                val problemText: String = service.getString(R.string.wifi_lost)
                service.phoneSaidBye()
                service.lastProblem = problemText
                service.notifyChanged()
            }
            11 -> {
                // Posted after an ordinary (not refused) poll failure.
                service.weakLink = true
                service.notifyChanged()
            }
            12 -> {
                // Does nothing unless speech is active; `applyVolume` runs after the flag is
                // cleared.
                if (service.speaking) {
                    val tts: TextToSpeech? = service.tts
                    if (tts != null) {
                        tts.stop()
                    }
                    service.speaking = false
                    service.applyVolume()
                }
            }
            13 -> {
                // Each pass asks the phone for `/engine` with a 1500 ms timeout, then sleeps 120
                // ms. The loop exits when the engine is gone or stopped, the link has no base URL,
                // the phone reports the engine off, or the thread is interrupted. Other request or
                // parse errors are ignored and the next pass retries.
                while (true) {
                    val engineSound: EngineSound? = service.engine
                    if ((engineSound != null
                                && engineSound.running)
                        && service.getLink().baseUrl != null
                    ) {
                        try {
                            val engineState = JSONObject(
                                service.getLink().request(
                                    "GET",
                                    "/engine",
                                    null as ByteArray?,
                                    1500
                                )
                            )
                            // Without an "rpm" key `engineRpm` becomes null. A non-numeric value
                            // gives NaN through `optDouble`.
                            if (engineState.optBoolean("on")) {
                                service.engineRpm = if (engineState.has("rpm")) engineState.optDouble(
                                    "rpm"
                                ) else null
                            } else {
                                // Stopping is posted as id 14, not called from this thread.
                                service.main.post(
                                    ScreenServiceTask(
                                        service,
                                        14
                                    )
                                )
                                break
                            }
                        } catch (e: InterruptedException) {
                            break
                        } catch (e: Exception) {
                        }
                        try {
                            Thread.sleep(120)
                        } catch (e: InterruptedException) {
                            break
                        }
                    } else {
                        break
                    }
                }
                // Reached after every break above, so the polling flag is cleared however the loop
                // ended.
                service.enginePolling = false
            }
            14 -> {
                service.stopEngine()
            }
            // Radio starts only when both `obdOnly` and `localWanted` are set.
            15 -> if (service.obdOnly && service.localWanted) {
                service.playRadio()
            }
            16 -> {
                // Clears the current stream and sets `appliedEpoch` to -1. The offer wakes the
                // poll loop out of its wait so it fetches state at once.
                service.retryPending = false
                service.currentStream = null
                service.appliedEpoch = -1
                service.poke.offer(Unit)
            }
            17 -> {
                // Clears the speaking flag without stopping the speech engine, unlike id 12.
                service.speaking = false
                service.applyVolume()
            }
            else -> {
                service.speaking = false
                service.applyVolume()
            }
        }
    }

    /**
     * The miss counter `i` lives in one inner loop. Any break (a successful ping, a declared loss,
     * or pinging being disabled) starts a new inner loop with the count back at 0, so only
     * consecutive failed pings add up.
     */
    private fun heartbeat() {
        while (service.running) {
            var i = 0
            while (service.running) {
                try {
                    // Every attempt, the first one included, waits 200 ms first.
                    Thread.sleep(200)
                    val baseUrl: String? = service.getLink().baseUrl
                    val state: JSONObject? = service.state
                    // The limit comes from the phone's last state: "heartbeatMisses", defaulting
                    // to 3 and clamped to 0..10. For example, 25 becomes 10, and 0 turns pinging
                    // off.
                    val maxMisses: Int =
                        if (state != null) state.optInt("heartbeatMisses", 3)
                            .coerceIn(
                                0,
                                10
                            ) else 3
                    // With no connection, no base URL or a limit of 0, the inner loop breaks and
                    // the outer loop keeps idling in 200 ms steps.
                    if (service.connected && baseUrl != null && maxMisses != 0) {
                        try {
                            val method = "GET"
                            val url =
                                baseUrl + "/ping"
                            // The reply is not used; only whether `fetch` throws decides success.
                            fetch(
                                url,
                                method,
                                null,
                                700,
                                700,
                                service.getLink().pin,
                            )
                            break
                        } catch (e: InterruptedException) {
                            // An interrupt during a ping ends the heartbeat altogether.
                            return
                        } catch (e: Exception) {
                            // With the default limit of 3, the third failure in a row declares the
                            // phone lost.
                            i++
                            if (i >= maxMisses) {
                                // The loss is declared only if the base URL is still the one that
                                // was pinged. If the link has moved on, `i` stays at or above the
                                // limit and the next failure checks again.
                                if (service.getLink().baseUrl == baseUrl) {
                                    Log.w(
                                        "ScreenService",
                                        "Heartbeat: " + maxMisses + " pings missed (" + e.message + "), phone lost"
                                    )
                                    // The link is cleared on this thread before id 3 is posted.
                                    // The offer wakes the poll loop so it starts rediscovery
                                    // straight away.
                                    service.phoneEnded = true
                                    service.getLink().baseUrl = null
                                    service.main.post(ScreenServiceTask(service, 3))
                                    service.poke.offer(Unit)
                                    break
                                }
                            }
                        }
                    } else {
                        break
                    }
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
    }

    /**
     * Each pass makes sure a base URL exists, fetches `/state` and posts the result for
     * `ScreenServiceStateTask`. `failures` counts consecutive failed passes and is reset by any
     * success, bye or Wi-Fi loss.
     */
    private fun pollLoop() {
        var failures = 0
        while (service.running) {
            try {
                if (service.getLink().baseUrl == null) {
                    // If discovery finds nothing, the loop waits up to 3 s, or less if poked, and
                    // tries again.
                    if (service.getLink().discover() == null) {
                        service.poke.poll(3000L, TimeUnit.MILLISECONDS)
                        continue
                    }
                    failures = 0
                    service.phoneEnded = false
                }
                // Read before the state request and passed along with its result.
                val generation: Int = service.commandGen.get()
                val obj: JSONObject
                // When a `PhoneLink.Bye` was caught on the previous pass, this pass builds a bye
                // reply itself instead of asking the phone.
                if (service.byeHeard) {
                    obj = JSONObject().put("bye", true)
                } else {
                    obj = JSONObject(
                        service.getLink().request(
                            "GET",
                            "/state",
                            null as ByteArray?,
                            8000
                        )
                    )
                }
                // A bye drops the link and clears the refusal count. It posts `phoneSaidBye` and
                // waits before rediscovery is attempted.
                if (obj.optBoolean("bye")) {
                    service.byeHeard = false
                    service.getLink().baseUrl = null
                    service.refusedCount = 0
                    service.phoneEnded = true
                    service.main.post(Runnable {
                        service.phoneSaidBye()
                    })
                    service.poke.poll(3000L, TimeUnit.MILLISECONDS)
                    failures = 0
                    continue
                }
                service.phoneEnded = false
                failures = 0
                service.refusedCount = 0
                // This timestamp feeds the 30-second staleness test in the failure path.
                service.lastPollOkAt = SystemClock.elapsedRealtime()
                if (service.weakLink) {
                    service.main.post(ScreenServiceTask(service, 8))
                }
                // The flag is set before the request, so a failed update check is not repeated for
                // this service.
                if (!service.updateChecked) {
                    service.updateChecked = true
                    try {
                        val optInt: Int =
                            JSONObject(
                                service.getLink().request(
                                    "GET",
                                    "/update",
                                    null as ByteArray?,
                                    5000
                                )
                            ).optInt("version")
                        // Only versions above 231 prompt the user. The same version is never
                        // prompted twice in a row, and the notification id is the version plus
                        // 500; for example, version 240 gets id 740.
                        if (optInt > 231) {
                            service.main.post(Runnable {
                                if (service.promptedUpdateVersion != optInt) {
                                    service.promptedUpdateVersion = optInt
                                    service.notify(optInt + 500, Notification.Builder(service, "status")
                                        .setSmallIcon(R.drawable.ic_transfer)
                                        .setContentTitle(service.getString(R.string.update_available, optInt))
                                        .setContentText(service.getString(R.string.update_tap_to_install))
                                        .setContentIntent(PendingIntent.getActivity(service, 0, Intent(service, SetupActivity::class.java), 67108864))
                                        .setAutoCancel(true)
                                        .build())
                                }
                            })
                        }
                    } catch (e: Exception) {
                    }
                }
                if (service.lastProblem != null) {
                    service.main.post(ScreenServiceTask(service, 9))
                }
                // A missing "nav" object or "routeVersion" counts as 0.
                val navRouteVersion: Int =
                    obj.optJSONObject("nav")
                        ?.optInt(
                            "routeVersion",
                            0
                        ) ?: 0
                // The route is fetched only when its version differs from `service.routeVersion`.
                // That field is not updated here; the version goes to the state task along with
                // the route.
                val route = if (navRouteVersion != service.routeVersion) {
                    ScreenService.parseRoute(
                        JSONObject(
                            service.getLink().request(
                                "GET",
                                "/nav/route",
                                null as ByteArray?,
                                5000
                            )
                        )
                    )
                } else {
                    null
                }
                service.main.post(ScreenServiceStateTask(
                    service, obj,
                    generation,
                    navRouteVersion,
                    route
                ))
                // The next poll comes after 2 s in light mode and 1 s otherwise, or sooner if
                // poked.
                service.poke.poll(if (service.lightMode) 2000L else 1000L, TimeUnit.MILLISECONDS)
            } catch (bye: PhoneLink.Bye) {
                // There is no wait here; the next pass starts at once and takes the bye branch.
                service.byeHeard = true
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                failures++
                Log.w("ScreenService", "Poll failed (" + failures + "): " + e.message)
                // Logged to `CrashGuard` on failures 1, 30, 60 and so on, so a long outage does
                // not flood it.
                if (failures == 1 || failures % 30 == 0) {
                    CrashGuard.append(service, "WARN", "poll failed (" + failures + "): " + e)
                }
                val message = e.message
                // Once the phone has ended the session, failures only clear the link and wait.
                if (service.phoneEnded) {
                    service.getLink().baseUrl = null
                    service.poke.poll(3000L, TimeUnit.MILLISECONDS)
                } else {
                    // Off Wi-Fi, the link is dropped and the Wi-Fi problem is posted, with the
                    // same steps as id 10.
                    if (!service.onWifi()) {
                        service.refusedCount = 0
                        service.getLink().baseUrl = null
                        service.main.post(Runnable {
                            val problemText = service.getString(R.string.wifi_lost)
                            service.phoneSaidBye()
                            service.lastProblem = problemText
                            service.notifyChanged()
                        })
                        service.poke.poll(3000L, TimeUnit.MILLISECONDS)
                        failures = 0
                    } else {
                        // Walks `e` and its causes. The first message containing "unreachable"
                        // (any case) or "ENETUNREACH" decides.
                        val unreachable =
                            generateSequence<Throwable>(e) { it.cause }.any {
                                val msg = it.message.orEmpty()
                                msg.contains("unreachable", ignoreCase = true) ||
                                        msg.contains("ENETUNREACH")
                            }
                        if (unreachable) {
                            service.refusedCount = 0
                            service.getLink().baseUrl = null
                            service.main.post(ScreenServiceTask(service, 10))
                            service.poke.poll(3000L, TimeUnit.MILLISECONDS)
                            failures = 0
                        } else {
                            // The message is compared with `lastProblem` on this thread, and is
                            // posted only when it is non-blank and different.
                            if (message != null && message.isNotBlank() && !message.equals(
                                    service.lastProblem
                                )
                            ) {
                                service.main.post(Runnable {
                                    service.lastProblem = message
                                    service.notifyChanged()
                                    if (message.contains("IGNITION")) {
                                        service.pushToast(message)
                                    }
                                })
                            }
                            // For PIN errors, the time is taken here and stored later through
                            // `service.main` as `failRetrySince`. When connected, `failures` is
                            // reset, which keeps the 30-second staleness test below from firing.
                            if (message != null && message.contains(
                                    "PIN",
                                    ignoreCase = true
                                )
                            ) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                service.main.post(Runnable {
                                    service.failRetrySince = elapsedRealtime
                                    service.weakLink = false
                                    service.notifyChanged()
                                })
                                if (service.connected) {
                                    service.main.post(Runnable {
                                        service.lastProblem = message
                                        service.notifyChanged()
                                        if (message.contains("IGNITION")) {
                                            service.pushToast(message)
                                        }
                                    })
                                    failures = 0
                                }
                            }
                            // Ordinary failures mark the link weak through id 11. Refused
                            // connections instead raise `refusedCount` and clear a weak mark
                            // through id 5.
                            if (!service.weakLink && !ScreenService.refused(e)) {
                                service.main.post(ScreenServiceTask(service, 11))
                            }
                            if (ScreenService.refused(e)) {
                                service.refusedCount++
                                if (service.weakLink) {
                                    service.main.post(ScreenServiceTask(service, 5))
                                }
                            }
                            // Two refusals since the last success end the session. Otherwise,
                            // three or more failures with no good poll in the last 30 s post id 7;
                            // for example, the third failure 40 s after the last success.
                            val notResponding = service.refusedCount >= 2
                            if (notResponding || (failures >= 3 && SystemClock.elapsedRealtime() - service.lastPollOkAt > 30000L)) {
                                service.refusedCount = 0
                                service.weakLink = false
                                service.getLink().baseUrl = null
                                if (notResponding) {
                                    service.phoneEnded = true
                                    service.main.post(Runnable {
                                        service.phoneSaidBye()
                                    })
                                } else {
                                    service.main.post(ScreenServiceTask(service, 7))
                                }
                            }
                            try {
                                // Waits the same 1 s or 2 s as after a success before retrying.
                                service.poke.poll(if (service.lightMode) 2000L else 1000L, TimeUnit.MILLISECONDS)
                            } catch (interrupted: InterruptedException) {
                                return
                            }
                        }
                    }
                }
            }
        }
    }
}
