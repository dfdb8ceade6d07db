/*
 * Exercises the car screen's panes (clock, compass, photos and the start show) through the
 * ScreenService and CarActivity objects that TestCar creates. The service and any servers a test
 * starts are held in fields, so stop() can destroy and close them even after a failed assertion.
 * all() flattens a view tree so tests can find views by text or content description. icon() reads
 * which drawable resource a button was given. showing() counts a pane as showing a photo when one
 * of its non-transparent image views holds a bitmap. Timed behaviour is driven forward with the
 * paused main looper's idleFor.
 */
package com.obtevan.kalaamscar.screen

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.PhoneStandIn
import stubs.PhotoListStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class CarPanesTest {
    /**
     * These are fields rather than locals so that stop() can clean up after a test that fails
     * midway.
     */
    private var service: ScreenService? = null
    private var phone: PhoneStandIn? = null
    private var gallery: PhotoListStandIn? = null
    @After fun stop() { service?.onDestroy(); TestCar.ended(); phone?.stop(); gallery?.stop() }

    /**
     * Returns a view and all its descendants depth-first, each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun icon(b: ImageButton) = shadowOf(b.drawable).createdFromResId
    /** Whether a photo show's pane has a photo on screen. */
    private fun showing(pane: View) = all(pane).any { it is ImageView && it.alpha > 0f && (it.drawable as? BitmapDrawable)?.bitmap != null }

    @Test fun thePhonesClockIsKeptForTheClockPane() {
        service = TestCar.service()
        // The phone reports a clock one hour ahead of this device, in Asia/Kolkata. StateUpdate is
        // run directly on the service with that state.
        StateUpdate(service!!, JSONObject().put("phone", JSONObject().put("now", System.currentTimeMillis() + 3_600_000).put("tz", "Asia/Kolkata")), 0, 0, null).run()
        val prefs = service!!.getSharedPreferences("link", 0)
        assertEquals("Asia/Kolkata", prefs.getString("clockTz", null))
        // The stored offset is phone time minus local time, 3 600 000 ms, with 2 s allowed for the
        // time between building the JSON and storing it.
        assertEquals(3_600_000.0, prefs.getLong("clockOffset", 0).toDouble(), 2000.0)
    }

    @Test fun theSensorTurnsTheCompassOnlyWhenNoHeadingIsUnder5sOld() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // A rotation-vector sensor is added before the service and screen are made, so the compass
        // has a sensor to listen to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        service = TestCar.service()
        val car = TestCar.screen()
        assertTrue(CarActivity.compassAvailable(null))
        car.pickLayout("compass")
        assertEquals(View.VISIBLE, car.compassPane.visibility)
        val event = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).setTimestamp(1).build()
        val now = SystemClock.elapsedRealtime()
        // Each case sets the ages of the GPS course and the phone heading. The sensor moves the
        // compass only when both are at least 5000 ms old, so 4999 on either side holds it.
        for ((gps, phone, turns) in listOf(Triple(9000L, 4999L, false), Triple(9000L, 5000L, true), Triple(4999L, 9000L, false), Triple(5000L, 9000L, true))) {
            // The heading is reset to 10 each round, so any change shows that the sensor moved it.
            car.compassView.heading = 10f
            car.gpsCourseAt = now - gps; car.phoneHeadingAt = now - phone
            shadowOf(sm).sendSensorEventToListeners(event)
            // The sensor's own heading is updated in every case, whichever source drives the
            // compass.
            assertNotEquals(10f, car.sensorHeading)
            assertEquals("gps $gps phone $phone", if (turns) car.sensorHeading else 10f, car.compassView.heading)
        }
        // one GPS fix with a course holds the compass for 5 s from that fix, however often the screen renders
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        val fix = Location("gps").apply { latitude = 51.5; longitude = -0.12; speed = 51 / 3.6f; bearing = 245f; time = System.currentTimeMillis() }
        // Re-sends the same fix on each check until the service holds it as carFix.
        TestCar.until { lm.simulateLocation(fix); service!!.carFix != null }
        // The fix's bearing of 245 becomes the compass heading.
        TestCar.until { car.compassView.heading == 245f }
        shadowOf(sm).sendSensorEventToListeners(event)
        // Within 5 s of the fix, a sensor event leaves the GPS heading in place.
        assertEquals(245f, car.compassView.heading)
        // After 6 s the fix is too old, and the next sensor event takes over the compass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        shadowOf(sm).sendSensorEventToListeners(event)
        assertEquals(car.sensorHeading, car.compassView.heading)
    }

    /** Job 1: each clock button sets the clock and its pref, the labels follow, the buttons fade; the play card plays. */
    @Test fun theClockButtonsSetTheClockAndFadeAndThePlayCardPlays() {
        service = TestCar.service()
        val car = TestCar.screen()
        car.pickLayout("clock")
        val cv = car.clockView!!
        // Buttons in order: white, smooth, design, play and HUD; each is clicked once below.
        val b = intArrayOf(R.id.clockWhite, R.id.clockSmooth, R.id.clockDesign, R.id.clockPlay, R.id.clockHud).map { car.findViewById<TextView>(it) }
        assertEquals(R.drawable.ic_play, icon(car.clockPlayCard))
        // The card starts the clock, and the clock's own play button then shows the pause sign.
        car.clockPlayCard.performClick()
        assertEquals(true, cv.playing)
        assertEquals(R.drawable.ic_pause, icon(car.clockPlayCard))
        assertEquals("❚❚", b[3].text.toString())
        // One click on each button turns white, smooth and playing off, sets design to 1 and turns
        // the HUD on. The prefs must match these values.
        b.forEach { it.performClick() }
        val prefs = car.getSharedPreferences("link", 0)
        assertEquals(listOf(false, false, 1, false, true), listOf(cv.white, cv.smooth, cv.design, cv.playing, cv.hud))
        assertEquals(listOf(false, false, 1, false, true), listOf(prefs.getBoolean("clockWhite", true), prefs.getBoolean("clockSmooth", true),
            prefs.getInt("clockDesign", 0), prefs.getBoolean("clockPlaying", true), prefs.getBoolean("clockHud", false)))
        assertEquals(listOf("● Dark", "⋯ Ticks", "◷ " + com.obtevan.myandroidauto.ClockView.NAMES[1], "▶", "HUD on"), b.map { it.text.toString() })
        // HUD mode mirrors the clock horizontally, with scaleX at -1.
        assertEquals(-1f, cv.scaleX)
        // Gives the card time to follow the play state that the clock's own button changed.
        TestCar.run(100)
        assertEquals(R.drawable.ic_play, icon(car.clockPlayCard))   // the card follows the clock's own play button
        val buttons = car.findViewById<View>(R.id.clockButtons)
        assertEquals(1f, buttons.alpha)
        // 5 s after the clicks, the button row has faded to about 15% alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(0.15f, buttons.alpha, 0.01f)
        // a new screen draws the saved options
        val next = TestCar.screen(); val again = next.clockView!!
        assertEquals(listOf(false, false, 1, false, true), listOf(again.white, again.smooth, again.design, again.playing, again.hud))
        assertEquals("HUD on", next.findViewById<TextView>(R.id.clockHud).text.toString())
    }

    /** Job 3: the photos pane shows the phone's photos (fetched with the PIN), pauses from its card, and says when there are none. */
    @Test fun thePhotosPaneShowsThePhonesPhotosAndSaysWhenThereAreNone() {
        // The phone server starts with three photos, and the service is created against it.
        val phone = TestCar.phone().also { phone = it }
        phone.photos(3)
        service = TestCar.service(phone)
        val car = TestCar.screen()
        // Waits for the first state from the phone before picking the pane.
        TestCar.until(30_000) { car.service?.state != null }
        car.pickLayout("photos")
        TestCar.until(30_000) { car.photoShow.views.any { showing(it) } }
        // Photos are fetched by index with a width parameter. The request list is the failure
        // message if the check fails.
        assertTrue(phone.requests().toString(), phone.requests().any { it.startsWith("GET /photos/0?w=") })
        assertEquals(R.drawable.ic_pause, icon(car.photosPlay))
        car.photosPlay.performClick()
        assertTrue(car.photoShow.paused)
        assertEquals(R.drawable.ic_play, icon(car.photosPlay))
        // Emptying the phone's list must bring up the none message even while the show is paused.
        phone.photos(0)
        TestCar.until(30_000) { car.photoShow.message.visibility == View.VISIBLE }
        assertEquals(car.getString(R.string.photos_none), car.photoShow.message.text.toString())
    }

    /** Job 4: the menu's slides settings show 12 slots; a slot takes an image URL, is reset, a paste fills slots, ✕ closes. */
    @Test fun theStartShowEditorSetsResetsAndPastesSlots() {
        // A photo listing server on loopback under /gallery/; port 0 lets the system pick a free
        // port.
        val gallery = PhotoListStandIn(0, "127.0.0.1", "/gallery/").start().also { gallery = it }
        val img = { n: Int -> "http://127.0.0.1:${gallery.port()}/gallery/img/0/$n.jpg" }
        service = TestCar.service()
        val car = TestCar.screen()
        // The mirror switch opens the layout menu, where the slides entry is found by its content
        // description.
        car.findViewById<View>(R.id.mirrorSwitch).performClick()
        all(car.layoutMenu!!.contentView).first { it.contentDescription == car.getString(R.string.slides_title) }.performClick()
        // The editor is added as the last child of the content view's parent, so it is taken from
        // there.
        val overlay = (car.content.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
        // Each slot is the parent cell of a label reading 1 to 12. In each cell, child 0 is the
        // image and child 1 the caption.
        val cells = all(overlay).filter { it is TextView && it.text.toString() in (1..12).map(Int::toString) }.map { it.parent as ViewGroup }
        assertEquals(12, cells.size)
        val dir = File(car.filesDir, "startshow")
        fun dialog() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        fun caption(slot: Int) = (cells[slot].getChildAt(1) as TextView).text.toString()
        // Index 4 is the fifth cell. Saving a URL there stores the image as startshow/slot4.jpg
        // and clears its + caption.
        cells[4].performClick()
        all(dialog().window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText(img(1))
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestCar.until(30_000) { caption(4) == "" }
        assertTrue(File(dir, "slot4.jpg").exists())
        assertTrue(((cells[4].getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap != null)
        cells[4].performClick()
        // The neutral button resets the slot: its file is deleted and the caption goes back to +.
        dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        // Idling the main looper lets the reset finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!File(dir, "slot4.jpg").exists() && caption(4) == "+")
        all(overlay).first { it is TextView && it.text == car.getString(R.string.slides_paste_button) }.performClick()
        // Two URLs, one per line, fill slots 0 and 1 in order.
        all(dialog().window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText(img(2) + "\n" + img(3))
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestCar.until(30_000) { caption(0) == "" && caption(1) == "" }
        assertTrue(File(dir, "slot0.jpg").exists() && File(dir, "slot1.jpg").exists())
        // The ✕, described as cancel, removes the whole overlay from its parent.
        all(overlay).first { it.contentDescription == car.getString(android.R.string.cancel) }.performClick()
        assertNull(overlay.parent)
    }

    /** Job 5: the start clock shows the saved slots and the web listing's live set, checked every 15 s until it closes. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theStartClockShowsSavedSlotsAndTheLiveSetUntilItCloses() {
        val gallery = PhotoListStandIn(0, "127.0.0.1", "/gallery/").start().also { gallery = it }
        val app = RuntimeEnvironment.getApplication()
        // photosUrl points the start clock's live set at the gallery server's listing.
        app.getSharedPreferences("link", 0).edit().putString("photosUrl", "http://127.0.0.1:${gallery.port()}/gallery/").commit()
        // A red 64×48 JPEG saved as slot2 is the only saved slot, so the first picture shown must
        // be red.
        File(File(app.filesDir, "startshow").apply { mkdirs() }, "slot2.jpg").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        service = TestCar.service()
        val car = TestCar.screen()
        val startShow = car.findViewById<ViewGroup>(R.id.startShow)
        TestCar.until(30_000) { showing(startShow) }
        // the slot's own picture, decoded from its file
        val shown = all(startShow).filter { it.alpha > 0f }.mapNotNull { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap }.first()
        // JPEG shifts colours slightly, so the centre pixel is checked loosely: red above 200 and
        // green below 60.
        assertTrue(Color.red(shown.getPixel(shown.width / 2, shown.height / 2)) > 200 && Color.green(shown.getPixel(shown.width / 2, shown.height / 2)) < 60)
        assertEquals(listOf("slot2.jpg"), car.service!!.localNames)
        // The live set from the listing is drawn in its own layer.
        TestCar.until(30_000) { car.liveStartLayer?.let { showing(it) } == true }
        val listings = { gallery.requests().count { it == "GET /gallery/" } }
        val before = listings()
        // 15 s later the listing must be fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15_000))
        TestCar.until(30_000) { listings() > before }
        // Closing must hide the start clock, drop the live layer and stop the periodic checks.
        car.findViewById<View>(R.id.startClose).performClick()
        TestCar.run(1500)
        assertEquals(View.GONE, car.findViewById<View>(R.id.startClock).visibility)
        assertNull(car.liveStartLayer)
        val closed = listings()
        // 31 s would cover two more 15 s checks, yet the listing count must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(31_000))
        TestCar.run(500)
        assertEquals(closed, listings())
    }

    /** Job 2: the layout menu offers the compass only where compassAvailable says; the heading overlay reads the sensor's heading. */
    @Test fun theMenuOffersTheCompassWhereAvailableAndItsOverlayReadsTheHeading() {
        service = TestCar.service()
        // Opens the layout menu if it isn't open yet, then looks for the compass choice by its
        // description.
        fun offered(a: CarActivity): Boolean {
            if (a.layoutMenu == null) a.findViewById<View>(R.id.mirrorSwitch).performClick()
            return all(a.layoutMenu!!.contentView).any { it.contentDescription == "Only compass" }
        }
        // No rotation-vector sensor exists yet, so the first screen offers no compass.
        assertFalse(offered(TestCar.screen()))
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        // A new screen made after the sensor is added offers it.
        val car = TestCar.screen()
        assertTrue(offered(car))
        car.layoutMenu!!.dismiss()
        car.pickLayout("compass")
        // Both the GPS and phone sources are 9 s old, so the sensor drives the heading.
        car.gpsCourseAt = SystemClock.elapsedRealtime() - 9000; car.phoneHeadingAt = car.gpsCourseAt
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
            .setValues(floatArrayOf(0.766f, 0f, 0f, 0.6428f)).setTimestamp(1).build())   // upright, facing north, climbing 10°
        TestCar.run(1500)
        // The overlay prints the rounded sensor heading as three digits and a degree sign, modulo
        // 360. For example, 359.6 rounds to 360 and shows as 000°.
        val want = String.format(java.util.Locale.US, "%03d°", Math.round(car.sensorHeading) % 360)
        assertTrue(want, all(car.mirrorPane).any { it is TextView && it.text.toString() == want && it.visibility == View.VISIBLE })
        // The slope from the 10° climb must be within half a degree.
        assertEquals(10f, car.compassView.slope!!, 0.5f)
        // The slope text starts with an up-right arrow and 10°.
        assertTrue(all(car.mirrorPane).any { it is TextView && it.text.startsWith("↗ 10°") && it.visibility == View.VISIBLE })
    }
}
