package com.obtevan.kalaamscar.screen

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.DialogInterface
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.obd.ObdLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import stubs.Elm327
import stubs.PhoneStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class ObdScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mac = "00:1D:A5:68:98:8B"
    /**
     * Nullable so that `stop` works whichever way a test started.
     */
    private var phone: PhoneStandIn? = null
    private var service: ScreenService? = null

    @After fun stop() { service?.onDestroy(); phone?.stop() }

    /** The car's adapter as the start run joins it: bonded, its RFCOMM streams wired to the ELM327 stand-in. */
    private fun car() = Elm327().also {
        // The bonded list and socket are used only with the Bluetooth connect permission, so it is
        // granted first.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = ShadowBluetoothDevice.newInstance(mac).also { d -> shadowOf(d).setName("OBDII") }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        it.start(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
    }

    /**
     * Starts the phone first when asked, so the service is built already linked to it.
     */
    private fun start(withPhone: Boolean = false): CarActivity {
        if (withPhone) phone = TestCar.phone()
        service = TestCar.service(phone)
        return TestCar.screen()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The most recently shown alert dialog, whatever opened it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test fun theAdapterButtonPicksABondedAdapterAndLinks() {
        car()
        val screen = start()
        screen.findViewById<View>(R.id.obdAdapter).performClick()
        val pick = dialog()
        // The one bonded device appears as a single picker entry labelled with its name.
        assertEquals(listOf(app.getString(R.string.obd_pick_bt, "OBDII")), shadowOf(pick).items.map { it.toString() })
        shadowOf(pick).clickOnItem(0)
        assertEquals(app.getString(R.string.obd_pick_trying, "OBDII"), ShadowToast.getTextOfLatestToast())
        // Choosing it stores the target as `bt:` plus the device address.
        assertEquals("bt:$mac", ObdLink.target(app))
        TestCar.until { service!!.carObd.connected }
        // the start screen's OBD dot opens the picker again
        screen.findViewById<View>(R.id.startObdDot).performClick()
        // A new dialog object shows the picker was built again, not the old one left showing.
        assertNotEquals(pick, dialog())
    }

    @Test fun withNoAdapterThePickerSaysSoAndAsksForBluetooth() {
        val screen = start()
        screen.findViewById<View>(R.id.startObdDot).performClick()
        // With no bonded adapter, the picker asks for Bluetooth permission and shows a message
        // instead of a list.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        assertEquals(app.getString(R.string.obd_pick_none), shadowOf(dialog()).message)
    }

    @Test fun aStoredAdapterLinksAtStartAndThePaneShowsItsReadings() {
        car()
        ObdLink.setTarget(app, "bt:$mac", "OBDII")
        // Three monitored ids are stored before start, so the pane should build three tiles.
        app.getSharedPreferences("obd", 0).edit().putString("monitor", "0D,SPDA,0C").commit()
        val screen = start()
        val s = service!!
        // Waits for the speed id to have a reading, not just for the link, so the tiles have
        // values to show.
        TestCar.until(30_000) { s.carObd.connected && s.carObd.link.readings.containsKey("0D") }
        // held still: a live link rebuilds the tiles on every render, which the test host cannot keep up with
        s.carObd.link.stop()
        // Selecting the OBD layout and rendering once builds the grid from the frozen readings.
        screen.pickLayout("obd"); screen.render()
        assertEquals(3, screen.obdGrid.childCount)
        // Each tile is a row whose second child holds the value text.
        val speed = (screen.obdGrid.getChildAt(0) as LinearLayout).getChildAt(1) as TextView
        // 0 km/h at the start of the drive cycle: under the limit, in its colour
        assertEquals(ObdLink.speedOkColour(app), speed.currentTextColor)
        // The second id, `SPDA`, renders as an analog dial rather than a text tile.
        assertTrue(screen.obdGrid.getChildAt(1) is AnalogDial)
        assertEquals(View.VISIBLE, screen.obdDot.visibility)
    }

    @Test fun thePaneButtonsHudAndFadeAndTheDotBlinksUnlinked() {
        ObdLink.setTarget(app, "usb:0403:6001", "cable")   // not plugged in: the link keeps retrying
        val screen = start()
        screen.pickLayout("obd")
        // A retrying link makes the dot blink, seen below as its alpha changing over 500 ms.
        TestCar.until { screen.obdDotBlinks }
        val a = screen.obdDot.alpha; idle(500)
        assertNotEquals(a, screen.obdDot.alpha)
        screen.findViewById<View>(R.id.obdHud).performClick()
        // HUD mode mirrors the grid horizontally and saves the setting.
        assertEquals(-1f, screen.obdGrid.scaleX)
        assertTrue(app.getSharedPreferences("link", 0).getBoolean("obdHud", false))
        val buttons = screen.findViewById<View>(R.id.obdButtons)
        // A tap shows the pane's buttons fully; after 6 seconds untouched they fade to 0.2.
        screen.obdPane.performClick()
        assertEquals(1f, buttons.alpha)
        idle(6000)
        assertEquals(0.2f, buttons.alpha, 0.01f)
    }

    @Test fun aBrokenLimitRedsTheDashAndTheBannerSendsOrSnoozes() {
        car()
        ObdLink.setTarget(app, "bt:$mac", "OBDII")
        val screen = start(withPhone = true)
        val s = service!!
        val obdPrefs = app.getSharedPreferences("obd", 0)
        // Waits for the `kept` preference as well as the link before turning on the beep.
        TestCar.until { s.carObd.connected && obdPrefs.contains("kept") }
        obdPrefs.edit().putBoolean("beep", true).commit()
        // pulling away (8 s into the drive cycle) the mileage falls under the phone's 12 km/L
        TestCar.until(20_000) { screen.alertBox.visibility == View.VISIBLE }
        assertTrue(screen.alertText.text.startsWith("⚠ Mileage"))
        screen.pickLayout("dash")
        // On the dash layout, the value returned for the OBD pane while the limit is broken is
        // this red.
        assertEquals(0xFFFF5252.toInt(), CarActivityLazyViews(screen, 14, false)(screen.obdPane))
        // The banner's action sends an `alert` command to the phone and hides the banner on the
        // next render.
        screen.alertAction.performClick()
        TestCar.until { phone!!.requests().any { it.startsWith("POST /cmd") && it.contains("\"action\":\"alert\"") } }
        screen.render()
        assertEquals(View.GONE, screen.alertBox.visibility)
        // back after its snooze; the ✕ snoozes it for 10 minutes
        screen.alertHidden.clear(); screen.render()
        assertEquals(View.VISIBLE, screen.alertBox.visibility)
        screen.alertBox.getChildAt(2).performClick()
        screen.render()
        assertEquals(View.GONE, screen.alertBox.visibility)
        // The ✕ snoozes it until more than 590,000 ms from now, just under the 10 minutes.
        assertTrue(screen.alertHidden.values.single() > android.os.SystemClock.elapsedRealtime() + 590_000)
    }

    @Test fun thePhonesTilesAndSettingsDriveTheDashCarousel() {
        val screen = start(withPhone = true)
        val s = service!!
        TestCar.until { s.connected }
        // the phone's settings are kept, its tiles become the monitored ids
        assertEquals(120, ObdLink.maxSpeed(app))
        assertEquals(listOf("0D", "SPDA", "0C", "05", "2F", "ATRV", "KMPL"), ObdLink.monitorIds(app))
        screen.pickLayout("dash")
        idle(4000)
        // After the first 4 seconds on the dash, the rotate control is showing.
        assertEquals(View.VISIBLE, screen.obdRotatePlay.visibility)
        val at = screen.dashObdIndex
        idle(4000)
        // The carousel moves one step every further 4 seconds, showing two readings at a time.
        assertEquals(at + 1, screen.dashObdIndex)
        assertEquals(2, screen.obdGrid.childCount)
        // Pressing the control stops rotation, so 8 more seconds leave the index where it was.
        screen.obdRotatePlay.performClick()
        idle(8000)
        assertEquals(at + 1, screen.dashObdIndex)
    }

    @Test fun theReadingsPickerKeepsEightAndOkShowsThemWithTheChosenDialStyle() {
        val screen = start()
        screen.pickLayout("obd")
        screen.findViewById<View>(R.id.obdReadings).performClick()
        val pick = dialog()
        // six ids by default; the dials make eight, a ninth (Throttle) is refused
        for (i in intArrayOf(1, 3, 10)) shadowOf(pick).clickOnItem(i)
        assertTrue(pick.listView.isItemChecked(3))
        assertFalse(pick.listView.isItemChecked(10))
        // The result keeps the default ids, adds the checked ones and places the dial ids last,
        // eight in all, with `SPDA` as a dial in slot 7.
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        assertEquals(listOf("0D", "0C", "05", "KMPL", "04", "ATRV", "RPMA", "SPDA"), ObdLink.monitorIds(app))
        assertEquals(8, screen.obdGrid.childCount)
        assertTrue(screen.obdGrid.getChildAt(7) is AnalogDial)
        // the dial style: from the picker's neutral button
        screen.findViewById<View>(R.id.obdReadings).performClick()
        // The neutral button opens the dial-style list, whose labels are the second halves of
        // `AnalogDial.STYLES`.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle(100)
        val styles = dialog()
        assertEquals(AnalogDial.STYLES.map { it.second }, shadowOf(styles).items.map { it.toString() })
        shadowOf(styles).clickOnItem(1); idle(100)
        // Picking entry 1 stores `sport`, closes the list and carries the style on tile 7 in the
        // JSON sent to the phone.
        assertEquals("sport", ObdLink.dialStyle(app))
        assertFalse(styles.isShowing)
        assertEquals("sport", service!!.carObd.json().getJSONArray("tiles").getJSONObject(7).getString("style"))
    }

    /** While linked, the phone shows the car's adapter and lists what the car sends, so a choice made on the car stays. */
    @Test fun theReadingsChosenOnTheCarStayWhileThePhoneShowsTheCarsAdapter() {
        car()
        ObdLink.setTarget(app, "bt:$mac", "OBDII")
        val screen = start(withPhone = true)
        fun phoneIds() = org.json.JSONObject(phone!!.stateJson()).getJSONObject("obd").getJSONArray("tiles").let { t -> List(t.length()) { t.getJSONObject(it).getString("id") } }
        // Waits until the phone's state names the car adapter, so it is showing the car's list.
        TestCar.until(30_000) { service!!.connected && phone!!.stateJson().contains("car adapter") }
        val eight = listOf("0D", "SPDA", "0C", "05", "2F", "ATRV", "KMPL", "04")
        // a state fetched before the car's next post (every 2 s) can still undo a choice: the driver picks again
        TestCar.until(30_000) {
            if (ObdLink.monitorIds(app).size < 8) {
                screen.findViewById<View>(R.id.obdReadings).performClick()
                dialog().let { shadowOf(it).clickOnItem(11); it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }   // Engine load, the eighth
            }
            phoneIds() == eight
        }
        // Three seconds, more than one posting interval, later the car still keeps the eight.
        TestCar.run(3000)
        assertEquals(eight, ObdLink.monitorIds(app))
    }

    @Test fun theLogShowsItsFileAndSavesToDownloadsOrCopies() {
        // The log file is written while the link retries, so the test needs no adapter.
        ObdLink.setTarget(app, "usb:0403:6001", "cable")   // not plugged in: the link logs its retries
        val screen = start()
        val file = File(app.filesDir, "obd-log.txt")
        TestCar.until(30_000) { file.exists() && file.length() > 0 }
        // A snapshot: later retries may add lines, so checks use `contains` against it.
        val before = file.readText()   // the link goes on appending while the test runs
        screen.findViewById<View>(R.id.obdLog).performClick()
        val log = dialog()
        // The log text sits in a `TextView` inside a `ScrollView` in the dialog's custom area.
        val shown = ((log.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(shown.contains(before))
        val saved = ByteArrayOutputStream()
        // The insert into Downloads gets a known row, and its output stream is captured in
        // `saved`.
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        log.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        // Save writes the shown text under this Downloads path and toasts that path.
        assertEquals(app.getString(R.string.obd_log_saved, "Download/myCarConnect-obd-log.txt"), ShadowToast.getTextOfLatestToast())
        assertEquals(shown, saved.toString())
        // the adapter picker's log button shows it too; Copy puts it on the clipboard
        screen.findViewById<View>(R.id.obdAdapter).performClick()
        // In the adapter picker the positive button opens the log; in the log, neutral copies it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle(100)
        assertEquals(app.getString(R.string.obd_log_copied), ShadowToast.getTextOfLatestToast())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains(before))
    }

    @Test fun theMapShowsAtMostTwoPickedReadingsOrSaysThereAreNone() {
        // With no phone and no readings, a long press on the map overlay only toasts that there
        // are none.
        start().findViewById<View>(R.id.mapObd).performLongClick()
        assertEquals(app.getString(R.string.map_obd_none), ShadowToast.getTextOfLatestToast())
        val screen = start(withPhone = true)
        TestCar.until(30_000) { service!!.connected }
        // The toggle turns the overlay on and stores `mapObd` in the link preferences.
        screen.findViewById<View>(R.id.mapObdToggle).performClick()
        val prefs = app.getSharedPreferences("link", 0)
        assertTrue(prefs.getBoolean("mapObd", false))
        val mapObd = screen.findViewById<TextView>(R.id.mapObd)
        assertEquals(View.VISIBLE, mapObd.visibility)
        // Each line, with its last two space-separated words dropped, leaves only the reading's
        // name; by default the first two readings appear.
        assertEquals(listOf("Speed", "Speed Analog"), mapObd.text.lines().map { it.substringBeforeLast(" ").substringBeforeLast(" ") })
        mapObd.performLongClick()
        val pick = dialog()
        // the first two are ticked; RPM, then Coolant, push them out
        shadowOf(pick).clickOnItem(2); shadowOf(pick).clickOnItem(3)
        // Checking a third and fourth entry pushes out the oldest, keeping at most two.
        assertFalse(pick.listView.isItemChecked(0))
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100)
        // The two kept ids are stored comma-separated and drive both `mapObdTiles` and the overlay
        // text.
        assertEquals("0C,05", prefs.getString("mapObdIds", ""))
        assertEquals(listOf("0C", "05"), screen.mapObdTiles(service!!.state).map { it.getString("id") })
        assertTrue(mapObd.text.startsWith("RPM") && mapObd.text.lines()[1].startsWith("Coolant"))
    }
}
