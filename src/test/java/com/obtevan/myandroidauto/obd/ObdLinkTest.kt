package com.obtevan.myandroidauto.obd

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.SystemClock

import org.robolectric.RuntimeEnvironment

import com.obtevan.kalaamscar.screen.CarObd

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.UUID

import stubs.Elm327

@RunWith(RobolectricTestRunner::class)
class ObdLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private var obd: CarObd? = null

    @After fun stop() { obd?.link?.stop() }

    /**
     * Polls every 50 ms until the deadline, then checks once more, so a condition met at the last
     * moment still counts.
     */
    private fun waitFor(ms: Long, what: () -> Boolean): Boolean {
        val until = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < until) { if (what()) return true; Thread.sleep(50) }
        return what()
    }

    @Test fun readsTheCarThroughABondedAdapter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val mac = "00:1D:A5:68:98:8B"
        // The standard serial-port service UUID for RFCOMM.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val car = Elm327().apply { ignition = false }
        car.start(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        ObdLink.setTarget(app, "bt:$mac", "OBDII")
        val obd = CarObd(app).also { obd = it }
        obd.link.start()
        // the adapter answers, the car does not until the ignition is on
        assertTrue(waitFor(30_000) { obd.link.status == "connected, waiting…" })
        car.ignition = true
        assertTrue(waitFor(8000) { obd.link.status == "connected" && obd.link.readings.keys.containsAll(listOf("0D", "0C", "05", "04", "ATRV", "KMPL")) })
        val rpm = obd.link.readings.getValue("0C")
        assertTrue(rpm in 700.0..5000.0)
        // A later, different rpm shows the readings keep being polled.
        assertTrue(waitFor(3000) { obd.link.readings["0C"] != rpm })
        val tiles = obd.json().getJSONArray("tiles")
        // The tiles follow ObdParams.DEFAULT_MONITOR in order, each carrying a value.
        assertEquals(ObdParams.DEFAULT_MONITOR, List(tiles.length()) { tiles.getJSONObject(it).getString("id") })
        assertTrue(List(tiles.length()) { tiles.getJSONObject(it) }.all { it.has("value") })
        assertTrue(obd.connected)
    }

    @Test fun retriesWithAShorterCapForUsb() {
        val notes = ArrayList<String>()
        ObdLink.setTarget(app, "usb:0403:6001", "cable")
        val link = ObdLink(app)
        ObdLink.logHook = { synchronized(notes) { notes.add(it) } }
        obd = null
        link.start()
        try {
            // With no cable plugged in, each attempt fails: the wait starts at 2 s and goes no
            // higher than 4 s for this USB target.
            assertTrue(waitFor(9000) { synchronized(notes) { notes.count { it.startsWith("trying again") } >= 3 } })
            assertEquals(listOf("trying again in 2 s", "trying again in 4 s", "trying again in 4 s"),
                synchronized(notes) { notes.filter { it.startsWith("trying again") }.take(3) })
            assertEquals("not connected (USB adapter not plugged in), retrying", link.status)
        } finally { link.stop() }
    }
}
