/*
 * Stands in for the Android system around the app in the start run (README): a launcher tap on
 * StartActivity, the activity manager starting what the app asks for (the car screen, the service,
 * the binding), a bonded ELM327 Bluetooth adapter (stubs.Elm327), and a screen to look at
 * (screenshots under target/start). It holds no app logic; settings point the app at the stand-ins.
 * Run by start.sh as `mvn surefire:test -Dtest=StartRun`; not part of the test suite.
 */
package stubs

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.net.HttpURLConnection
import java.net.URL
import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.ScreenService
import com.obtevan.kalaamscar.screen.StartActivity
import com.obtevan.myandroidauto.SplashView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    private val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
    private var shots = 0

    private fun shot(activity: Activity, name: String) = shotView(activity.window.decorView, name)

    private fun shotView(view: View, name: String) {
        if (view.width == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "%02d-%s.png".format(++shots, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun run() {
        ShadowLog.stream = System.out
        // animations off, as a unit's developer options allow: each frame of an endless blink would
        // otherwise move the host's looper clock on, ahead of real time
        ValueAnimator.setDurationScale(0f)
        // the device's media player is Robolectric's stand-in, told that each source is a 1.5 s clip:
        // here the app hands it only the spoken directions' clips, as ExoPlayer plays the music
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 100) }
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

        this.app = app
        clock = System.currentTimeMillis()
        launch()
        // the driver's tour once the phone has linked and the start clock has closed by itself
        run(30_000) { service.connected && car.findViewById<View>(R.id.startClock).visibility != View.VISIBLE }
        shot(car, "linked")
        for (label in listOf("Only map", "Only audio", "Only OBD", "Clock", "Photos", "Only compass", "Map + audio", "Layout slideshow", "Dashboard")) {
            openMenu()
            if (label == "Only map") shot(car, "menu")
            pick(label)
            run(if (label == "Only map") 2500 else 1500); shot(car, label.replace(' ', '-'))
            if (label == "Only map") { car.findViewById<View>(R.id.navStart).takeIf { it.isShown }?.performClick() ?: println("TOUR START not shown"); run(10_000); shot(car, "route") }
        }
        // the web share switched on from the OBD buttons' dialog, and read back from this machine
        car.findViewById<View>(R.id.obdWeb).performClick(); run(500)
        ShadowDialog.getLatestDialog()?.let { d ->
            find(d.window!!.decorView) { it is CompoundButton }?.performClick(); run(1000)
            shotView(d.window!!.decorView, "webshare")
            for (path in listOf("/", "/state")) println("WEBSHARE GET $path: " + (URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection).run { "$responseCode " + inputStream.bufferedReader().readText().take(300) })
            d.dismiss()
        }
        // the phone's screen mirrored, and a stroke on it sent back; the device's video decoder and the
        // compositor's surface for the mirror view are Robolectric's stand-ins
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 64) { _, out -> out.put(1) })
        car.findViewById<TextureView>(R.id.mirrorView).setSurfaceTexture(SurfaceTexture(0))
        openMenu(); pick("Mirror Screen"); run(3000)
        val surface = car.findViewById<View>(R.id.mirrorView)
        val t0 = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 50L, action, surface.width * (0.3f + 0.1f * i), surface.height * 0.5f, 0)); run(60)
        }
        run(3000); shot(car, "mirror")
        // leaving the mirror for the dashboard stops it
        openMenu(); pick("Dashboard"); run(1500)
        // the start show: the first slot set from the web gallery's image address
        System.getProperty("start.photos")?.let { gallery ->
            openMenu(); pick(car.getString(R.string.slides_title)); run(1000)
            val editor = (car.content.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }
            (find(editor) { it is TextView && it.text.toString() == "1" }?.parent as View?)?.performClick(); run(500)
            val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            (find(d.window!!.decorView) { it is EditText } as EditText?)?.setText(gallery + "img/0/1.jpg")
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); run(5000)
            shot(car, "start-show-editor")
            find(editor) { it.contentDescription == car.getString(android.R.string.cancel) }?.performClick(); run(500)
        }
        // a YouTube quick pick from the tiles panel, then an eighth OBD reading chosen on the car
        val yt = car.findViewById<ViewGroup>(R.id.ytList)
        car.findViewById<View>(R.id.barTiles).performClick(); run(500); run(5000) { yt.childCount > 1 }
        yt.getChildAt(yt.childCount - 2)?.performClick(); run(4000); shot(car, "youtube")
        println("TOUR playing " + service.state?.optJSONObject("music")?.optJSONObject("item")?.optString("title"))
        // a state fetched before the car's next post can undo a pick: the driver picks again then
        for (attempt in 1..3) if (com.obtevan.myandroidauto.obd.ObdLink.monitorIds(app).size < 8) {
            car.findViewById<View>(R.id.obdReadings).performClick(); run(500)
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).let { shadowOf(it).clickOnItem(11); it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            run(6000); println("TOUR readings, pick $attempt: " + com.obtevan.myandroidauto.obd.ObdLink.monitorIds(app))
        }
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        var nextShot = 0L
        while (System.currentTimeMillis() < end && !car.isFinishing) {
            run(200)
            if (System.currentTimeMillis() >= nextShot) { shot(car, "car"); nextShot = System.currentTimeMillis() + 10_000 }
        }
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.forEach {
            println("NOTIFICATION " + it.extras.getCharSequence("android.title") + ": " + it.extras.getCharSequence("android.text"))
        }
        shot(car, "end")
        // the driver leaves: the screen closes and the service stops (it says bye to the phone)
        car.finish(); service.onDestroy(); Thread.sleep(2500)
        // the next start, knowing no phone or PIN, with the phone joining the car's Wi-Fi a little later:
        // the splash, the start clock with the start show while the app looks for the phone, then the
        // driver pastes the phone's pairing text into the connect panel's address field
        app.getSharedPreferences("link", 0).run { edit().apply { all.keys.filter { it == "manual" || it == "last" || it == "chosen" || it.startsWith("pin") }.forEach { remove(it) } }.commit() }
        phoneWifi(false)
        launch(); run(10_000) { find(car.window.decorView) { it is SplashView } == null }; run(3000); shot(car, "next-start")
        phoneWifi(true)
        car.findViewById<View>(R.id.startStatus).performClick(); car.findViewById<View>(R.id.connectManual).performClick()
        car.findViewById<EditText>(R.id.manualAddress).setText("Car link: http://${System.getProperty("start.phone")}:8765  PIN ${System.getProperty("start.pin")}")
        run(500); shot(car, "paste"); car.findViewById<View>(R.id.manualConnect).performClick()
        run(60_000) { service.connected && car.findViewById<View>(R.id.startClock).visibility != View.VISIBLE }; shot(car, "next-start-linked")
        println("TOUR pasted link: connected=${service.connected} base=${service.link.baseUrl} pin=${app.getSharedPreferences("link", 0).getString("pin", null)}")
        car.finish(); service.onDestroy(); Thread.sleep(2500)
    }

    /** The layout menu opened afresh, as it closes by itself 6 s after opening. */
    private fun openMenu() { car.layoutMenu?.dismiss(); car.findViewById<View>(R.id.mirrorSwitch).performClick(); run(800) }
    private fun pick(label: String) = find(car.layoutMenu?.contentView) { it.contentDescription == label }?.performClick() ?: println("TOUR no menu entry $label")

    /** The phone's side of start.sh's network link (the veth pair to its namespace) goes down or up. */
    private fun phoneWifi(up: Boolean) { ProcessBuilder("ip", "link", "set", "carveth0", if (up) "up" else "down").inheritIO().start().waitFor() }

    /** The launcher tap: the car screen it opens, and the service that screen starts and binds. */
    private fun launch() {
        service = Robolectric.buildService(ScreenService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ScreenService::class.java), service.onBind(null))
        Robolectric.buildActivity(StartActivity::class.java).setup()
        car = Robolectric.buildActivity(CarActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private lateinit var app: android.app.Application
    private lateinit var service: ScreenService
    private lateinit var car: CarActivity

    /** Runs the main looper alongside real time, doing what the system does for the app meanwhile. */
    private fun run(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(20)
            // the looper's clock follows real time, in steps of at most 100 ms so slow frames cannot snowball
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clock).coerceAtMost(100))); clock = now
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 1) }
            if (::service.isInitialized && service.speaking != speaking) {
                speaking = service.speaking; println("TOUR spoken direction ${if (speaking) "starts" else "ends"}: music volume ${service.player.volume}")
            }
            // the display: the screen is drawn ten times a second, as frames are on the unit
            if (now - frameAt >= 100 && ::car.isInitialized && car.window.decorView.width > 0) {
                frameAt = now
                val view = car.window.decorView
                if (display?.width != view.width || display?.height != view.height) display = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(display!!))
            }
        }
    }
    private var clock = System.currentTimeMillis()
    private var frameAt = 0L
    private var speaking = false
    private var display: Bitmap? = null

    private fun find(view: View?, test: (View) -> Boolean): View? {
        if (view == null) return null
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }
}
