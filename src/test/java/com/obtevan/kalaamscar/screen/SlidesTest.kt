/*
 * Drives the slideshow paste and single-URL dialog listeners on twelve note and image slots, all
 * pointed at loopback URLs on port 1 where loading is expected to fail. A worker thread reports
 * the results in a dialog, which report() waits for and reads.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SlidesTest {
    /**
     * The activity is built but never set up; it serves only as the context for the views.
     */
    private val activity = Robolectric.buildActivity(CarActivity::class.java).get()
    private val root = FrameLayout(activity)
    private val page = FrameLayout(activity).also { root.addView(it) }
    /**
     * Twelve slots each for notes, images and thumbnails, matching the limit the paste test
     * checks.
     */
    private val notes = ArrayList(List(12) { TextView(activity) })
    private val images = ArrayList(List(12) { ImageView(activity) })
    private val thumbs = arrayOfNulls<Bitmap>(12)

    // Waits for the worker thread's report dialog and returns its text.
    private fun report(): String {
        // At most 500 rounds of 10 ms, about 5 s, idling the main looper so the worker's posted
        // dialog can appear.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val dlg = ShadowAlertDialog.getLatestAlertDialog()
            // The report dialog's view is a TextView, so its text is the whole report.
            if (dlg != null) return (shadowOf(dlg).view as TextView).text.toString()
            Thread.sleep(10)
        }
        throw AssertionError("no report")
    }

    @Test fun aPasteFillsAtMostTwelveSlotsAndSaysHowManyGotNoUrl() {
        val field = EditText(activity).apply { setText((1..15).joinToString("\n") { "http://127.0.0.1:1/$it.jpg" }) }
        SlidePasteOkListener(field, root, notes, activity, page, images, thumbs, 1f).onClick(AlertDialog.Builder(activity).create(), 0)
        val text = report()
        // Fifteen lines fill only slots 1 to 12; the 13th URL is never mentioned.
        assertTrue(text, text.contains("12: ") && !text.contains("13: ") && !text.contains("/13.jpg"))
        // With all twelve slots given a URL, no count of empty slots is added, and the three extra
        // URLs are not reported as one.
        assertFalse(text, text.contains(activity.getString(R.string.slides_paste_extra, 3)))
        // Clears the first dialog so that report() waits for the new one.
        ShadowAlertDialog.reset()
        // URLs separated by spaces split as well: 2 URLs leave 12 - 2 = 10 slots without one,
        // which is the count expected below.
        field.setText("http://127.0.0.1:1/a.jpg http://127.0.0.1:1/b.jpg")
        SlidePasteOkListener(field, root, notes, activity, page, images, thumbs, 1f).onClick(AlertDialog.Builder(activity).create(), 0)
        assertTrue(report().endsWith(activity.getString(R.string.slides_paste_extra, 10)))
    }

    @Test fun aFailedSlotLoadShowsItsErrorAndUrl() {
        // The spaces around the URL are trimmed before it is used.
        val field = EditText(activity).apply { setText(" http://127.0.0.1:1/bad.jpg ") }
        SlideUrlOkListener(field, notes, 4, root, activity, page, images, thumbs, 1f).onClick(AlertDialog.Builder(activity).create(), 0)
        // The slot's note shows an ellipsis at once, before the worker finishes.
        assertTrue(notes[4].text == "…")
        // The report ends with a blank line and then the trimmed URL.
        assertTrue(report().endsWith("\n\nhttp://127.0.0.1:1/bad.jpg"))
    }
}
