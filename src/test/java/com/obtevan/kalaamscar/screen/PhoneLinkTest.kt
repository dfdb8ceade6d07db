/*
 * Checks how PhoneLink turns typed or pasted text into addresses, how discovery walks the saved
 * hosts, and how pairing text fills the host and PIN. It also checks that a refused PIN and a bye
 * reply from a real HTTP server reach the caller as exceptions. Robolectric supplies the
 * application context that each PhoneLink is built on.
 */
package com.obtevan.kalaamscar.screen

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneLinkTest {
    @Test fun addresses() {
        assertEquals("http://10.0.0.2:8765", PhoneLink.baseFor("10.0.0.2"))
        assertEquals("http://10.0.0.2:9000", PhoneLink.baseFor("http://10.0.0.2:9000/"))
        // The key is the host alone, with scheme, port and path stripped; empty input gives null
        // rather than an error.
        assertEquals("10.0.0.2", PhoneLink.hostKey("http://10.0.0.2:8765/state"))
        assertNull(PhoneLink.hostKey(""))
        // Loopback counts as this device with or without a scheme, port or path, and in bracketed
        // IPv6 form too; text that is not a host just gives false.
        assertTrue(PhoneLink.isThisDevice("127.0.0.1:8765"))
        assertFalse(PhoneLink.isThisDevice("no such host!"))
        assertEquals("http://10.0.0.2:8765", PhoneLink.baseFor("10.0.0.2/"))
        assertEquals("10.0.0.2", PhoneLink.hostKey("10.0.0.2"))
        assertTrue(PhoneLink.isThisDevice("http://[::1]:8765/ping"))
        assertFalse(PhoneLink.isThisDevice("10.77.0.2:8765"))
    }

    @Test fun discoveryTriesTheSavedHostsInOrderAndSkipsThisDevice() {
        val phone = TestCar.phone()
        CarLinkTest.reachAtTestAddress(phone.port())
        try {
            val link = PhoneLink(RuntimeEnvironment.getApplication())
            val at = "10.77.0.2:${phone.port()}"
            // The three saved entries are tried as chosen, manual, last: chosen is loopback and is
            // skipped, manual answers, and last is never reached.
            link.prefs.edit().putString("chosen", "127.0.0.1:${phone.port()}").putString("manual", at).putString("last", "10.77.0.3").commit()
            assertEquals("http://$at", link.discover())
            // One ping only: the skipped loopback entry is never contacted and nothing after the
            // first answer is tried.
            assertEquals(listOf("GET http://$at/ping"), phone.requests())
            // The host that answered is written back as "last", with its port.
            assertEquals(at, link.prefs.getString("last", null))
        } finally {
            // The proxy properties are cleared even on failure, so later tests connect directly.
            phone.stop(); listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts").forEach { System.clearProperty(it) }
        }
    }

    @Test fun pastedTextGivesHostAndPin() {
        val link = PhoneLink(RuntimeEnvironment.getApplication())
        // A stale base is set first to show that pairing clears it until discovery finds the new
        // host.
        link.baseUrl = "http://10.0.0.9:8765"
        link.pairFromText("Open http://192.168.43.1:8765 and type PIN 4821")
        assertNull(link.baseUrl)
        // The pasted URL is kept as host:port, without its scheme.
        assertEquals("192.168.43.1:8765", link.prefs.getString("chosen", null))
        // The PIN is read only once the base points at the pasted host, as it would after
        // discovery.
        link.baseUrl = PhoneLink.baseFor("192.168.43.1:8765")
        assertEquals("4821", link.pin)
    }

    @Test fun refusedPinAndByeReachTheCaller() {
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val ok = ex.requestHeaders.getFirst("X-Pin") == "1234"
            val body = if (!ok) """{"error":"Wrong PIN"}""" else """{"bye":true}"""
            // body.length works as the byte count here only because the body is plain ASCII.
            ex.sendResponseHeaders(if (ok) 200 else 403, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val link = PhoneLink(RuntimeEnvironment.getApplication())
            link.baseUrl = "http://127.0.0.1:${server.address.port}"
            link.pin = "9999"
            // The wrong PIN surfaces as an IOException whose message carries the server's "Wrong
            // PIN" text.
            try { link.request("GET", "/state", null, 2000); fail() } catch (e: IOException) { assertTrue(e.message!!.contains("PIN")) }
            link.pin = "1234"
            // A bye reply is raised as PhoneLink.Bye instead of being returned as data.
            try { link.post("/report", org.json.JSONObject()); fail() } catch (e: PhoneLink.Bye) { }
        } finally {
            server.stop(0)
        }
    }
}
