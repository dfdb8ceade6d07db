/*
 * Drives the car screen activity under Robolectric in a landscape 800×480 dp configuration, with a
 * ScreenService and, in some tests, a PhoneStandIn that answers on a local HTTP port. Each test
 * builds the service through TestCar before the screen. It then reads the screen's fields, its
 * "link" preferences and its view tree to check the start clock, the status line, the layout menu,
 * the dashboard, the slideshow, the cards button and the foreground notification. The private
 * helpers walk the view tree, open the layout menu on demand and report which named panes are
 * visible. Waits and timers are driven through TestCar.run, TestCar.until or the main looper's
 * shadow.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import com.mycarconnect.car.sideload.R
import com.obtevan.myandroidauto.SplashView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.PhoneStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class CarScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own PhoneStandIn, which
     * stop() ends again.
     */
    private val phone: PhoneStandIn = TestCar.phone()
    @After fun stop() { TestCar.ended(); phone.stop() }

    /**
     * Lists a view and all its descendants, each parent before its children, so that searches can
     * reach views inside a dialog or popup given its root.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * The parent of the content view is the root the splash check reads, where the SplashView is
     * expected as the last and so topmost child.
     */
    private fun root(a: CarActivity) = a.findViewById<View>(R.id.content).parent as ViewGroup
    /**
     * Reads the dot's fill from its GradientDrawable background; the !! throws when that drawable
     * has no colour list.
     */
    private fun colour(dot: CarActivity.LinkDot) = (dot.view.background as GradientDrawable).color!!.defaultColor
    private fun menu(a: CarActivity): Map<String, ImageButton> {
        // Opens the menu only when none is showing, because a second tap on the mirror switch
        // closes it again, as theLayoutMenuSwitchesThePanes checks.
        if (a.layoutMenu == null) a.findViewById<View>(R.id.mirrorSwitch).performClick()
        // Buttons are keyed by content description; associateBy keeps the last button when a
        // description repeats.
        return all(a.layoutMenu!!.contentView).filterIsInstance<ImageButton>().associateBy { it.contentDescription.toString() }
    }
    /** The panes on screen, by layout key. */
    private fun shown(a: CarActivity): Set<String> {
        // The photos pane has no field on the activity, so it is looked up by id; the keys are the
        // layout names the assertions compare against.
        val panes = mapOf("map" to a.mapPane, "music" to a.musicBar, "obd" to a.obdPane, "clock" to a.clockPane,
            "photos" to a.findViewById(R.id.photosPane), "mirror" to a.mirrorPane, "compass" to a.compassPane)
        // isShown holds only when the pane and every ancestor are visible, so a pane inside a
        // hidden container counts as not shown.
        return panes.filterValues { it.isShown }.keys
    }

    /** Job 3: splash over the start clock, amber dots and the problem line until the phone links, green then; the close button fades into the panes. */
    @Test fun theStartClockWaitsForThePhoneAndItsCloseButtonFadesIntoThePanes() {
        val service = TestCar.service(null)
        val screen = TestCar.screen()
        assertTrue(root(screen).getChildAt(root(screen).childCount - 1) is SplashView)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.startClock).visibility)
        // Before the link the start dot has the amber colour named in the test's comment.
        assertEquals(0xFFFFD600.toInt(), colour(screen.startDot))
        service.problem("Phone not found")
        assertEquals("Phone not found", screen.statusLine.text.toString())
        // The PIN and the PhoneStandIn's local address go on the link, and a Unit is offered to
        // poke; the test then waits for connected.
        service.link.pin = TestCar.PIN
        service.link.baseUrl = "http://127.0.0.1:${phone.port()}"
        service.poke.offer(Unit)
        TestCar.until { service.connected }
        // The extra 200 ms lets the dot and the status line follow the connected state before they
        // are read.
        TestCar.run(200)
        assertEquals(0xFF00E676.toInt(), colour(screen.startDot))
        assertTrue(screen.statusLine.text.startsWith("Linked to"))
        screen.findViewById<View>(R.id.startClose).performClick()
        // 1200 ms covers the close button's fade before the start clock is checked as GONE.
        TestCar.run(1200)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.startClock).visibility)
        // a hand close shows map + audio until the phone's layout changes
        assertEquals(setOf("map", "music"), shown(screen))
        // Once the phone reports a layout, the screen follows it in place of the map + audio
        // default.
        phone.layout("clock")
        TestCar.until { screen.shownLayout == "clock" }
        assertEquals(setOf("clock"), shown(screen))
    }

    /** Job 2: the status line's long-press opens the error screen. */
    @Test fun theStatusLinesLongPressOpensTheErrorScreen() {
        TestCar.service(null)
        val screen = TestCar.screen()
        screen.statusLine.performLongClick()
        val next = shadowOf(screen).nextStartedActivity
        // The long-press has to start StartActivity with the show extra set to true.
        assertEquals(StartActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("show", false))
    }

    /** Job 4: every layout the menu offers switches the panes; a second tap or 6 s closes the menu. */
    @Test fun theLayoutMenuSwitchesThePanes() {
        TestCar.service(phone)
        val screen = TestCar.screen()
        TestCar.until { screen.service?.state != null }
        screen.findViewById<View>(R.id.startClose).performClick()
        TestCar.run(1000)
        // Pairs each menu label with the layout key that shownLayout must take after its tap.
        val keys = listOf("Dashboard" to "dash", "Map + audio" to "both", "Only map" to "map", "Only audio" to "music", "Only OBD" to "obd",
            "Clock" to "clock", "Photos" to "photos", "Only compass" to "compass", "Mirror Screen" to "mirror")
        // Besides the layouts, the menu has to hold the three music buttons and the slideshow
        // entry.
        assertTrue(menu(screen).keys.containsAll(keys.map { it.first } + listOf("Previous", "Play or pause", "Next", "Layout slideshow")))
        for ((label, key) in keys) {
            // menu() reopens the menu whenever a pick has closed it.
            menu(screen).getValue(label).performClick()
            TestCar.run(100)
            assertEquals(key, screen.shownLayout)
            // The dashboard shows six panes, all but the mirror; map + audio shows two; any other
            // key shows only its own pane. The label serves as the assertion message.
            assertEquals(label, when (key) { "dash" -> setOf("map", "music", "obd", "clock", "photos", "compass"); "both" -> setOf("map", "music"); else -> setOf(key) }, shown(screen))
        }
        menu(screen).getValue("Layout slideshow").performClick()
        // The slideshow has to land on one of the six dashboard panes.
        assertTrue(screen.shownLayout in setOf("map", "music", "obd", "clock", "photos", "compass"))
        screen.findViewById<View>(R.id.mirrorSwitch).performClick()
        assertNull(screen.layoutMenu)
        // the menus closed above leave no timer behind: the new one stays its 6 s
        menu(screen)
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // At 5.5 s the menu is still up, and by 6.1 s it is gone, which pins the timeout between
        // the two.
        looper.idleFor(java.time.Duration.ofMillis(5500))
        assertTrue(screen.layoutMenu!!.isShowing)
        looper.idleFor(java.time.Duration.ofMillis(600))
        assertNull(screen.layoutMenu)
    }

    /** Job 4: the dashboard's sections open their layout, whose close button goes back to the dashboard. */
    @Test fun aDashboardSectionOpensItsLayoutAndItsCloseButtonReturns() {
        TestCar.service(phone)
        val screen = TestCar.screen()
        TestCar.until { screen.service?.state != null }
        screen.findViewById<View>(R.id.startClose).performClick()
        // The order is committed before pickLayout, so the grid is built with the OBD pane first
        // and the clock second.
        screen.getSharedPreferences("link", 0).edit().putString("dashOrder", "obd,clock").commit()   // as the phone's state leaves it
        screen.pickLayout("dash")
        TestCar.run(500)
        val grid = all(root(screen)).filterIsInstance<DashGrid>().single()
        assertEquals(listOf(screen.obdPane, screen.clockPane), (0..1).map { grid.getChildAt(it) })
        val obd = screen.obdPane
        // A DOWN then UP at the OBD pane's centre, in grid coordinates and sent through the grid,
        // acts as a tap on that section.
        val x = (obd.left + obd.right) / 2f; val y = (obd.top + obd.bottom) / 2f
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            grid.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        TestCar.run(100)
        assertEquals(setOf("obd"), shown(screen))
        // The menu's ImageButton carries the same "Dashboard" description, so image buttons are
        // left out of the search.
        val close = all(root(screen)).first { it.contentDescription == "Dashboard" && it !is ImageButton }
        assertTrue(close.isShown)
        close.performClick()
        assertEquals("dash", screen.shownLayout)
        // The same grid instance found before has to be shown again.
        assertTrue(grid.isShown)
        assertFalse(close.isShown)
    }

    /** Job 4: the phone's "cycle" layout runs the slideshow every 20 s; its pause button holds it. */
    @Test fun thePhonesCycleLayoutRunsTheSlideshowUntilPaused() {
        TestCar.service(phone)
        phone.layout("cycle")
        val screen = TestCar.screen()
        // The wait ends only once the service's state from the phone carries the cycle layout.
        TestCar.until { screen.service?.state?.optString("layout") == "cycle" }
        TestCar.run(1000)
        val first = screen.shownLayout
        val clock = shadowOf(android.os.Looper.getMainLooper())
        // 21 s is longer than one 20 s slideshow step, so the layout has to have changed at least
        // once.
        clock.idleFor(java.time.Duration.ofSeconds(21))
        val second = screen.shownLayout
        assertTrue("$first -> $second", first != null && second != null && first != second)
        val pause = all(root(screen)).first { it.contentDescription == "Pause the layout slideshow" }
        assertTrue(pause.isShown)
        pause.performClick()
        assertTrue(screen.cyclePaused)
        // Another 21 s with the slideshow paused must leave the layout where it was.
        clock.idleFor(java.time.Duration.ofSeconds(21))
        assertEquals(second, screen.shownLayout)
    }

    /** Job 4: the cards button hides and shows the cards (pref cards); its long-press sets the info opacity. */
    @Test fun theCardsButtonTogglesTheCardsAndItsLongPressSetsTheInfoOpacity() {
        TestCar.service(null)
        val screen = TestCar.screen()
        val button = screen.findViewById<View>(R.id.cardsButton)
        // The first click hides the cards and stores false under cards; the second shows them
        // again.
        button.performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cards).visibility)
        val prefs = screen.getSharedPreferences("link", 0)
        assertFalse(prefs.getBoolean("cards", true))
        button.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cards).visibility)
        button.performLongClick()
        // The long-press opens a dialog with a single SeekBar, and setting its progress runs its
        // listener.
        val bar = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<SeekBar>().single()
        bar.progress = 8
        // Progress 8 must store an infoOpacity of 100 and leave the nav bar's background fully
        // opaque at alpha 255.
        assertEquals(100, prefs.getInt("infoOpacity", 0))
        assertEquals(255, screen.navBar.background.alpha)
    }

    /** Job 5: the screen starts the service in the foreground and binds it; the notification opens the screen and its Stop closes both. */
    @Test fun theServiceRunsInTheForegroundAndItsNotificationStopsIt() {
        val service = TestCar.service(null)
        val app = RuntimeEnvironment.getApplication()
        // Built by Robolectric rather than by TestCar.screen, so that the controller can pause,
        // stop and destroy it at the end.
        val controller = org.robolectric.Robolectric.buildActivity(CarActivity::class.java).setup()
        val screen = controller.get()
        // The screen has to start ScreenService, and the service then lists the screen among its
        // listeners.
        assertEquals(ScreenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(service.listeners.contains(screen))
        val shadow = shadowOf(service)
        assertEquals(3001, shadow.lastForegroundNotificationId)
        val note = shadow.lastForegroundNotification
        assertEquals("screen", note.channelId)
        assertEquals(CarActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
        // The notification has exactly one action, whose PendingIntent must be a broadcast to
        // CarQuit.
        val stop = shadowOf(note.actions.single().actionIntent)
        assertTrue(stop.isBroadcast)
        assertEquals(CarQuit::class.java.name, stop.savedIntent.component!!.className)
        // Robolectric records started intents without running them, so the test calls CarQuit
        // itself and then hands the recorded quit intent to onStartCommand.
        CarQuit().onReceive(app, stop.savedIntent)
        val quit = shadowOf(app).allStartedServices.last()
        assertEquals(ScreenService.ACTION_QUIT, quit.action)
        service.onStartCommand(quit, 0, 2)
        // ACTION_QUIT has to finish the screen and stop the service by itself.
        assertTrue(screen.isFinishing)
        assertTrue(shadow.isStoppedBySelf)
        // Destroying the activity has to remove it from the service's listeners.
        controller.pause().stop().destroy()
        assertFalse(service.listeners.contains(screen))
    }
}
