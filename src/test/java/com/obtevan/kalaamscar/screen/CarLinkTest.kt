/*
 * Drives ScreenService and the car screen through finding the phone, connecting, pairing and
 * downloading an update, against a phone server that TestCar.phone() starts on a local port.
 * Before each test body runs, JVM proxy properties route plain HTTP to that port, so the app
 * reaches the phone at 10.77.0.2. end() clears those properties and stops the server. Each test
 * writes the "link" preferences (pin, chosen, last, manual) before it creates the service and
 * screen, so those values are in place from the start. Progress is checked with TestCar.until
 * conditions on service and screen state.
 */
package com.obtevan.kalaamscar.screen

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.net.InetAddress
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/**
 * The car screen finding and pairing with the phone. The stand-in listens on loopback, which the app
 * never probes (it is this device), so it is reached at the test address 10.77.0.2 through an HTTP
 * proxy, as the start run reaches it in its own network namespace.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class CarLinkTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own phone server, and at is
     * the address the app should end up using for it.
     */
    val phone = TestCar.phone()
    /**
     * This is the same "link" preferences file the app uses. Tests commit to it before
     * TestCar.service() so the service is built with these values already present.
     */
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("link", 0)
    val at = "10.77.0.2:${phone.port()}"

    /**
     * This runs in the constructor, before any test body, so the proxy is set before the service
     * makes its first request.
     */
    init { reachAtTestAddress(phone.port()) }

    /**
     * These are JVM-wide system properties, so without clearing them the proxy set in
     * reachAtTestAddress would carry into later test classes.
     */
    @After fun end() { TestCar.ended(); phone.stop(); listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts").forEach { System.clearProperty(it) } }

    @Test fun discoveryFindsThePhoneOverMdnsAndTheStartClockCloses() {
        prefs.edit().putString("pin", TestCar.PIN).putString("chosen", "127.0.0.1:${phone.port()}").commit()
        val service = TestCar.service()
        val screen = TestCar.screen()
        val nsd = shadowOf(service.getSystemService(NsdManager::class.java))
        // Waits for the service to register a discovery listener for the _kalaamscar._tcp. type; a
        // found service can only be delivered after that.
        TestCar.until(60_000) { !nsd.getDiscoveryListeners("_kalaamscar._tcp.").isNullOrEmpty() }
        val info = NsdServiceInfo().apply { serviceName = "StandIn"; serviceType = "_kalaamscar._tcp." }
        // The found service carries only a name and a type, so the app must then ask to resolve
        // it, which the next wait checks.
        nsd.getDiscoveryListeners("_kalaamscar._tcp.")!![0].onServiceFound(info)
        TestCar.until(60_000) { !nsd.getResolveListeners(info).isNullOrEmpty() }
        // The resolved host is the test address and the port is the server's, so the base URL
        // asserted below comes from this callback.
        nsd.getResolveListeners(info)!![0].onServiceResolved(NsdServiceInfo().apply {
            serviceName = "StandIn"; serviceType = "_kalaamscar._tcp."; host = InetAddress.getByName("10.77.0.2"); port = phone.port() })
        TestCar.until(60_000) { service.connected && screen.startDot.linked == true }
        assertEquals("http://$at", service.link.baseUrl)
        // Through an HTTP proxy each request line carries the absolute URL, so its second word
        // must start with the test address and never with loopback.
        assertTrue(phone.requests().all { it.split(" ")[1].startsWith("http://10.77.0.2") })   // this device is never probed
        // Once the phone is linked, the start clock overlay is expected to close by itself.
        TestCar.until(30_000) { screen.findViewById<View>(R.id.startClock).visibility == View.GONE }
    }

    @Test fun aTypedAddressConnectsAndTheConnectPanelComesAndGoes() {
        prefs.edit().putString("pin", TestCar.PIN).commit()
        val service = TestCar.service()
        val screen = TestCar.screen()
        val panel = screen.findViewById<View>(R.id.connectPanel)
        // Tapping the start status line opens the connect panel.
        screen.findViewById<View>(R.id.startStatus).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        screen.findViewById<View>(R.id.connectWifi).performClick()
        // The Wi-Fi button starts the system Wi-Fi settings, read back from the shadow's
        // started-activity queue.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        screen.findViewById<View>(R.id.connectClose).performClick()
        assertEquals(View.GONE, panel.visibility)
        screen.showConnectPanel()
        val field = screen.findViewById<EditText>(R.id.manualAddress)
        screen.findViewById<View>(R.id.connectManual).performClick()
        // 192.0.2.* is listed in nonProxyHosts, so this attempt really goes out and fails instead
        // of reaching the phone.
        field.setText("192.0.2.1")   // nobody there
        screen.findViewById<View>(R.id.manualConnect).performClick()
        // The typed address is saved under manual as soon as Connect is pressed, even though
        // nobody answers.
        assertEquals("192.0.2.1", prefs.getString("manual", null))
        // 6 s pass without a connection, and the status line must show the waiting text again.
        TestCar.run(6000)
        assertFalse(service.connected)
        assertEquals(screen.getString(R.string.car_waiting), screen.statusLine.text.toString())
        screen.findViewById<View>(R.id.connectManual).performClick()
        field.setText(at)
        // The keyboard's Go action submits the field just as the Connect button does.
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        TestCar.until(60_000) { service.connected }
        assertEquals("http://$at", service.link.baseUrl)
        // A short pause lets the panel hide after the connection succeeds.
        TestCar.run(200)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test fun pastedPairingTextInTheAddressFieldPairsWithItsPin() {
        // A wrong PIN is stored, so the connection can only succeed if the PIN is taken from the
        // pasted text.
        prefs.edit().putString("pin", "1111").commit()
        val service = TestCar.service()
        val screen = TestCar.screen()
        screen.showConnectPanel()
        screen.findViewById<View>(R.id.connectManual).performClick()
        // Free text with the URL and the PIN embedded in it; both must be picked out of it.
        screen.findViewById<EditText>(R.id.manualAddress).setText("Car link: http://$at  PIN ${TestCar.PIN}")
        screen.findViewById<View>(R.id.manualConnect).performClick()
        TestCar.until(60_000) { service.connected }
        assertEquals("http://$at", service.link.baseUrl)
        assertEquals(TestCar.PIN, prefs.getString("pin", null))
        // Unlike a typed address, parsed pairing text leaves no manual entry behind.
        assertFalse(prefs.contains("manual"))
    }

    @Test fun aScannedPhoneIsPickedAndPairedWithItsPin() {
        // the phone is the Wi-Fi gateway; no PIN is stored yet
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val net = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(net, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addRoute(RouteInfo(InetAddress.getByName("10.77.0.2"))) })
        val service = TestCar.service()
        val screen = TestCar.screen()
        screen.findViewById<View>(R.id.startStatus).performClick()
        val list = screen.phoneList as LinearLayout
        // The phone list fills once the scan has reached the phone; its first row must show the
        // phone's name.
        TestCar.until(60_000) { list.childCount > 0 }
        assertTrue((list.getChildAt(0) as TextView).text.contains("StandIn"))
        list.getChildAt(0).performClick()
        // Picking the row stores only the host, without a port, as chosen. Because no PIN is
        // stored yet, it also opens the PIN pad.
        assertEquals("10.77.0.2", prefs.getString("chosen", null))
        assertEquals(View.VISIBLE, screen.pinKeys!!.visibility)
        val pad = screen.pinKeys as GridLayout
        // Types a PIN by finding, for each digit, the pad button labelled with that digit.
        fun type(pin: String) = pin.forEach { k -> (0 until pad.childCount).map { pad.getChildAt(it) as Button }.first { it.text == "$k" }.performClick() }
        type("1111")
        assertTrue(screen.pinAwaiting)
        // the phone refuses it: its answer shows and the pad stays
        TestCar.until(60_000) { service.pinRefusedAt > screen.pinTriedAt }
        TestCar.run(200)
        assertFalse(screen.pinAwaiting)
        assertEquals(View.VISIBLE, screen.pinKeys!!.visibility)
        assertTrue(screen.statusLine.text.contains("PIN"))
        type(TestCar.PIN)
        TestCar.until(60_000) { service.connected }
        assertEquals(TestCar.PIN, prefs.getString("pin", null))
        assertEquals(TestCar.PIN, prefs.getString("pin@10.77.0.2", null))
    }

    @Test fun theUpdateButtonHandsTheDownloadToTheInstallerOrSaysItFailed() {
        // The stored last address lets the service reach the phone directly. The test then waits
        // for the update button to appear.
        prefs.edit().putString("pin", TestCar.PIN).putString("last", at).commit()
        val service = TestCar.service()
        val screen = TestCar.screen()
        val button = screen.findViewById<View>(R.id.updateButton)
        TestCar.until(60_000) { button.visibility == View.VISIBLE }
        button.performClick()
        // A started activity marks the end of the download, and its MIME type must be that of an
        // Android package.
        TestCar.until(30_000) { shadowOf(screen).peekNextStartedActivity() != null }
        val install = shadowOf(screen).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The request line shows the download asked for the sideload flavour.
        assertTrue(phone.requests().any { it.startsWith("GET http://$at/update/apk?flavor=sideload") })
        phone.stop()
        // With the server stopped, this press must fail. The wait ends on any toast other than the
        // downloading one.
        button.performClick()
        // the failure's own words ("Connection refused", or "Phone not connected" once the poll loop has let the phone go), and no installer
        TestCar.until(30_000) { ShadowToast.getTextOfLatestToast() != screen.getString(R.string.update_downloading) }
        // A failed download must start no installer.
        assertNull(shadowOf(screen).peekNextStartedActivity())
    }

    companion object {
        /** Requests to any address but loopback go to the stand-in's port. */
        fun reachAtTestAddress(port: Int) {
            // Every plain-HTTP request is sent through the phone server's port, so any host the
            // app names ends up there.
            System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "$port")
            // localhost, loopback and 192.0.2.* bypass the proxy, so only those go to their real
            // address.
            System.setProperty("http.nonProxyHosts", "localhost|127.*|192.0.2.*")
        }
    }
}
