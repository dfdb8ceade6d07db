/*
 * Checks StartActivity, the entry screen: a clean start hands off to CarActivity in a new task,
 * while a crash recorded by CrashGuard keeps an error screen open whose Copy, Share, Save, Clear
 * and Open app buttons each do their job. The "show" extra opens the same screen for the error log
 * alone, and saving falls back to the app's external files when the Downloads write fails. The
 * texts and buttons helpers find views by their visible text, so the tests depend on the button
 * labels.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun texts(a: Activity): Map<String, TextView> {
        val found = LinkedHashMap<String, TextView>()
        // Walks the tree depth-first; a LinkedHashMap keeps the order in which each text was first
        // met, and a later view with the same text replaces the earlier view without moving its
        // key.
        fun walk(v: View) { if (v is TextView) found[v.text.toString()] = v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView)
        return found
    }
    private fun buttons(a: Activity) = texts(a).filterValues { it is Button }

    @Test fun aCleanStartOpensTheCarScreenInANewTask() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Reading nextStartedActivity consumes it, so each later read gets the next launch.
        val next = shadowOf(start).nextStartedActivity
        assertEquals(CarActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(start.isFinishing)
    }

    @Test fun aPendingCrashShowsTheErrorScreenWhoseButtonsWork() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // One crash plus an older log line, so the screen has both a crash section and a log.
        CrashGuard.record(app, "test", IllegalStateException("boom"))
        CrashGuard.append(app, "ERROR", "an older note")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // With a crash pending, the screen stays open instead of handing off.
        assertFalse(start.isFinishing)
        val b = buttons(start)
        // Labels in tree order, which is the on-screen order of the buttons.
        assertEquals(listOf("Copy", "Share", "Save", "Clear", "Open app"), b.keys.toList())
        assertTrue(start.body.text.contains("LAST CRASH") && start.body.text.contains("boom"))

        b.getValue("Copy").performClick()
        val clip = (start.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("boom"))
        assertEquals("Error report copied", ShadowToast.getTextOfLatestToast())

        b.getValue("Share").performClick()
        val chooser = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the sending intent, whose text carries the report.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom"))

        val saved = java.io.ByteArrayOutputStream()
        // Registers an output stream for Downloads item 1, so the report that Save writes lands in
        // this buffer.
        shadowOf(start.contentResolver).registerOutputStream(android.net.Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved)
        b.getValue("Save").performClick()
        assertTrue(saved.toString().contains("boom"))
        assertEquals("Saved to Download/myCarConnect-car-errors.txt", ShadowToast.getTextOfLatestToast())

        // Open app deletes the crash file but keeps the error log, then starts the car screen and
        // finishes.
        b.getValue("Open app").performClick()
        assertFalse(File(start.filesDir, "crash.txt").exists())
        assertTrue(File(start.filesDir, "errors.txt").exists())
        assertEquals(CarActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        assertTrue(start.isFinishing)
    }

    @Test fun theShowExtraListsTheLogAndClearEmptiesIt() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        CrashGuard.append(app, "ERROR", "handled in main: x")
        // The extra opens the log even with no crash pending, so no crash section is shown.
        val start = Robolectric.buildActivity(StartActivity::class.java, Intent().putExtra("show", true)).setup().get()
        assertTrue("Error log" in texts(start))
        assertFalse(start.body.text.contains("LAST CRASH"))
        assertTrue(start.body.text.contains("handled in main: x"))
        buttons(start).getValue("Clear").performClick()
        assertFalse(File(start.filesDir, "errors.txt").exists())
        // After Clear the log file is gone and the body shows the log header followed by "(none)".
        assertTrue(start.body.text.endsWith("ERROR LOG (oldest first)\n(none)\n"))
    }

    /** Saving falls back to the app's own files when the Downloads write fails. */
    @Test fun aFailedDownloadsWriteSavesInTheAppsOwnFiles() {
        val start = Robolectric.buildActivity(StartActivity::class.java, Intent().putExtra("show", true)).setup().get()
        // The stream registered for Downloads item 1 throws on every write, so saveNow has to take
        // its fallback path.
        shadowOf(start.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(start.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1),
            object : OutputStream() { override fun write(b: Int) = throw IOException("no space left") })
        start.saveNow()
        // The fallback file has the same name, in the app's external files directory.
        val saved = File(start.getExternalFilesDir(null), "myCarConnect-car-errors.txt")
        assertTrue(saved.readText().contains("ERROR LOG"))
        assertEquals("Saved to " + saved.absolutePath, ShadowToast.getTextOfLatestToast())
    }
}
