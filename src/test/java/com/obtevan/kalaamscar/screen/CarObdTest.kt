/*
 * Checks how CarObd turns OBD readings into tile JSON, and how the readings picker caps the
 * selection. tiles() builds a fresh CarObd, writes readings and their timestamp straight into its
 * link, and indexes the resulting tiles array by id so each assertion reads one tile. Limits and
 * monitored ids come from the "obd" preferences. Because every tiles() call makes a new CarObd,
 * those preferences are written before the call that should see them.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock

import org.robolectric.RuntimeEnvironment

import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarObdTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun tiles(readings: Map<String, Double>, age: Long = 0): Map<String, JSONObject> {
        val obd = CarObd(app)
        obd.link.readings = readings
        // readingsAt is on the elapsedRealtime clock; age moves it into the past.
        obd.link.readingsAt = SystemClock.elapsedRealtime() - age
        val a = obd.json().getJSONArray("tiles")
        return (0 until a.length()).associate { a.getJSONObject(it).getString("id") to a.getJSONObject(it) }
    }

    @Test fun speedAndMileageAreColouredAgainstTheLimits() {
        // Sets a speed limit of 100 and a mileage minimum of 12. The monitor list decides which
        // tiles exist.
        app.getSharedPreferences("obd", 0).edit().putInt("maxSpeed", 100).putInt("minMileage", 12)
            .putString("monitor", "0D,SPDA,KMPL,KMPL5,0C").apply()
        val bad = ObdLink.speedBadColour(app); val ok = ObdLink.speedOkColour(app)
        // The values sit either side of each limit after rounding. 100.6 breaches a limit of 100
        // while 100.4 does not, and 11.4 breaches a minimum of 12 while 11.6 does not, so the
        // checks act on the rounded reading.
        var t = tiles(mapOf("0D" to 100.6, "SPDA" to 100.4, "KMPL" to 11.4, "KMPL5" to 11.6, "0C" to 900.0))
        assertTrue(t.getValue("0D").getBoolean("breached")); assertEquals(bad, t.getValue("0D").getInt("colour"))
        assertFalse(t.getValue("SPDA").getBoolean("breached")); assertEquals(ok, t.getValue("SPDA").getInt("colour"))
        // The SPDA tile also carries its limit and the classic style.
        assertEquals(100, t.getValue("SPDA").getInt("limit")); assertEquals("classic", t.getValue("SPDA").getString("style"))
        assertTrue(t.getValue("KMPL").getBoolean("breached")); assertEquals(ObdLink.mileageBadColour(app), t.getValue("KMPL").getInt("colour"))
        assertFalse(t.getValue("KMPL5").getBoolean("breached")); assertEquals(ObdLink.mileageOkColour(app), t.getValue("KMPL5").getInt("colour"))
        // 0C has no limit, so its tile has no colour at all.
        assertFalse(t.getValue("0C").has("colour"))
        // limits of 0 turn the checks off; readings 6 s old are not shown
        app.getSharedPreferences("obd", 0).edit().putInt("maxSpeed", 0).putInt("minMileage", 0).apply()
        // With both limits at 0, even 180 and 3.0 get no colour and no breached flag.
        t = tiles(mapOf("0D" to 180.0, "KMPL" to 3.0))
        assertFalse(t.getValue("0D").has("colour")); assertFalse(t.getValue("KMPL").has("breached"))
        // Readings 6 s old leave the tile without a value.
        t = tiles(mapOf("0D" to 50.0), age = 6_000)
        assertFalse(t.getValue("0D").has("value"))
    }

    @Test fun readingsPickerStopsAtEight() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val all = ObdParams.ALL
        val selected = ArrayList<String>()
        val checked = BooleanArray(all.size)
        // The listener shares selected and checked with the dialog, which lets it undo a tick past
        // the cap.
        val listener = ObdParamPickListener(all, selected, checked)
        val dialog = AlertDialog.Builder(activity).setMultiChoiceItems(all.map { it.name }.toTypedArray(), checked, listener).show()
        // Ticks the first nine items as a user would: the flag array, the list view and the
        // listener callback all change together.
        for (i in 0 until 9) { checked[i] = true; dialog.listView.setItemChecked(i, true); listener.onClick(dialog, i, true) }
        assertEquals(all.take(8).map { it.id }, selected)
        // The ninth tick is rolled back in both the array and the list, leaving eight selected.
        assertFalse(checked[8]); assertFalse(dialog.listView.isItemChecked(8))
        // Confirming stores the selection as the monitored ids, which ObdLink.monitorIds then
        // returns in the same order.
        MonitorIdsSetter(selected, activity) {}.onClick(dialog, 0)
        assertEquals(all.take(8).map { it.id }, ObdLink.monitorIds(activity))
    }
}
