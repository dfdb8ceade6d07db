/*
 * Robolectric tests that drive the car screen from `TestCar.screen()` against a `ScreenService`
 * from `TestCar.service`, which can be linked to a `PhoneStandIn`, and check the phone's side by
 * counting its recorded `POST /cmd` requests. Each test builds the service before the screen.
 * Every service goes into `made`, and the `@After` hook destroys them all; tests that start a
 * phone stop it in `finally`. Waits on async work go through `TestCar.until`. Timed hiding of
 * panels is checked by moving the main looper's clock forward with `idle`.
 */
package com.obtevan.kalaamscar.screen

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.PhoneStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class MusicScreenTest {
    /**
     * Holds each service a test creates, so `destroy` can tear down every one even when a test
     * fails partway.
     */
    private val made = ArrayList<ScreenService>()
    private fun svc(phone: PhoneStandIn? = null) = TestCar.service(phone).also { made += it }
    @After fun destroy() = made.forEach { it.onDestroy() }
    /**
     * Counts phone requests that are `/cmd` posts naming `action` and also containing `with`; the
     * default empty `with` is found in any string, so it matches every such post, while for
     * example `with = "\"position\":5000"` narrows the count to seeks to that spot.
     */
    private fun sent(phone: PhoneStandIn, action: String, with: String = "") =
        phone.requests().count { it.startsWith("POST /cmd") && it.contains("\"action\":\"$action\"") && it.contains(with) }
    /**
     * `performClick` returns true only when a click listener ran, so this also fails if a button
     * has no handler.
     */
    private fun click(a: CarActivity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    /**
     * Advances the main looper's clock by `s` seconds, running any delayed posts due in that time,
     * such as auto-hide timers.
     */
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @Test fun musicPaneShowsAndControlsThePhonesTrack() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone); val a = TestCar.screen()
            // The predicate is built with `TestCar.seen` on the service and passed as `done`, so
            // the wait ends once the phone's track title is shown and the service reports playing.
            TestCar.until(done = TestCar.seen(s) { a.findViewById<TextView>(R.id.musicTitle).text == "Harbour Lights" && s.playingNow })
            assertEquals("The Test Signals", a.findViewById<TextView>(R.id.musicArtist).text)
            // While the track plays, the play button sends `pause`; the left rail's play/pause
            // then sends `resume`, so both buttons act on the same playing state.
            click(a, R.id.musicPlay); TestCar.until { sent(phone, "pause") == 1 }
            click(a, R.id.leftPlayPause); TestCar.until { sent(phone, "resume") == 1 }
            // `next` is sent three ways (two buttons and the media key), which is why the wait
            // below expects a count of 3; `prev` gets 2.
            click(a, R.id.musicNext); click(a, R.id.leftNext); a.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
            click(a, R.id.musicPrev); click(a, R.id.leftPrev)
            click(a, R.id.musicMute)
            val bar = a.findViewById<SeekBar>(R.id.musicSeek)
            // Setting `progress` alone sends nothing; the seek goes out only when tracking stops,
            // so the listener's release is called by hand.
            bar.progress = 5000; shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            TestCar.until { sent(phone, "next") == 3 && sent(phone, "prev") == 2 && sent(phone, "mute") == 1 && sent(phone, "seek", "\"position\":5000") == 1 }
            TestCar.until { s.lastMuted }
        } finally { phone.stop() }
    }

    @Test fun volumePanelSliderAndSteps() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone); val a = TestCar.screen()
            TestCar.until { s.state != null && s.currentVolume == 80 }
            click(a, R.id.barVolume)
            assertEquals(View.VISIBLE, a.volumePanel.visibility)
            click(a, R.id.volumeUp); TestCar.until { sent(phone, "volume", "\"value\":90") == 1 }
            val bar = a.findViewById<SeekBar>(R.id.volumeBar); val l = shadowOf(bar).onSeekBarChangeListener
            // Mid-drag the car's player follows at once: 50 on the curve 10^((1 - 50/100) * -2)
            // gives 0.1. The phone hears nothing until release.
            l.onStartTrackingTouch(bar); bar.progress = 50; l.onProgressChanged(bar, 50, true)
            assertEquals(0.1f, s.player.volume, 1e-4f)
            assertEquals(0, sent(phone, "volume", "\"value\":50"))
            l.onStopTrackingTouch(bar); TestCar.until { sent(phone, "volume", "\"value\":50") == 1 }
            // After 5 seconds with no touch, the volume panel hides itself.
            idle(5)
            assertEquals(View.GONE, a.volumePanel.visibility)
        } finally { phone.stop() }
    }

    @Test fun quickTilesPlayAndCloseThemselves() {
        val phone = TestCar.phone()
        try {
            val s = svc(phone); val a = TestCar.screen()
            TestCar.until { s.state != null }
            click(a, R.id.barTiles)
            assertEquals(View.VISIBLE, a.tilesPanel.visibility)
            // One quick tile per child; this test taps the second of three.
            assertEquals(3, a.tilesRow.childCount)
            val yt = a.findViewById<LinearLayout>(R.id.ytList)
            TestCar.until { phone.requests().any { it.startsWith("POST /ytm/quick") } && yt.childCount > 1 }
            // The check is built before the click so it watches for the phone's state to move to
            // that track.
            val nightDrive = TestCar.seen(s) { s.state?.optJSONObject("music")?.optJSONObject("item")?.optString("title") == "Night Drive" }
            a.tilesRow.getChildAt(1).performClick()
            assertEquals(View.GONE, a.tilesPanel.visibility)
            // The second tile (index 1) goes out as `resume` with `value` 1, and the phone's item
            // becomes "Night Drive".
            TestCar.until { sent(phone, "resume", "\"value\":1") == 1 && nightDrive() }
            // Reopened and left alone for 21 seconds, the tiles panel closes by itself.
            click(a, R.id.barTiles); idle(21)
            assertEquals(View.GONE, a.tilesPanel.visibility)
            // a YouTube row: the phone plays that item, and the car plays the phone's new track
            click(a, R.id.barTiles)
            TestCar.until { yt.childCount > 1 }
            val row = yt.getChildAt(yt.childCount - 2)   // the track before the current one, which playing on never reaches
            val title = ((row as ViewGroup).getChildAt(0) as TextView).text.toString()
            // Passes only when the phone's current item has the clicked row's title and the car's
            // stream URL ends with that item's stream path.
            val played = TestCar.seen(s) { s.state?.optJSONObject("music")?.optJSONObject("item")?.let {
                it.optString("title") == title && s.currentStream?.endsWith(it.optString("stream")) == true } == true }
            row.performClick()
            TestCar.until(done = played)
        } finally { phone.stop() }
    }

    @Test fun withNoPhoneTheButtonsHint() {
        val s = svc(); val a = TestCar.screen()
        // Lets startup work settle with no phone present before pressing play.
        TestCar.run(100)
        click(a, R.id.musicPlay)
        assertEquals(a.getString(R.string.nothing_playing_hint), ShadowToast.getTextOfLatestToast())
        click(a, R.id.barTiles)
        // With no phone there are no tiles to show, so a toast explains and the panel stays
        // hidden.
        TestCar.until { ShadowToast.getTextOfLatestToast() == a.getString(R.string.no_tiles) }
        assertEquals(View.GONE, a.tilesPanel.visibility)
        assertFalse(s.connected)
    }

    @Test fun voiceButtonTurnsVoiceOffAndSilences() {
        val s = svc(); val a = TestCar.screen()
        // The shadow engine does not initialise itself, so success is reported by hand before
        // anything can be spoken.
        shadowOf(s.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        s.speak("In 200 metres turn left")
        assertTrue(s.speaking)
        // Voice off sets `voiceOff`, stops the engine mid-sentence, and makes later `speak` calls
        // do nothing.
        click(a, R.id.navVoice)
        TestCar.run(100)
        assertTrue(s.voiceOff); assertFalse(s.speaking)
        assertTrue(shadowOf(s.tts).isStopped)
        s.speak("Turn right"); assertFalse(s.speaking)
    }

    @Test fun closingTheStartClockWithNoPhoneGoesOnWithTheCarAlone() {
        val s = svc(); val a = TestCar.screen()
        // A loopback `radioUrl` is stored so the car has a local radio source once it carries on
        // without the phone.
        s.getSharedPreferences("link", 0).edit().putString("radioUrl", "http://127.0.0.1:9/nowplaying").commit()
        TestCar.run(100)
        // Closing the start clock with no phone puts the service in car-only mode; the music title
        // becomes the local radio label, and play then asks for local radio.
        click(a, R.id.startClose)
        assertTrue(s.obdOnly)
        assertEquals(a.getString(R.string.local_radio), a.findViewById<TextView>(R.id.musicTitle).text)
        click(a, R.id.musicPlay)
        assertTrue(s.localWanted)
    }
}
