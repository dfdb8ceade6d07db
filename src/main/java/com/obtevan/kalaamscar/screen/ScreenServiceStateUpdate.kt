/*
 * Applies one state snapshot from the phone to the ScreenService when run, changing the service's
 * fields through with(service). The steps run in a fixed order: leave OBD-only mode, store the
 * dash settings in prefs, put the dash's own OBD readings over the phone's, then set the state,
 * the route and light mode. After that it starts or stops the engine sound, plays a new spoken
 * direction, and, only for the current command generation, sets the music volume, the leveller and
 * playback. notifyChanged closes every pass.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.DynamicsProcessing
import android.net.Uri
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.media3.common.MediaItem
import com.obtevan.myandroidauto.EngineSound
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.obd.ObdLink
import org.json.JSONObject

// applies a state snapshot from the phone to the service
class StateUpdate(
    private val service: ScreenService,
    private val json: JSONObject,
    private val gen: Int,
    private val routeVersion: Int,
    private val routePair: Pair<Int, List<LatLng>>?
) : Runnable {
    /**
     * Runs all steps on whatever thread executes this Runnable, reading and writing the service's
     * fields directly.
     */
    override fun run() {
        with(service) {
            connected = true
            // a state from the phone ends OBD-only mode and drops the local track
            if (obdOnly) {
                obdOnly = false
                // Bumping localLoad together with clearing localWanted, localTrack and localNote
                // ends any local track request that is still pending or playing.
                localWanted = false; localTrack = null; localNote = ""; localLoad++
                try {
                    // Each player call can throw, and any exception is ignored, so a player in a
                    // bad state still lets the rest of the snapshot apply.
                    player.playWhenReady = false
                    player.stop()
                    player.clearMediaItems()
                } catch (e: Exception) {}
                currentStream = null
            }
            // the phone tells us which tiles the dash shows
            json.optJSONObject("obd")?.optJSONArray("tiles")?.let { tiles ->
                if (tiles.length() > 0) ObdLink.setMonitorIds(this, List(tiles.length()) { tiles.getJSONObject(it).optString("id") })
            }
            // the mileage warning threshold, kept in the dash's own prefs
            if (json.has("minMileage"))
                // The phone's value is clamped, so 45 is stored as 30 and -5 is stored as 0.
                getSharedPreferences("obd", Context.MODE_PRIVATE).edit()
                    .putInt("minMileage", json.optInt("minMileage").coerceIn(0, 30))
                    .apply()
            // the order of the dash, only when the phone sent one
            val phoneOrder = json.optString("dashOrder").ifEmpty { null }
            phoneOrder?.let { order ->
                val prefs = getSharedPreferences("link", Context.MODE_PRIVATE)
                // The prefs are only written when the order differs, so the same order sent again
                // causes no write.
                if (prefs.getString("dashOrder", "") != order)
                    prefs.edit().putString("dashOrder", order).apply()
            }
            // the phone's clock, kept as an offset and zone for the clock pane and the local state
            json.optJSONObject("phone")?.takeIf { it.has("now") }?.let { phone ->
                getSharedPreferences("link", Context.MODE_PRIVATE).edit().putLong("clockOffset", phone.optLong("now") - System.currentTimeMillis())
                    .putString("clockTz", phone.optString("tz").ifEmpty { null }).apply()
            }
            // the whole settings page, kept so it is there with no phone connected
            json.optJSONObject("obd")?.optJSONObject("settings")?.let { settings ->
                val kept = settings.toString()
                // The settings object is compared as a whole string with the kept copy, so the
                // individual fields are only rewritten when something changed. A missing field
                // keeps the value ObdLink reports now.
                if (getSharedPreferences("obd", Context.MODE_PRIVATE).getString("kept", null) != kept)
                    getSharedPreferences("obd", Context.MODE_PRIVATE).edit()
                        .putString("kept", kept)
                        .putString("dialStyle", settings.optString("dialStyle", ObdLink.dialStyle(this)))
                        .putInt("maxSpeed", settings.optInt("maxSpeed", ObdLink.maxSpeed(this)))
                        .putInt("speedOk", settings.optInt("speedOk", ObdLink.speedOkColour(this)))
                        .putInt("speedBad", settings.optInt("speedBad", ObdLink.speedBadColour(this)))
                        .putInt("minMileage", settings.optInt("minMileage", ObdLink.minMileage(this)))
                        .putInt("colourOk", settings.optInt("colourOk", ObdLink.mileageOkColour(this)))
                        .putInt("colourBad", settings.optInt("colourBad", ObdLink.mileageBadColour(this)))
                        .putBoolean("steady", settings.optBoolean("steady", ObdLink.steadyMileage(this)))
                        .putBoolean("beep", settings.optBoolean("beep", ObdLink.beep(this)))
                        .putFloat("litres", settings.optDouble("litres", ObdLink.engineLitres(this)).toFloat())
                        .apply()
            }
            // what the dash measured itself, from its own dongle, replaces the phone's
            if (carObd.connected) {
                // This overlay goes into json before it becomes state, so readers of state see the
                // dash's own readings. Mileage is rounded, so 12.6 is stored as 13.
                json.put("obd", carObd.json())
                carObd.link.mileage?.let { json.put("mileage", Math.round(it.toDouble()).toInt()) }
            }
            // The snapshot object itself is stored, including the OBD overlay written into it
            // above.
            state = json
            if (routePair != null) {
                // With a route pair, the version is taken and an empty list clears the route to
                // null. Without a pair, a version that differs from the service's (for example 5
                // against 4) sets the service's version to -1.
                service.routeVersion = routePair.first
                route = routePair.second.ifEmpty { null }
            } else if (this@StateUpdate.routeVersion != service.routeVersion) service.routeVersion = -1
            lightMode = json.optBoolean("light")
            // the engine sound
            val engineState = json.optJSONObject("engine")
            // An engine object that is missing or has "on" false stops the engine. An rpm value
            // that is absent becomes null, not 0.
            if (engineState != null && engineState.optBoolean("on")) {
                engineRpm = if (engineState.has("rpm")) engineState.optDouble("rpm") else null
                // The EngineSound is made once and reads engineRpm through its lambda, so later
                // snapshots change its rpm without replacing it. The car index is clamped, so 7
                // with three engines picks the last one, index 2.
                val sound = engine ?: EngineSound { engineRpm }.also { engine = it }
                sound.engine = EngineSound.ENGINES[engineState.optInt("car", 0).coerceIn(0, EngineSound.ENGINES.size - 1)]
                if (!sound.running) {
                    if (!sound.running) {
                        sound.running = true
                        // The sound loop runs on its own thread, kept in sound.thread. running is set
                        // before the thread starts.
                        val thread = Thread({ sound.loop() }, "EngineSound")
                        thread.start()
                        sound.thread = thread
                    }
                    // The flag is set before the poller starts, so a later snapshot never starts a
                    // second EnginePoll thread.
                    if (!enginePolling) {
                        enginePolling = true
                        Thread({ pollEngine() }, "EnginePoll").start()
                    }
                }
            } else stopEngine()
            // phone audio only while our own engine sound is not running
            phoneAudio?.setWanted(json.optBoolean("phoneAudio") && !(engine?.running ?: false))
            // the spoken direction
            val spoken = json.optJSONObject("nav")?.optJSONObject("announce")
            // A direction is spoken once per id, and only when its text is not blank.
            val spokenId = spoken?.optString("id")
            if (spoken != null && spokenId != null && spokenId != lastSpoken && spoken.optString("text").isNotBlank()) {
                val phrase = spoken.optString("text")
                val audio = spoken.optString("audio").ifEmpty { null }
                // lastSpoken is only set when TTS is ready or a clip path exists. When neither is
                // available, a later snapshot with the same id can still be spoken.
                if (ttsReady || audio != null) {
                    lastSpoken = spokenId
                    if (!voiceOff) {
                        // speaking is raised and the volume applied before playback starts. Every
                        // path that ends or fails lowers it again and calls applyVolume.
                        speaking = true; applyVolume()
                        if (ttsReady) {
                            tts?.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, spokenId)
                        } else {
                            // a clip per direction, from the phone's own server
                            val base = link.baseUrl
                            // With no base URL the clip cannot be fetched, so the volume is
                            // restored at once.
                            if (base == null) {
                                speaking = false; applyVolume()
                            } else {
                                try {
                                    // Releasing the previous clip player means a new direction
                                    // cuts off one that is still playing.
                                    spokenPlayer?.release()
                                    spokenPlayer = MediaPlayer()
                                    spokenPlayer?.apply {
                                        setAudioStreamType(AudioManager.STREAM_MUSIC)
                                        val headers = HashMap<String, String>()
                                        link.pin.ifEmpty { null }?.let { headers["X-Pin"] = it }
                                        // The URL is the base followed by the clip path. The X-Pin
                                        // header is only sent when the pin is not empty.
                                        setDataSource(service, Uri.parse(base + audio), headers)
                                        // Preparing is asynchronous, so the clip starts in the
                                        // prepared callback and not on this thread.
                                        setOnPreparedListener { it.start() }
                                        // completion or error settles the volume
                                        val done = { speaking = false; applyVolume() }
                                        setOnCompletionListener { done() }
                                        // Returning true marks the error as handled, so
                                        // MediaPlayer does not also call the completion listener,
                                        // and done runs once.
                                        setOnErrorListener { _, _, _ -> done(); true }
                                        prepareAsync()
                                    }
                                } catch (e: Exception) {
                                    // A player that could not take the clip is let go.
                                    spokenPlayer?.release(); spokenPlayer = null
                                    speaking = false; applyVolume()
                                    log("warn", "spoken direction: $e")
                                }
                            }
                        }
                    }
                }
            }
            // an old state must not touch the player
            run update@{
                // Only a gen that equals commandGen's current value and is even reaches the
                // player. Any other gen leaves music untouched, and so does a snapshot with no
                // music object or no base URL.
                if (gen != commandGen.get() || gen % 2 != 0) return@update
                val music = json.optJSONObject("music") ?: return@update
                val base = link.baseUrl ?: return@update
                // Muted, ducked and volume are stored before applyVolume. A missing volume counts
                // as 100.
                lastMuted = music.optBoolean("muted")
                lastDucked = music.optBoolean("ducked")
                currentVolume = music.optInt("volume", 100)
                applyVolume()
                // a single loudness behind every track
                levellerWanted = music.optBoolean("even")
                // DynamicsProcessing needs API 28, and the leveller is also skipped when slow is
                // set. A session of 0 skips it as well. Any failure is logged and clears
                // levellerWanted.
                if (!slow && Build.VERSION.SDK_INT >= 28) {
                    val session = player.audioSessionId
                    if (session != 0) try {
                        // Turning the leveller off only disables it, so turning it back on in the
                        // same session reuses the object.
                        if (!levellerWanted) {
                            leveller?.let { it.setEnabled(false) }
                        } else {
                            // the processing follows the player's session, recreate if it changed
                            if (leveller == null || levellerSession != session) {
                                // The old effect is tied to an old session, so it is released
                                // before one is built for the new session.
                                leveller?.release()
                                val config = DynamicsProcessing.Config.Builder(
                                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                                    /* channels */ 2, /* preEq */ false, 0, /* mbc */ true, 2, /* postEq */ false, 0, /* limiter */ true
                                ).build()
                                leveller = DynamicsProcessing(0, session, config).apply {
                                    // neutral bands, only the limiter acts
                                    for (channel in 0 until 2) {
                                        // A band ratio of 1 with zero gains leaves the band
                                        // unchanged. The limiter, with a -1 dB threshold at 20:1,
                                        // brings a peak 3 dB over the threshold down to about 0.15
                                        // dB over it.
                                        val band = getMbcBandByChannelIndex(channel, 0)
                                        band.ratio = 1f
                                        band.threshold = 0f
                                        band.expanderRatio = 1f
                                        band.preGain = 0f
                                        band.postGain = 0f
                                        setMbcBandByChannelIndex(channel, 0, band)
                                        val limiter = getLimiterByChannelIndex(channel)
                                        limiter.ratio = 20f
                                        limiter.threshold = -1f
                                        setLimiterByChannelIndex(channel, limiter)
                                    }
                                }
                                levellerSession = session
                            }
                            leveller?.setEnabled(true)
                        }
                    } catch (e: Exception) { log("error", "even volume not available: ${e.message}"); levellerWanted = false }
                }
                val outputPhone = music.optString("output") == "phone"
                this.outputPhone = outputPhone
                // Phone output pauses both ExoPlayer and the native player. lastWantPlaying is set
                // to false, so switching back with playing true counts as a change.
                if (outputPhone) {
                    if (player.playWhenReady) player.playWhenReady = false
                    nativePlay(false)
                    lastWantPlaying = false
                } else {
                    val epoch = music.optInt("epoch")
                    val playing = music.optBoolean("playing")
                    val item = music.optJSONObject("item")
                    // When we stop the queue we must clear it, or media3 remembers it and plays it again.
                    if (item == null) {
                        // An empty item stops the native player and clears ExoPlayer's queue, but
                        // only when the queue has items. appliedEpoch and lastWantPlaying are
                        // still brought up to date.
                        stopNative()
                        if (player.currentTimeline.windowCount > 0) {
                            player.stop()
                            player.clearMediaItems()
                        }
                        currentStream = null
                        appliedEpoch = epoch; lastWantPlaying = playing
                    } else {
                        // The stream URL is the base joined to the item's stream path. It is
                        // compared with currentStream to choose one of the three cases below.
                        val stream = base + item.optString("stream")
                        val posMs = music.optLong("positionMs")
                        when {
                            // A new stream replaces the item and prepares it at the phone's
                            // position, resetting endedReported.
                            stream != currentStream -> {
                                stopNative()
                                player.setMediaItem(MediaItem.fromUri(stream), posMs)
                                player.prepare()
                                currentStream = stream; appliedEpoch = epoch; endedReported = false
                                player.playWhenReady = playing; lastWantPlaying = playing
                            }
                            // Same stream with a new epoch means a seek. For example, epoch 7
                            // against an applied epoch of 6 seeks to positionMs in whichever
                            // player holds the stream.
                            epoch != appliedEpoch -> {
                                if (stream == nativeStream) {
                                    try { nativePlayer?.seekTo(posMs.toInt()) } catch (_: Exception) {}
                                    nativePlay(playing)
                                } else {
                                    player.seekTo(player.currentMediaItemIndex, posMs)
                                    player.playWhenReady = playing
                                }
                                appliedEpoch = epoch; endedReported = false; lastWantPlaying = playing
                            }
                            // With stream and epoch unchanged, only a change in the playing flag
                            // is passed on, to the native player or to ExoPlayer.
                            playing != lastWantPlaying -> {
                                if (stream == nativeStream) nativePlay(playing) else player.playWhenReady = playing
                                lastWantPlaying = playing
                            }
                        }
                    }
                }
            }
            // Runs even when the music block returned early, so the rest of the snapshot is always
            // announced.
            notifyChanged()
        }
    }

}
