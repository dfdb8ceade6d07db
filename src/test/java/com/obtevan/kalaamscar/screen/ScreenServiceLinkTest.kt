package com.obtevan.kalaamscar.screen

import android.app.NotificationManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import org.junit.After
import java.io.IOException
import java.net.ConnectException
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.PhoneStandIn

/** The service's session with the phone, reached at 10.77.0.2 as in [CarLinkTest]. */
@RunWith(RobolectricTestRunner::class)
class ScreenServiceLinkTest {
    var phone = TestCar.phone()
    val app = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("link", 0)
    val at = "10.77.0.2:${phone.port()}"

    init { CarLinkTest.reachAtTestAddress(phone.port()) }

    @After fun end() { TestCar.ended(); phone.stop(); listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts").forEach { System.clearProperty(it) } }

    /** The service as the phone's last host left it: it finds the phone again by itself. */
    fun linked(): ScreenService {
        // Only the PIN and the last host are saved; TestCar.service() without a phone leaves the
        // base unset, so the service must find the phone through discovery.
        prefs.edit().putString("pin", TestCar.PIN).putString("last", at).commit()
        return TestCar.service().also { s -> TestCar.until(60_000) { s.connected } }
    }

    /**
     * Matches whole lines, so "/update" counts neither "/update/apk?..." nor any path with a
     * query.
     */
    fun gets(path: String) = phone.requests().count { it == "GET http://$at$path" }

    @Test fun pastedTextPairsWithThePhone() {
        val service = TestCar.service()
        // The pasted text carries both the address and the PIN, given as it would come from the
        // dashboard's paste box.
        ScreenServiceWeb(service).pasteLink("Car link: http://$at  PIN ${TestCar.PIN}")
        TestCar.until(60_000) { service.connected }
        assertEquals(TestCar.PIN, service.link.pin)
    }

    @Test fun theSessionPollsStateAndFollowsTheRoute() {
        phone.playing(false)   // no track ends, whose reports would each hurry a poll
        val service = linked()
        TestCar.until(30_000) { gets("/state") >= 3 }
        // The polled state must already hold the phone's music section.
        assertNotNull(service.state?.optJSONObject("music"))
        service.send("/nav/start")
        TestCar.until(30_000) { !service.route.isNullOrEmpty() }
        TestCar.run(3000)   // a poll already under way when the route came may fetch it once more
        // Counted after the settle, so any later growth can only come from a route version change.
        val routes = gets("/nav/route")
        TestCar.run(3000)
        assertEquals(routes, gets("/nav/route"))   // fetched again only when its version changes
        phone.light(true)
        TestCar.until(30_000) { service.lightMode }
        val polls = gets("/state"); val from = System.currentTimeMillis()
        TestCar.run(4000)
        // For example, a 4000 ms run allows 4000 / 2000 + 1.5 = 3.5, so at most three new polls.
        assertTrue(gets("/state") - polls <= (System.currentTimeMillis() - from) / 2000.0 + 1.5)   // one every 2 s, however long the run took
    }

    @Test fun eachLossIsToldAndTheLinkRecovers() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Down clears every network and adds none, which the service can tell apart from a phone
        // that simply stops answering.
        fun wifi(up: Boolean) = shadowOf(cm).run { clearAllNetworks(); if (up) addNetwork(ShadowNetwork.newInstance(1),
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)) }
        wifi(true)
        val s = linked()
        // Restarts the phone on the same port with the same PIN, then waits until the link is up
        // and no problem is shown.
        fun back() { phone = PhoneStandIn(phone.port(), "127.0.0.1").apply { pin(TestCar.PIN); start() }; TestCar.until(60_000) { s.connected && s.lastProblem == null } }
        phone.endSession()   // bye
        TestCar.until(60_000) { !s.connected }
        // A bye from the phone is shown as phone_disconnected.
        assertEquals(app.getString(R.string.phone_disconnected), s.lastProblem)
        phone.resumeSession()
        TestCar.until(60_000) { s.connected && s.lastProblem == null }
        phone.heartbeatMisses(0); TestCar.run(1500)
        phone.stop()   // the connection is refused
        TestCar.until(60_000) { !s.connected }
        assertEquals(app.getString(R.string.phone_disconnected), s.lastProblem)
        back()
        // With Wi-Fi gone as well as the phone, the loss is reported as wifi_lost instead.
        wifi(false); phone.stop()
        TestCar.until(60_000) { !s.connected }
        assertEquals(app.getString(R.string.wifi_lost), s.lastProblem)
        back()
        // A problem reported directly reaches the driver as a toast, word for word.
        s.problem("HTTP 503: IGNITION is off")
        TestCar.run(100)
        assertEquals("HTTP 503: IGNITION is off", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theCarTellsThePhone() {
        val service = linked()
        // A crash note stored in prefs is waiting for the next report to the phone.
        prefs.edit().putString("crash", "boom").commit()
        service.log("warn", "something odd")
        // A fresh GPS fix, which the service is expected to post to the phone's /carfix.
        service.carFix = Location("gps").apply { latitude = 52.1; longitude = 4.3; time = System.currentTimeMillis() }
        // The crash note leaves prefs only after it has been sent, as the /log check below
        // confirms.
        TestCar.until(30_000) { phone.lastReport() != null && prefs.getString("crash", null) == null }
        assertTrue(phone.requests().any { it.startsWith("POST http://$at/log") && it.contains("boom") })
        TestCar.until(30_000) { phone.requests().any { it.startsWith("POST http://$at/carfix") && it.contains("52.1") } }
        // Ending the service says goodbye to the phone with a POST to /bye.
        TestCar.ended()
        TestCar.until(30_000) { phone.requests().any { it.startsWith("POST http://$at/bye") } }
    }

    @Test fun badRoutesAndOtherFailuresAreSorted() {
        // When points is not an array the route comes back empty; the next lines show that a
        // malformed point throws instead.
        assertEquals(0, ScreenService.parseRoute(JSONObject("{\"points\":\"x\"}")).second.size)
        assertThrows(JSONException::class.java) { ScreenService.parseRoute(JSONObject("{\"points\":[[52.1]]}")) }
        assertThrows(JSONException::class.java) { ScreenService.parseRoute(JSONObject("{\"points\":[null]}")) }
        // A refusal is found in a ConnectException cause or in an ECONNREFUSED message; timeouts
        // and HTTP errors do not count, even when the exception type is ConnectException.
        assertTrue(ScreenService.refused(IOException("post failed", ConnectException("Connection refused"))))
        assertTrue(ScreenService.refused(IOException("connect failed: ECONNREFUSED")))
        assertFalse(ScreenService.refused(ConnectException("connect timed out")))
        assertFalse(ScreenService.refused(IOException("HTTP 403 Forbidden: Wrong PIN")))
    }

    @Test fun aNewerBuildIsAnnouncedAndSetupInstallsIt() {
        val service = linked()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 800 is the update notice; tapping it opens SetupActivity.
        TestCar.until(30_000) { nm.getNotification(800) != null }
        assertEquals(SetupActivity::class.java.name, shadowOf(nm.getNotification(800).contentIntent).savedIntent.component!!.className)
        // it fetches the build (its hand-off to the installer is the one CarLinkTest checks: FileProvider keeps the first test's cache root)
        Robolectric.buildActivity(SetupActivity::class.java).setup()
        // Setup asks the phone for the build that matches this app's flavor.
        TestCar.until(30_000) { phone.requests().any { it.startsWith("GET http://$at/update/apk?flavor=sideload") } }
        TestCar.run(2500)
        // gets() matches the exact path, so the apk download above is not counted here.
        assertEquals(1, gets("/update"))   // once per service life
        assertEquals(300, service.updateVersion)
    }
}
