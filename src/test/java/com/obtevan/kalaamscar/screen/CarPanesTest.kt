package com.obtevan.kalaamscar.screen

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class CarPanesTest {
    private var service: ScreenService? = null
    @After fun stop() { service?.onDestroy() }

    @Test fun thePhonesClockIsKeptForTheClockPane() {
        service = TestCar.service()
        StateUpdate(service!!, JSONObject().put("phone", JSONObject().put("now", System.currentTimeMillis() + 3_600_000).put("tz", "Asia/Kolkata")), 0, 0, null).run()
        val prefs = service!!.getSharedPreferences("link", 0)
        assertEquals("Asia/Kolkata", prefs.getString("clockTz", null))
        assertEquals(3_600_000.0, prefs.getLong("clockOffset", 0).toDouble(), 2000.0)
    }

    @Test fun theSensorTurnsTheCompassOnlyWhenNoHeadingIsUnder5sOld() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        service = TestCar.service()
        val car = TestCar.screen()
        assertTrue(CarActivity.compassAvailable(null))
        car.pickLayout("compass")
        assertEquals(View.VISIBLE, car.compassPane.visibility)
        val event = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).setTimestamp(1).build()
        val now = SystemClock.elapsedRealtime()
        for ((gps, phone, turns) in listOf(Triple(9000L, 4999L, false), Triple(9000L, 5000L, true), Triple(4999L, 9000L, false), Triple(5000L, 9000L, true))) {
            car.compassView.heading = 10f
            car.gpsCourseAt = now - gps; car.phoneHeadingAt = now - phone
            shadowOf(sm).sendSensorEventToListeners(event)
            assertNotEquals(10f, car.sensorHeading)
            assertEquals("gps $gps phone $phone", if (turns) car.sensorHeading else 10f, car.compassView.heading)
        }
    }
}
