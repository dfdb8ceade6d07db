/*
 * Each rotation-vector event is turned into a rotation matrix. A reference axis is chosen from the
 * current display rotation and compared with the axis through the screen. The flatter of the two
 * gives the bearing saved as sensorHeading, which the activity's other heading timestamps can
 * suppress.
 */
package com.obtevan.kalaamscar.screen

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager
import com.obtevan.myandroidauto.CompassView
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Turns the phone's rotation vector sensor into a compass heading on [activity].
 * The sensor heading is only shown when neither a GPS course nor a phone heading
 * has been received within the last five seconds.
 */
class CarCompassListener(private val activity: CarActivity) :
    SensorEventListener {

    /**
     * Reused buffer that is overwritten on every event.
     */
    private val rotationMatrix = FloatArray(9)

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

        // Read on every event, so the chosen axis follows orientation changes.
        val rotation = try {
            @Suppress("DEPRECATION")
            activity.compassView.context
                .getSystemService(WindowManager::class.java)
                .defaultDisplay.rotation
        } catch (e: Exception) { Surface.ROTATION_0 } // display unavailable; default to ROTATION_0

        // The axis passed depends on screen orientation; for example, ROTATION_90 passes +X.
        val up = when (rotation) {
            Surface.ROTATION_90  -> CompassView.deviceHeading(rotationMatrix, 1f, 0f, 0f)
            Surface.ROTATION_180 -> CompassView.deviceHeading(rotationMatrix, 0f, -1f, 0f)
            Surface.ROTATION_270 -> CompassView.deviceHeading(rotationMatrix, -1f, 0f, 0f)
            else                 -> CompassView.deviceHeading(rotationMatrix, 0f, 1f, 0f)
        }

        // The -Z axis is used as an alternative because the up axis loses its horizontal length
        // when the phone is upright.
        val face = CompassView.deviceHeading(rotationMatrix, 0f, 0f, -1f)

        // Use whichever axis has the larger horizontal projection
        val axis = if (face[0] * face[0] + face[1] * face[1] >
                     up[0]  * up[0]   + up[1]  * up[1]) face else up

        // Normalised into the range 0 to 360; for example, -90 becomes 270.
        val deg = Math.toDegrees(atan2(axis[0].toDouble(), axis[1].toDouble()))
        activity.sensorHeading = ((deg + 360) % 360).toFloat()

        val now = SystemClock.elapsedRealtime()
        // A GPS course or a phone heading under 5000 ms old suppresses this.
        if (activity.showCompass &&
            now - activity.gpsCourseAt >= 5000 &&
            now - activity.phoneHeadingAt >= 5000
        ) {
            activity.compassView.heading = activity.sensorHeading
        }
        // The tilt: the climb of the axis into the screen (the car's forward on an upright unit)
        // and the dip of the screen's right edge, whose axis follows the display rotation as up does.
        val right = when (rotation) { Surface.ROTATION_90 -> 0f to -1f; Surface.ROTATION_180 -> -1f to 0f; Surface.ROTATION_270 -> 0f to 1f; else -> 1f to 0f }
        activity.compassView.slope = Math.toDegrees(asin((-rotationMatrix[8]).coerceIn(-1f, 1f).toDouble())).toFloat()
        activity.compassView.roll = Math.toDegrees(asin((-(rotationMatrix[6] * right.first + rotationMatrix[7] * right.second)).coerceIn(-1f, 1f).toDouble())).toFloat()
        activity.compassView.sensorTilt = true
        activity.updateCompassOverlay(); activity.updateInclinationOverlay()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { /* unused */ }
}
