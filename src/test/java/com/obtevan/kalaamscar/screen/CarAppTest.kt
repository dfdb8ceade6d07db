package com.obtevan.kalaamscar.screen

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = CarApp::class)
class CarAppTest {
    /** The main loop survives five throwables within 10 s (logged and told), the sixth crashes. */
    @Test fun theMainLoopSurvivesFiveThrowablesAndTheSixthCrashes() {
        val app = RuntimeEnvironment.getApplication() as CarApp
        // what CarApp put first in the main queue
        val head = android.os.MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
        val guard = (head.get(Looper.getMainLooper().queue) as android.os.Message).callback as SharedTask
        assertEquals(8, guard.classId)
        val told = ArrayList<String>()
        CrashGuard.onSurvived = { told.add(it) }
        // The host's main looper keeps a throwable to itself (and waits), so CarApp's guard runs
        // the loop of a thread of its own, whose host looper lets the throwable through.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true)
        var crash: Throwable? = null
        Thread {
            Looper.prepare()
            val loop = Handler(Looper.myLooper()!!)
            for (n in 1..6) loop.post { throw IllegalStateException("slip $n") }
            try { guard.run() } catch (t: Throwable) { crash = t }
        }.apply { start(); join(30_000) }
        ShadowPausedLooper.setIgnoreUncaughtExceptions(false)
        assertEquals("slip 6", crash?.message)
        assertEquals(5, told.size)
        assertTrue(told[4].startsWith("handled in main: java.lang.IllegalStateException: slip 5"))
        assertEquals(5, File(app.filesDir, "errors.txt").readLines().count { it.contains("handled in main") })
        assertFalse(File(app.filesDir, "crash.txt").exists())
    }

    /** A crash no one catches is recorded, so the next start shows the error screen. */
    @Test fun anUncaughtCrashIsRecordedForTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        Thread({ throw IllegalArgumentException("fatal") }, "worker").apply { start(); join() }
        val pending = CrashGuard.pending(app)!!
        assertTrue(pending.contains("crash in thread worker") && pending.contains("fatal"))
        assertTrue(app.getSharedPreferences("link", 0).getString("crash", "")!!.contains("fatal"))
    }
}
