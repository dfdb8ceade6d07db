/*
 * Applies one state message from the phone to the shared ScreenService fields and preferences as a
 * Runnable, in a fixed order: leave OBD-only mode, store OBD tiles and settings, merge live OBD
 * data into the message, keep the state and route, then drive the engine sound, phone audio, the
 * spoken direction and music playback, and finally call notifyChanged. The blocks read and write
 * fields that other tasks also use, such as engine, speaking, spokenPlayer, currentStream and
 * appliedEpoch. Music is skipped unless [gen] still equals service.commandGen and is even.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.speech.tts.TextToSpeech

import androidx.media3.common.MediaItem

import com.obtevan.myandroidauto.EngineSound
import com.obtevan.myandroidauto.obd.ObdLink

import org.json.JSONObject

/** Apply the phone's latest state to the screen. */
class ApplyStateTask(
    private val service: ScreenService,
    private val json: JSONObject,
    private val gen: Int,
    private val version: Int,
    private val pair: Pair<*, *>?,
) : Runnable {
    override fun run() {
        service.connected = true
        // Leave OBD-only mode and drop any local playback.
        if (service.obdOnly) {
            service.obdOnly = false
            service.localWanted = false
            service.localTrack = null
            service.localNote = ""
            service.localLoad++
            try {
                // Player failures here are swallowed so the rest of the state is still applied.
                service.player.playWhenReady = false
                service.player.stop()
                service.player.clearMediaItems()
            } catch (_: Exception) {}
            service.currentStream = null
        }
        // The OBD tiles to monitor.
        json.optJSONObject("obd")?.optJSONArray("tiles")?.let { ids ->
            if (ids.length() > 0) {
                // Takes each tile's "id" string in array order; a tile without one gives "". An
                // empty array keeps the ids already set.
                ObdLink.setMonitorIds(service, (0 until ids.length()).map { i -> ids.getJSONObject(i).optString("id") })
            }
        }
        // Clamped to 0..30, so 45 is stored as 30 and -2 as 0. The settings block below runs
        // later, so when it writes, its minMileage replaces this one.
        if (json.has("minMileage")) {
            service.getSharedPreferences("obd", Context.MODE_PRIVATE).edit()
                .putInt("minMileage", json.optInt("minMileage").coerceIn(0, 30))
                .apply()
        }
        // An empty or missing dashOrder is ignored, and the value is written only when it changes.
        json.optString("dashOrder").ifEmpty { null }?.let { order ->
            val prefs = service.getSharedPreferences("link", Context.MODE_PRIVATE)
            if (prefs.getString("dashOrder", "") != order) {
                prefs.edit().putString("dashOrder", order).apply()
            }
        }
        // Store the phone's OBD settings whenever they differ from the kept copy.
        json.optJSONObject("obd")?.optJSONObject("settings")?.let { kept ->
            val text = kept.toString()
            // Compares the whole settings text, so any changed key rewrites every value. A key the
            // phone leaves out is written with the current ObdLink value, so it keeps its old
            // setting.
            if (service.getSharedPreferences("obd", Context.MODE_PRIVATE).getString("kept", null) != text) {
                service.getSharedPreferences("obd", Context.MODE_PRIVATE).edit()
                    .putString("kept", text)
                    .putString("dialStyle", kept.optString("dialStyle", ObdLink.dialStyle(service)))
                    .putInt("maxSpeed", kept.optInt("maxSpeed", ObdLink.maxSpeed(service)))
                    .putInt("speedOk", kept.optInt("speedOk", ObdLink.speedOkColour(service)))
                    .putInt("speedBad", kept.optInt("speedBad", ObdLink.speedBadColour(service)))
                    .putInt("minMileage", kept.optInt("minMileage", ObdLink.minMileage(service)))
                    .putInt("colourOk", kept.optInt("colourOk", ObdLink.mileageOkColour(service)))
                    .putInt("colourBad", kept.optInt("colourBad", ObdLink.mileageBadColour(service)))
                    .putBoolean("steady", kept.optBoolean("steady", ObdLink.steadyMileage(service)))
                    .putBoolean("beep", kept.optBoolean("beep", ObdLink.beep(service)))
                    .putFloat("litres", kept.optDouble("litres", ObdLink.engineLitres(service)).toFloat())
                    .apply()
            }
        }
        // Add live OBD data to the state while the OBD link is connected.
        if (service.carObd.link.status.startsWith("connected")) {
            // This replaces the phone's "obd" object, so the tiles and settings must be read above
            // before it runs.
            json.put("obd", service.carObd.json())
            // Mileage is rounded to the nearest whole number, so 12.6 becomes 13.
            service.carObd.link.mileage?.let { m -> json.put("mileage", Math.round(m.toDouble()).toInt()) }
        }
        service.state = json
        if (pair != null) {
            // The first item of the pair is the route version and the second is its points; an
            // empty list is stored as no route.
            service.routeVersion = (pair.first as Number).toInt()
            @Suppress("UNCHECKED_CAST")
            val points = pair.second as List<Nothing>
            service.route = points.ifEmpty { null }
        } else if (version != service.routeVersion) {
            // With no new route and a version that differs from the one held, the held version is
            // set to -1.
            service.routeVersion = -1
        }
        service.lightMode = json.optBoolean("light")
        // Engine sound while the phone reports the engine on.
        val engine = json.optJSONObject("engine")
        if (engine != null && engine.optBoolean("on")) {
            // rpm is null when the phone sends none.
            service.engineRpm = if (engine.has("rpm")) engine.optDouble("rpm") else null
            // Created on the first engine-on state and reused after that.
            val e = service.engine ?: EngineSound(WebHandler(service, 3)).also { service.engine = it }
            // The car index is clamped, so with four engines car 9 picks index 3 and -1 picks 0.
            e.engine = EngineSound.ENGINES[engine.optInt("car", 0).coerceIn(0, EngineSound.ENGINES.lastIndex)]
            if (!e.running) {
                e.start()
                // The poll thread is started at most once while enginePolling stays true.
                if (!service.enginePolling) {
                    service.enginePolling = true
                    Thread(EnginePollTask(service, 13), "EnginePoll").start()
                }
            }
        } else {
            // An engine that is off or missing stops the sound.
            service.stopEngine()
        }
        // Phone audio only while no engine sound is running.
        service.phoneAudio.setWanted(json.optBoolean("phoneAudio") && service.engine?.running != true)
        // A spoken direction: by local text-to-speech when ready, else by the phone's audio.
        run announce@{
            val announce = json.optJSONObject("nav")?.optJSONObject("announce")
            // optString gives "" for a missing id, so only a missing announce object ends the
            // block here.
            val id = announce?.optString("id") ?: return@announce
            val text = announce.optString("text")
            // The same id is never said twice.
            if (id == service.lastSpoken || text.isBlank()) return@announce
            val audio = announce.optString("audio").ifEmpty { null }
            // With neither TTS nor an audio path, lastSpoken stays unset, so a later state can
            // still say this id.
            if (!service.ttsReady && audio == null) return@announce
            // This is set before the voiceOff check, so a direction skipped while the voice is off
            // is not said later.
            service.lastSpoken = id
            // With the voice off the direction counts as spoken but is not said.
            if (service.voiceOff) return@announce
            service.speaking = true
            service.applyVolume()
            if (service.ttsReady) {
                // QUEUE_FLUSH drops any utterance still playing; the announce id is passed as the
                // utterance id.
                service.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
                return@announce
            }
            val base = service.link.baseUrl
            // Without a base URL nothing can play, so speaking and the volume are restored.
            if (base == null) {
                service.speaking = false
                service.applyVolume()
                return@announce
            }
            try {
                // The previous clip's player is released before a new one is built.
                service.spokenPlayer?.release()
                val player = MediaPlayer()
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                val headers = HashMap<String, String>()
                // The X-Pin header is sent only when the pin is not empty.
                service.link.pin.ifEmpty { null }?.let { headers["X-Pin"] = it }
                // The clip URL is the base URL followed by the audio path.
                player.setDataSource(service, Uri.parse(base + audio), headers)
                player.setOnPreparedListener(PreparedTask())
                // One handler for both the end of the clip and an error.
                val onDone = WebHandler(service, 7, false)
                player.setOnCompletionListener(CompletionTask(onDone))
                player.setOnErrorListener(ErrorTask(onDone))
                // Preparation finishes later; the player is kept on the service so the next
                // direction can release it.
                player.prepareAsync()
                service.spokenPlayer = player
            } catch (e: Exception) {
                service.speaking = false
                service.applyVolume()
                // On a failure, speaking and the volume are undone just as when no base URL is
                // set.
                service.log("warn", "spoken direction: $e")
            }
        }
        run music@{
            // Music is applied only for the current command generation, and only an even one.
            if (gen != service.commandGen.get()) return@music
            if (gen % 2 != 0) return@music

            val music = json.optJSONObject("music") ?: return@music
            val base = service.link.baseUrl ?: return@music

            service.lastMuted = music.optBoolean("muted")
            service.lastDucked = music.optBoolean("ducked")
            // Volume defaults to 100 when the phone sends none.
            service.currentVolume = music.optInt("volume", 100)
            service.applyVolume()

            // Even-volume levelling through DynamicsProcessing (API 28 and up).
            service.levellerWanted = music.optBoolean("even")
            if (!slow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val session = service.player.audioSessionId
                // An audio session of 0 skips the leveller.
                if (session != 0) {
                    try {
                        if (!service.levellerWanted) {
                            service.leveller?.let { CarActivityApiModelOutline.disable(it) }
                        } else {
                            var fx = service.leveller
                            // The effect is built for one audio session, so it is released and
                            // rebuilt when the player's session changes.
                            if (fx == null || service.levellerSession != session) {
                                fx?.release()
                                CarActivityApiModelOutline.beginConfig()
                                val config = CarActivityApiModelOutline.newConfigBuilder().build()
                                CarActivityApiModelOutline.endConfig()
                                fx = CarActivityApiModelOutline.createEffect(session, config)
                                // Bands and limiters are set on channel indices 0 and 1.
                                for (ch in 0 until 2) {
                                    val band = CarActivityApiModelOutline.bandAt(fx, ch)
                                    CarActivityApiModelOutline.configureBand(band)
                                    CarActivityApiModelOutline.configureBandA(band)
                                    CarActivityApiModelOutline.configureBandB(band)
                                    CarActivityApiModelOutline.configureBandC(band)
                                    CarActivityApiModelOutline.configureBandD(band)
                                    CarActivityApiModelOutline.setBand(fx, ch, band)
                                    val gate = fx.getLimiterByChannelIndex(ch)
                                    CarActivityApiModelOutline.configureLimiter(gate)
                                    CarActivityApiModelOutline.configureLimiterB(gate)
                                    fx.setLimiterByChannelIndex(ch, gate)
                                }
                                service.leveller = fx
                                service.levellerSession = session
                            }
                            service.leveller?.let { CarActivityApiModelOutline.enable(it) }
                        }
                    } catch (e: Exception) {
                        service.log("error", "even volume not available: ${e.message}")
                        // After a failure levellerWanted becomes false.
                        service.levellerWanted = false
                    }
                }
            }

            // Output on the phone: stop playing here.
            service.outputPhone = music.optString("output") == "phone"
            if (service.outputPhone) {
                if (service.player.playWhenReady) service.player.playWhenReady = false
                // lastWantPlaying is set to false, so when output returns on the same stream and
                // epoch with playing true, the last branch below resumes play.
                service.lastWantPlaying = false
                return@music
            }

            val epoch = music.optInt("epoch")
            val wantPlaying = music.optBoolean("playing")
            val item = music.optJSONObject("item")

            // No item: clear the player.
            if (item == null) {
                // The player is cleared only if it holds an item; the epoch and play wish are
                // still recorded.
                if (service.player.currentTimeline.windowCount > 0) {
                    service.player.stop()
                    service.player.clearMediaItems()
                }
                service.currentStream = null
                service.appliedEpoch = epoch
                service.lastWantPlaying = wantPlaying
                return@music
            }

            // The stream URL is the base URL followed by the item's stream path.
            val stream = base + item.optString("stream")
            val positionMs = music.optLong("positionMs")

            // For example, a new stream loads at positionMs; the same stream with epoch 4 after 3
            // seeks; the same epoch with only playing changed just starts or pauses.
            if (stream != service.currentStream) {
                service.player.setMediaItem(MediaItem.fromUri(stream), positionMs)
                service.player.prepare()
                service.currentStream = stream
                service.appliedEpoch = epoch
                service.endedReported = false
                service.player.playWhenReady = wantPlaying
                service.lastWantPlaying = wantPlaying
            } else if (epoch != service.appliedEpoch) {
                // A new epoch on the same stream is a seek.
                service.player.seekTo(positionMs)
                service.appliedEpoch = epoch
                service.endedReported = false
                service.player.playWhenReady = wantPlaying
                service.lastWantPlaying = wantPlaying
            } else if (wantPlaying != service.lastWantPlaying) {
                service.player.playWhenReady = wantPlaying
                service.lastWantPlaying = wantPlaying
            }
        }
        // The labelled returns leave only their own block, so this runs on every state.
        service.notifyChanged()
    }
}
