package com.obtevan.kalaamscar.screen

import android.animation.ValueAnimator
import android.content.ComponentName
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PhoneStandIn

/** The app as StartRun joins it, for tests: the phone stand-in on loopback, the service bound to the car screen. */
object TestCar {
    const val PIN = "4321"

    fun phone(): PhoneStandIn = PhoneStandIn(0, "127.0.0.1").apply { pin(PIN); start() }

    /** The service, already pointed at the phone (loopback is this device, so discovery would skip it). */
    fun service(phone: PhoneStandIn? = null): ScreenService {
        ended()
        val app = RuntimeEnvironment.getApplication()
        phone?.let { app.getSharedPreferences("link", 0).edit().putString("pin", PIN).commit() }
        val service = Robolectric.buildService(ScreenService::class.java).create().get().also { services.add(it) }
        phone?.let { service.link.baseUrl = "http://127.0.0.1:${it.port()}" }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ScreenService::class.java), service.onBind(null))
        return service
    }

    private val services = ArrayList<ScreenService>()

    /** Ends the services a test started (their media sessions are registered process-wide). */
    fun ended() { services.forEach { if (it.running) it.onDestroy() }; services.clear() }

    /** Animations jump to their end, as with animations off: a blink that never ends would otherwise run the clock on by itself. */
    fun screen(): CarActivity { ValueAnimator.setDurationScale(0f); return Robolectric.buildActivity(CarActivity::class.java).setup().get() }

    /** Runs the main looper alongside real time, as the device would. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clock).coerceAtMost(100))); clock = now
        }
    }
    private var clock = System.currentTimeMillis()

    /**
     * True once [what] has held at one of the service's changes, checked as each change ends: the test's
     * player can reach a track's end at once and move the phone on before the next look.
     */
    fun seen(service: ScreenService, what: () -> Boolean): () -> Boolean {
        var held = false
        service.listeners += object : ScreenService.Listener { override fun render() { if (what()) held = true } }
        return { held || what() }
    }

    /** Runs until [done] holds, failing after [ms]. */
    fun until(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); run(50) }
    }
}
