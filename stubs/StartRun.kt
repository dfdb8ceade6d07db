/*
 * Stands in for the Android system around the app in the start run (README): a launcher tap on
 * StartActivity, the activity manager starting what the app asks for (the car screen, the service,
 * the binding), a bonded ELM327 Bluetooth adapter (stubs.Elm327), and a screen to look at
 * (screenshots under target/start). It holds no app logic; settings point the app at the stand-ins.
 * Run by start.sh as `mvn surefire:test -Dtest=StartRun`; not part of the test suite.
 */
package stubs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.ScreenService
import com.obtevan.kalaamscar.screen.StartActivity
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    private val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
    private var shots = 0

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView
        if (view.width == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "%02d-%s.png".format(++shots, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS)
        // settings a driver or the defaults would give, pointed at this machine's stand-ins
        val link = app.getSharedPreferences("link", 0).edit()
        System.getProperty("start.phone")?.let { link.putString("manual", it) }
        System.getProperty("start.pin")?.let { link.putString("pin", it) }
        System.getProperty("start.tiles")?.let { link.putString("tileUrl", it) }
        System.getProperty("start.photos")?.let { link.putString("photosUrl", it) }
        System.getProperty("start.radio")?.let { link.putString("radioUrl", it) }
        link.commit()
        // the car's OBD adapter: a bonded Bluetooth device whose RFCOMM streams reach the ELM327 stand-in
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val elm = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B")
        shadowOf(elm).setName("OBDII")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(elm))
        val socket = elm.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        Elm327().start(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        app.getSharedPreferences("obd", 0).edit().putString("target", "bt:00:1D:A5:68:98:8B").putString("label", "OBDII").commit()

        // the service the car screen starts and binds
        val service = Robolectric.buildService(ScreenService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ScreenService::class.java), service.onBind(null))
        // the launcher tap
        Robolectric.buildActivity(StartActivity::class.java).setup()
        val car = Robolectric.buildActivity(CarActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        var nextShot = 0L
        while (System.currentTimeMillis() < end && !car.isFinishing) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 1) }
            if (System.currentTimeMillis() >= nextShot) { shot(car, "car"); nextShot = System.currentTimeMillis() + 5000 }
        }
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.forEach {
            println("NOTIFICATION " + it.extras.getCharSequence("android.title") + ": " + it.extras.getCharSequence("android.text"))
        }
        shot(car, "end")
    }
}
