/*
 * Opens the web share dialog from the car screen in an 800x480 landscape layout and checks its
 * switch. The switch reports a busy port 8080, then serves the dash page and its state on 8080 and
 * shows the address and a QR code, and stops the server when turned off. Leaving sharing on is
 * saved in the "link" prefs, so a freshly created service starts the server by itself.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class WebShareDialogTest {
    /**
     * The view and every descendant, depth-first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun theSwitchSharesTheDashShowsItsAddressAndComesBackAfterARestart() {
        val service = TestCar.service(); val car = TestCar.screen()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        car.findViewById<View>(R.id.obdWeb).performClick()
        val all = views(shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).view)
        // Switch is itself a TextView, so the hint is taken as the last TextView that is not the
        // switch.
        val sw = all.filterIsInstance<Switch>().single(); val hint = all.filterIsInstance<TextView>().last { it !is Switch }; val qr = all.filterIsInstance<ImageView>().single()
        assertFalse(sw.isChecked); assertEquals(View.GONE, qr.visibility)
        // The port is held only for the duration of one click, so that start fails; use closes the
        // socket afterwards.
        ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(8080)); sw.performClick() }
        assertTrue(hint.text.startsWith("Could not open port 8080"))
        // After the failed attempt, two more clicks leave sharing on, with the port now free.
        sw.performClick(); sw.performClick()
        try {
            assertTrue(service.web.running && car.getSharedPreferences("link", 0).getBoolean("webShare", false))
            // The hint shows an http address on port 8080.
            assertTrue(hint.text.toString(), Regex("http://[0-9.]+:8080/").matches(hint.text))
            assertEquals(View.VISIBLE, qr.visibility)
            // The page listens to /stream through EventSource, and /state returns JSON that
            // includes the layout.
            assertTrue(URL("http://127.0.0.1:8080/").readText().contains("EventSource('/stream')"))
            assertTrue(URL("http://127.0.0.1:8080/state").readText().contains("\"layout\""))
        } finally { sw.performClick() }
        assertFalse(service.web.running)
        // Switched back on, so the saved preference is true when the next service is created.
        sw.performClick()
        service.onDestroy()
        val again = TestCar.service()
        try { assertTrue(again.web.running) } finally { again.onDestroy() }
    }
}
