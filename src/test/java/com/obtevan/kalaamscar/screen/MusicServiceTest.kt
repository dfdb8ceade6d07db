/*
 * Tests `ScreenService` playback directly, mostly without the screen. They cover the phone's track
 * stream, the fallback from the media3 player to the platform `MediaPlayer`, the volume curve,
 * gating of `StateUpdate` by command generation, and the media session, leveller, speech ducking,
 * phone audio threads, engine sound and local radio. Phone state is fed either by a `PhoneStandIn`
 * or by running `StateUpdate` by hand with JSON. As in the screen tests, every service lands in
 * `made` and is destroyed after each test.
 */
package com.obtevan.kalaamscar.screen

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.media3.common.PlaybackException
import com.mycarconnect.car.sideload.R
import com.obtevan.myandroidauto.EngineSound
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.PhoneStandIn
import stubs.RadioStandIn

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val made = ArrayList<ScreenService>()
    private fun svc(phone: PhoneStandIn? = null) = TestCar.service(phone).also { made += it }
    @After fun destroy() = made.forEach { it.onDestroy() }
    /**
     * Counts `/cmd` posts from the car that name `action`.
     */
    private fun sent(phone: PhoneStandIn, action: String) = phone.requests().count { it.startsWith("POST /cmd") && it.contains("\"action\":\"$action\"") }
    /**
     * Wraps a music object the way the phone's state carries it, under a `music` key.
     */
    private fun music(json: String) = JSONObject().put("music", JSONObject(json))

    @Test fun phoneTrackPlaysEndsAndStopsOnBye() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone)
            // Both checks are built before waiting so each one watches for its own track URL.
            val first = TestCar.seen(s) { s.currentStream?.endsWith("/music/0.wav") == true }
            val next = TestCar.seen(s) { s.currentStream?.endsWith("/music/1.wav") == true && s.player.isPlaying }
            TestCar.until(done = first)
            // the listener reports the end; the phone moves on and the car plays the next track
            TestCar.until(20_000, next)
            // The car tells the phone the track ended; that report is what moves the phone on.
            assertTrue(phone.requests().any { it.startsWith("POST /report") && it.contains("\"ended\":true") })
            // When the phone ends the session, the stream is cleared, the player is emptied and
            // the link drops.
            phone.endSession()
            TestCar.until { s.currentStream == null }
            assertEquals(0, s.player.mediaItemCount)
            assertFalse(s.connected)
            assertFalse(s.playingNow)   // the play buttons show play
        } finally { phone.stop() }
    }

    @Test fun unplayableStreamFallsBackToTheNativePlayer() {
        val s = svc()
        val stream = "http://127.0.0.1:9/music/0.wav"
        // Registers a 30,000 ms clip with no preparation delay for this URL, so the shadow
        // `MediaPlayer` can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(30_000, 0))
        // The fallback reads the current stream and whether play is wanted, so both are set before
        // the error is raised.
        s.currentStream = stream; s.lastWantPlaying = true
        val listener = ScreenServicePlayerListener(s)
        // A decoding failure from the media3 player hands the stream to the native player.
        listener.onPlayerError(PlaybackException("no", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        TestCar.run(100)
        assertTrue(s.nativeReady && s.nativePlayer!!.isPlaying)
        // the native player fails as well
        shadowOf(s.nativePlayer).invokeErrorListener(1, 0)
        assertNull(s.nativePlayer)
        assertEquals(s.getString(R.string.audio_unplayable), s.lastProblem)
        // A further media3 error with no native player left schedules a retry instead of another
        // native attempt.
        listener.onPlayerError(PlaybackException("no", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        assertTrue(s.retryPending && s.nativePlayer == null)
    }

    @Test fun volumeCurveAndClamping() {
        val s = svc()
        // 150 clamps to 100, and at 100 the curve 10^((1 - v/100) * -2) gives 1.
        s.setVolume(150, false); assertEquals(100, s.currentVolume); assertEquals(1f, s.player.volume, 1e-4f)
        s.setVolume(50, false); assertEquals(0.1f, s.player.volume, 1e-4f)
        // 1 gives 10^(0.99 * -2) = 10^-1.98 ≈ 0.0105.
        s.setVolume(1, false); assertEquals(0.0105f, s.player.volume, 1e-4f)
        // -5 clamps to 0, and 0 is exactly silent; the curve alone would give 10^-2 = 0.01.
        s.setVolume(-5, false); assertEquals(0, s.currentVolume); assertEquals(0f, s.player.volume)
        // Ducking at full volume scales the player to 0.3.
        s.setVolume(100, false); s.lastDucked = true; s.applyVolume(); assertEquals(0.3f, s.player.volume, 1e-4f)
        s.music("mute"); assertEquals(0f, s.player.volume)
    }

    @Test fun onlyTheCurrentEvenGenerationTouchesTheMusic() {
        val s = svc()
        val json = music("""{"volume":30,"playing":false,"item":{"stream":"/music/0.wav"}}""")
        // the base and generation are set just before each update: the service's own refused poll may reset them
        fun update(gen: Int) { s.link.baseUrl = "http://127.0.0.1:9"; s.commandGen.set(4); StateUpdate(s, json, gen, -1, null).run() }
        // Generations 3 and 2 are not the current 4, so the volume keeps its starting 100 and no
        // stream is set.
        update(3); update(2)
        assertEquals(100, s.currentVolume); assertNull(s.currentStream)
        // With the current generation, the volume 30 applies, and the stream path is joined to the
        // base URL.
        update(4)
        assertEquals(30, s.currentVolume); assertEquals("http://127.0.0.1:9/music/0.wav", s.currentStream)
    }

    @Test fun mediaSessionPlayAndPauseGoThroughMusic() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone)
            TestCar.until { s.lastWantPlaying == true }
            // Pausing through the session flips `playingNow` at once; the `pause` command reaches
            // the phone afterwards.
            s.mediaSession!!.player.pause()
            assertFalse(s.playingNow)
            TestCar.until { sent(phone, "pause") == 1 }
            s.mediaSession!!.player.play()
            TestCar.until { sent(phone, "resume") == 1 }
            assertTrue(s.playingNow)
        } finally { phone.stop() }
    }

    @Test fun evenVolumePutsTheLimiterOnThePlayersSession() {
        val s = svc()
        s.link.baseUrl = "http://127.0.0.1:9"
        // `even: true` turns the leveller on, bound to the player's own audio session id.
        StateUpdate(s, music("""{"even":true}"""), 0, -1, null).run()
        assertTrue(s.levellerWanted)
        assertEquals(s.player.audioSessionId, s.levellerSession)
        assertTrue(s.leveller!!.enabled)
        // Turns the leveller request back off so the test leaves nothing on when the service is
        // destroyed.
        StateUpdate(s, music("""{"even":false}"""), 0, -1, null).run()
    }

    @Test fun announcementsAreSpokenWithTheMusicLowered() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone)
            val tts = shadowOf(s.tts)
            // The shadow engine needs its init callback before it will speak.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            TestCar.until { s.connected }
            // Starting a route makes the service announce it.
            s.send("/nav/start")
            TestCar.until { tts.lastSpokenText?.startsWith("Route started") == true }
            // An external speak request arrives as a service intent carrying the text extra.
            s.onStartCommand(Intent(ScreenService.ACTION_SPEAK).putExtra(ScreenService.EXTRA_TEXT, "Rerouting"), 0, 1)
            assertEquals("Rerouting", tts.lastSpokenText)
            // The full player level from the curve at the current volume, for comparison with the
            // ducked level.
            val full = Math.pow(10.0, (1 - s.currentVolume / 100.0) * -2.0).toFloat()
            // While speech plays, the music sits at a fifth of its full level.
            assertEquals(0.2f * full, s.player.volume, 1e-4f)
            // Stopping speech restores the full level.
            s.killSpeech()
            assertEquals(full, s.player.volume, 1e-4f)
        } finally { phone.stop() }
    }

    /**
     * True if a live thread with exactly this name exists in the JVM.
     */
    private fun alive(name: String) = Thread.getAllStackTraces().keys.any { it.name == name && it.isAlive }

    @Test fun phoneAudioStartsAndStops() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone)
            phone.phoneAudio(true)
            // Streaming phone audio fetches `GET /phoneaudio` and runs an output thread named
            // `phone-audio-out`.
            TestCar.until { phone.requests().contains("GET /phoneaudio") && alive("phone-audio-out") }
            // switched off and straight on again, five times: one stream plays, not old ones beside the new
            repeat(5) { s.phoneAudio!!.setWanted(false); s.phoneAudio!!.setWanted(true) }
            // Gives any stale streams time to wind down before counting threads.
            TestCar.run(1500)
            assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "phone-audio-out" && it.isAlive })
            phone.phoneAudio(false)
            // Once the phone turns its audio off, both the reader and the output threads end.
            TestCar.until { !alive("phone-audio") && !alive("phone-audio-out") }
        } finally { phone.stop() }
    }

    @Test fun engineSoundFollowsThePhone() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone)
            phone.engine(true, 1)
            // The phone's engine setting (on, engine 1) starts the engine sound and its polling of
            // `GET /engine`.
            TestCar.until { s.engine?.running == true && phone.requests().contains("GET /engine") }
            // Identity check: the service plays the `EngineSound.ENGINES` entry at the index the
            // phone chose.
            assertTrue(EngineSound.ENGINES[1] === s.engine!!.engine)
            assertTrue(s.engineRpm!! >= 800.0)
            phone.engine(false, 0)
            // Switched off, the sound stops and the service stops polling the phone.
            TestCar.until { s.engine?.running == false && !s.enginePolling }
        } finally { phone.stop() }
    }

    @Test fun localRadioPlaysWhatIsOnAirAndAPhoneStateEndsIt() {
        val radio = RadioStandIn(0, "127.0.0.1").start()
        try {
            val s = svc()
            val prefs = s.getSharedPreferences("link", 0)
            prefs.edit().putString("radioUrl", "http://127.0.0.1:${radio.port()}/nowplaying").commit()
            // In car-only mode, `resume` plays local radio instead of asking the phone.
            s.obdOnly = true
            s.music("resume")
            TestCar.until { s.localTrack != null }
            // The player's current item is the file URL of the track the radio lists as on air.
            assertEquals(s.localTrack!!.fileUrl, s.player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertTrue(s.player.playWhenReady)
            // A path the radio does not serve makes the next `resume` give up on local radio,
            // leaving the off note.
            prefs.edit().putString("radioUrl", "http://127.0.0.1:${radio.port()}/gone").commit()
            s.music("resume")
            TestCar.until { !s.localWanted }
            assertEquals(s.getString(R.string.local_radio_off), s.localNote)
            // Any phone state, even an empty one, ends car-only mode.
            StateUpdate(s, JSONObject(), 0, -1, null).run()
            assertFalse(s.obdOnly)
        } finally { radio.stop() }
    }
}
