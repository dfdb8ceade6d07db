/*
 * The start-show slot workers. SlideUrlLoadTask runs replace (SlideWriter.kt) for one slot off
 * the main thread and hands the outcome to SlideRunnable's reload mode; SlideProgressRunnable
 * redraws one slot while a paste is loading, and SlideReportRunnable shows what went wrong in a
 * paste.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/** Loads one slot's URL, then reloads the slot (and reports an error) through SlideRunnable. */
class SlideUrlLoadTask(
    private val activity: CarActivity,
    private val slot: Int,
    private val url: String,
    private val boxEdge: Int,
    private val page: FrameLayout,
    private val notes: ArrayList<TextView>,
    private val root: ViewGroup,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
    private val density: Float,
) : Runnable {
    override fun run() {
        val err = try {
            replace(activity, slot, url, boxEdge)
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        activity.handler.post(SlideRunnable(page, slot, err, activity, notes, root, images, thumbs, url, density))
    }
}

/** Redraws one slot from disk while a paste goes on, unless the page was closed meanwhile. */
class SlideProgressRunnable(
    private val slot: Int,
    private val root: ViewGroup,
    private val page: FrameLayout,
    private val activity: CarActivity,
    private val notes: ArrayList<TextView>,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
) : Runnable {
    override fun run() {
        if (page.parent != null) CarActivity.showSlideSettingsLoad(slot, root, page, activity, notes, images, thumbs)
    }
}

/** Shows the paste's errors in a dialog whose text can be copied, if the page is still open. */
class SlideReportRunnable(
    private val page: FrameLayout,
    private val activity: CarActivity,
    private val errs: List<String>,
    private val density: Float,
) : Runnable {
    override fun run() {
        if (page.parent == null) return
        val body = TextView(activity)
        body.text = errs.joinToString("\n\n")
        body.setTextIsSelectable(true)
        val pad = (20 * density).toInt()
        body.setPadding(pad, pad, pad, 0)
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
