/*
 * Runs one of many service tasks picked by job. Case 0 is the state poll loop and case 1 the
 * heartbeat loop; both block while service.running is true. Case 13 polls engine state. Most other
 * cases are short steps that the loops post to service.main, so service flags and change
 * notifications are applied on that handler's thread. The poll loop talks to the phone through
 * service.link and hands each state snapshot to StateUpdate; it sorts
 * failures into session end, lost Wi-Fi, weak link or lost phone. Both loops and
 * ReportTask share service.poke: the loops wait on it with timeouts,
 * and other paths offer Unit to it.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.obtevan.myandroidauto.obd.ObdLink
import com.mycarconnect.car.sideload.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ScreenServiceJob(
    private val service: ScreenService,
    private val job: Int
) : Runnable {
    override fun run() {
        // Local failures counts consecutive failures of the running loop (missed pings in case
        // 1); it is separate from service.refusedCount, which only counts errors that
        // ScreenService.refused accepts.
        var failures: Int
        // Only case 2 uses reachable; it stays true unless the response code falls outside the
        // accepted range.
        var reachable: Boolean = true
        when (this.job) {
            0 -> {
                failures = 0
                // A normal round ends with the paced wait at the bottom, while the continue paths
                // wait 3 s on poke themselves, except the Bye path.
                while (service.running) {
                    try {
                        // A null baseUrl means no phone is known; discover is retried every 3 s
                        // until it returns non-null, and a found phone resets the failure count
                        // and phoneEnded.
                        if (service.link.baseUrl == null) {
                            if (service.link.discover() == null) {
                                service.poke.poll(3000, TimeUnit.MILLISECONDS)
                                continue
                            }
                            failures = 0
                            service.phoneEnded = false
                        }
                        // commandGen is read before /state is requested, so the value passed on
                        // belongs to the round that fetched this snapshot.
                        val gen: Int = service.commandGen.get()
                        val json: JSONObject
                        // byeHeard, set by a Bye from any request, turns this round into a session
                        // end without another network call.
                        if (service.byeHeard) {
                            json = JSONObject().put("bye", true)
                        } else {
                            json = JSONObject(service.link.request("GET", "/state", null, 8000))
                        }
                        // A bye clears the link so the next round rediscovers, zeroes both
                        // counters, marks phoneEnded and posts case 4, then waits 3 s.
                        if (json.optBoolean("bye")) {
                            // the phone ended the session
                            service.byeHeard = false
                            service.link.baseUrl = null
                            failures = 0
                            service.refusedCount = 0
                            service.phoneEnded = true
                            service.main.post(ScreenServiceJob(service, 4))
                            service.poke.poll(3000, TimeUnit.MILLISECONDS)
                            failures = 0
                            continue
                        }
                        service.phoneEnded = false
                        failures = 0
                        service.refusedCount = 0
                        // lastPollOkAt stamps the last good poll; the 30 s lost-phone test in the
                        // failure path compares against it.
                        service.lastPollOkAt = SystemClock.elapsedRealtime()
                        // A good poll clears the weak-link flag through case 8 on the main thread.
                        if (service.weakLink) {
                            service.main.post(ScreenServiceJob(service, 8))
                        }
                        // updateChecked is set before the request, so the /update check runs at
                        // most once until the flag is cleared, even if it fails; only a version
                        // above 260 is posted to ServiceActionTask.
                        if (!service.updateChecked) {
                            service.updateChecked = true
                            try {
                                val version: Int = JSONObject(service.link.request("GET", "/update", null, 5000)).optInt("version")
                                if (version > 260) {
                                    service.main.post(
                                        ServiceActionTask(
                                            service,
                                            version,
                                            1
                                        )
                                    )
                                }
                            } catch (ignored: Exception) {
                                // a failed update check is not an error
                            }
                        }
                        // A good poll clears any shown problem through case 9.
                        if (service.lastProblem != null) {
                            service.main.post(ScreenServiceJob(service, 9))
                        }
                        val nav: JSONObject? = json.optJSONObject("nav")
                        // Without a nav object routeVersion stays 0.
                        var routeVersion: Int = 0
                        if (nav != null) {
                            routeVersion = nav.optInt("routeVersion", 0)
                        }
                        // The route is fetched only when routeVersion differs from
                        // service.routeVersion, otherwise null is passed on; with
                        // service.routeVersion 4 and nav routeVersion 5 the route is requested,
                        // with 4 and 4 it is not.
                        val route = if (routeVersion != service.routeVersion) {
                            ScreenService.parseRoute(JSONObject(service.link.request("GET", "/nav/route", null, 5000)))
                        } else {
                            null
                        }
                        // The state, command value, route version and any new route go to
                        // StateUpdate on the main thread.
                        service.main.post(
                            StateUpdate(
                                service,
                                json,
                                gen,
                                routeVersion,
                                route
                            )
                        )
                        failures = 0
                    } catch (e: InterruptedException) {
                        break
                    } catch (bye: PhoneLink.Bye) {
                        service.byeHeard = true
                        continue
                    } catch (e: Exception) {
                        failures += 1
                        Log.w("ScreenService", "Poll failed (${failures}): ${e.message}")
                        // CrashGuard gets the first failure and every 30th, e.g. counts 1, 30 and
                        // 60, so a long outage does not flood it.
                        if (failures == 1 || failures % 30 == 0) {
                            CrashGuard.append(service, "WARN", "poll failed (${failures}): ${e}")
                        }
                        val message: String? = e.message
                        // Once the phone has ended the session, failures are not sorted further:
                        // the link is dropped and the loop waits 3 s before discovery.
                        if (service.phoneEnded) {
                            service.link.baseUrl = null
                            service.poke.poll(3000, TimeUnit.MILLISECONDS)
                            continue
                        }
                        // Being off Wi-Fi, or any exception in the cause chain whose message holds
                        // "unreachable" in any case or "ENETUNREACH" exactly, counts as offline.
                        var offline: Boolean = !service.onWifi()
                        if (!offline) {
                            // look through the cause chain for an unreachable network
                            var cause: Throwable? = e
                            while (cause != null) {
                                val causeMessage: String = cause.message ?: ""
                                if (causeMessage.indexOf("unreachable", ignoreCase = true) >= 0 ||
                                    causeMessage.indexOf("ENETUNREACH", ignoreCase = false) >= 0
                                ) {
                                    offline = true
                                    break
                                }
                                cause = cause.cause
                            }
                        }
                        // Offline drops the link and posts case 10, which ends the session with
                        // the wifi_lost message; both counters reset so the next outage starts
                        // from zero.
                        if (offline) {
                            service.refusedCount = 0
                            service.link.baseUrl = null
                            service.main.post(ScreenServiceJob(service, 10))
                            service.poke.poll(3000, TimeUnit.MILLISECONDS)
                            failures = 0
                            continue
                        }
                        // A non-blank message is posted with mode 1 only when it differs from
                        // lastProblem, so the same error is not posted again every round.
                        if (message != null && !message.isBlank() && message != service.lastProblem) {
                            service.main.post { service.problem(message) }
                        }
                        // A message containing "PIN" posts the failure time to
                        // PinRefusedTask and, while connected, the message again as the problem
                        // text; resetting the local count then
                        // keeps the three-failure test below from firing.
                        if (message != null && message.indexOf("PIN", ignoreCase = true) >= 0) {
                            val refusedAt: Long = SystemClock.elapsedRealtime()
                            service.main.post(
                                PinRefusedTask(
                                    service,
                                    refusedAt
                                )
                            )
                            if (service.connected) {
                                service.main.post { service.problem(message) }
                                failures = 0
                            }
                        }
                        // A failure that ScreenService.refused does not accept marks the link weak
                        // through case 11, but only when weakLink is not already set.
                        if (!service.weakLink && !ScreenService.refused(e)) {
                            service.main.post(ScreenServiceJob(service, 11))
                        }
                        // Accepted errors add to service.refusedCount and, while the link is weak,
                        // post case 5 to clear the weak flag.
                        if (ScreenService.refused(e)) {
                            service.refusedCount++
                            if (service.weakLink) {
                                service.main.post(ScreenServiceJob(service, 5))
                            }
                        }
                        // The link is dropped after two accepted errors, or after three straight
                        // failures with no good poll for over 30 s; e.g. a third failure 31000 ms
                        // after lastPollOkAt meets the second test. Two accepted errors mean the
                        // phone ended (case 6); otherwise case 7 reports the phone lost or stops
                        // the engine.
                        val refusedTwice: Boolean = service.refusedCount >= 2
                        if (refusedTwice || (failures >= 3 && SystemClock.elapsedRealtime() - service.lastPollOkAt > 30000)) {
                            service.refusedCount = 0
                            service.weakLink = false
                            service.link.baseUrl = null
                            if (refusedTwice) {
                                service.phoneEnded = true
                                service.main.post(ScreenServiceJob(service, 6))
                            } else {
                                service.main.post(ScreenServiceJob(service, 7))
                            }
                        }
                    }
                    try {
                        // The normal pace is one round per second, or one every 2 s in lightMode.
                        service.poke.poll(if (service.lightMode) 2000L else 1000L, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
                return
            }
            1 -> {
                failures = 0
                // Every 200 ms plus the ping time, a /ping with 700 ms timeouts checks the phone
                // while connected.
                while (service.running) {
                    try {
                        Thread.sleep(200)
                        val baseUrl = service.link.baseUrl
                        val state: JSONObject? = service.state
                        // heartbeatMisses from the last state defaults to 3 and is clamped to
                        // 0..10, so 25 becomes 10; 0 turns the heartbeat off.
                        val maxMisses: Int = if (state != null) state.optInt("heartbeatMisses", 3).coerceIn(0, 10) else 3
                        // While disconnected, without a link or with the heartbeat off, the miss
                        // count is reset so old misses never add up with later ones.
                        if (!service.connected || baseUrl == null || maxMisses == 0) {
                            failures = 0
                        } else {
                            try {
                                fetch(baseUrl + "/ping", "GET", null, 700, 700, service.link.pin)
                                failures = 0
                            } catch (e: InterruptedException) {
                                return
                            } catch (e: Exception) {
                                failures++
                                if (failures >= maxMisses && service.link.baseUrl == baseUrl) {
                                    Log.w("ScreenService", "Heartbeat: $maxMisses pings missed (${e.message}), phone lost")
                                    service.phoneEnded = true
                                    service.link.baseUrl = null
                                    service.main.post(ScreenServiceJob(service, 3))
                                    service.poke.offer(Unit)
                                    failures = 0
                                }
                            }
                        }
                    } catch (e: InterruptedException) {
                        return
                    }
                }
                return
            }
            2 -> {
                // A HEAD request with 4 s timeouts counts as reachable for codes 200 to 499; any
                // other code or an exception gives false, which is posted to
                // the service's online flag.
                val online: Boolean = try {
                    val connection: HttpURLConnection = URL("https://check.example/").openConnection() as HttpURLConnection
                    connection.connectTimeout = 4000
                    connection.readTimeout = 4000
                    connection.requestMethod = "HEAD"
                    val responseCode: Int = connection.responseCode
                    connection.disconnect()
                    if (200 > responseCode || responseCode >= 500) {
                        reachable = false
                    }
                    reachable
                } catch (e: Exception) {
                    false
                }
                service.main.post { service.onlineChecked(online) }
                return
            }
            3 -> {
                if (service.connected) {
                    // This only runs while connected; the message is phone_lost when Wi-Fi is
                    // still up, else wifi_lost, and lastProblem is set after phoneSaidBye and
                    // before notifyChanged.
                    val problem: String = service.getString(if (service.onWifi()) R.string.phone_lost else R.string.wifi_lost)
                    service.phoneSaidBye()
                    service.lastProblem = problem
                    service.notifyChanged()
                }
                return
            }
            4 -> {
                service.phoneSaidBye()
                return
            }
            5 -> {
                service.weakLink = false
                service.notifyChanged()
                return
            }
            6 -> {
                service.phoneSaidBye()
                return
            }
            7 -> {
                // When connected, this ends the session with phone_lost; when not connected, only
                // stopEngine runs.
                if (service.connected) {
                    val problem: String = service.getString(R.string.phone_lost)
                    service.phoneSaidBye()
                    service.lastProblem = problem
                    service.notifyChanged()
                } else {
                    service.stopEngine()
                }
                return
            }
            8 -> {
                service.weakLink = false
                service.notifyChanged()
                return
            }
            9 -> {
                service.lastProblem = null
                service.notifyChanged()
                return
            }
            10 -> {
                val wifiLost: String = service.getString(R.string.wifi_lost)
                service.phoneSaidBye()
                service.lastProblem = wifiLost
                service.notifyChanged()
                return
            }
            11 -> {
                service.weakLink = true
                service.notifyChanged()
                return
            }
            12 -> {
                // TTS is stopped only while speaking, and applyVolume runs after speaking is
                // cleared.
                if (service.speaking) {
                    service.tts?.stop()
                    service.speaking = false
                    service.applyVolume()
                }
                return
            }
            13 -> {
                // Runs while the engine runs and a link exists, about every 120 ms plus the
                // request time; an "on" of false ends the loop and posts case 14 to stop the
                // engine.
                while (service.engine?.running == true && service.link.baseUrl != null) {
                    try {
                        val engineState: JSONObject = JSONObject(service.link.request("GET", "/engine", null, 1500))
                        if (!engineState.optBoolean("on")) {
                            service.main.post(ScreenServiceJob(service, 14))
                            break
                        }
                        val obdLink: ObdLink = service.carObd.link
                        // fastRpm follows the OBD connection state on every round.
                        obdLink.fastRpm = service.carObd.connected
                        val obdRpm: Double? = obdLink.rpm
                        // prefer a fresh reading from the car, else the phone's value
                        val freshRpm: Double? = if (obdRpm == null || !service.carObd.connected || SystemClock.elapsedRealtime() - obdLink.rpmAt >= 1500) null else obdRpm
                        service.engineRpm = freshRpm ?: (if (engineState.has("rpm")) engineState.optDouble("rpm") else null)
                    } catch (e: InterruptedException) {
                        break
                    } catch (e: Exception) {
                        // try again on the next round
                    }
                    try {
                        Thread.sleep(120)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
                // fastRpm and enginePolling are cleared on every exit from the loop, interrupts
                // included.
                service.carObd.link.fastRpm = false
                service.enginePolling = false
                return
            }
            14 -> {
                service.stopEngine()
                return
            }
            15 -> {
                try {
                    val intent: Intent = Intent(service, StartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Schedules StartActivity about 1.5 s ahead through AlarmManager, then kills
                    // the process; if scheduling throws, the process keeps running.
                    service.getSystemService(AlarmManager::class.java).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, PendingIntent.getActivity(service, 7, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                } catch (e: Exception) {
                    Log.w("ScreenService", "Restart not set up: ${e.message}")
                    return
                }
                Process.killProcess(Process.myPid())
                return
            }
            16 -> {
                // The radio plays only when both obdOnly and localWanted hold.
                if (service.obdOnly && service.localWanted) {
                    service.playRadio()
                }
                return
            }
            17 -> {
                // Resets the retry and stream bookkeeping to its unset values, with appliedEpoch
                // at -1, then offers Unit to poke.
                service.retryPending = false
                service.currentStream = null
                service.appliedEpoch = -1
                service.poke.offer(Unit)
                return
            }
            18 -> {
                service.speaking = false
                service.applyVolume()
                return
            }
            else -> {
                service.speaking = false
                service.applyVolume()
                return
            }
        }
    }
}
