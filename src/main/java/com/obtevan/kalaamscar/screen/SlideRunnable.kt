/*
 * Runs one of two slide-editing jobs picked by the constructor: applying a list of pasted URLs
 * slot by slot, or refreshing one slot's settings view after a load and showing any error in a
 * dialog. The first constructor sets mode 0 and the second mode 1. They store the note and image
 * view lists in swapped fields, so run casts each field according to its mode. View updates are
 * posted to activity.handler or built as dialogs rather than changed through the fields directly.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.mycarconnect.car.sideload.R

class SlideRunnable : Runnable {

    private var classId: Int = 0
    private var primary: Any? = null
    private var option: Int = 0
    private lateinit var notes: List<*>
    private lateinit var layout: FrameLayout
    private lateinit var images: ArrayList<*>
    private lateinit var thumbs: Array<Bitmap?>
    private var extra: Any? = null
    private lateinit var activity: CarActivity
    private lateinit var group: ViewGroup
    private var density: Float = 0f

    /**
     * Here images holds the note TextViews and extra the ImageViews, the reverse of the second
     * constructor.
     */
    constructor(
        urls: List<*>, act: CarActivity, boxEdge: Int, noteList: List<*>,
        wrap: FrameLayout, noteViews: ArrayList<TextView>, root: ViewGroup,
        imageViews: ArrayList<ImageView>, cur: Array<Bitmap?>, dp: Float,
    ) : super() {
        classId = 0
        primary = urls
        activity = act
        option = boxEdge
        notes = noteList
        layout = wrap
        images = noteViews
        group = root
        extra = imageViews
        thumbs = cur
        density = dp
    }


    /**
     * option is the slot index, primary the error text or null, and extra the URL shown with the
     * error.
     */
    constructor(
        wrap: FrameLayout, slot: Int, err: String?, act: CarActivity,
        noteViews: ArrayList<TextView>, root: ViewGroup, imageViews: ArrayList<ImageView>,
        cur: Array<Bitmap?>, url: String?, dp: Float,
    ) : super() {
        classId = 1
        layout = wrap
        option = slot
        primary = err
        activity = act
        notes = noteViews
        group = root
        images = imageViews
        thumbs = cur
        extra = url
        density = dp
    }

    override fun run() {
        // classId 0 applies pasted lines, any other value reloads the page and reports an error
        when (classId) {
            0 -> {
                val imageViews = extra as ArrayList<ImageView>
                val urls = primary as List<String>
                val errs = ArrayList<String>()
                var si = 0
                // URLs fill slots in order from 0; a failure in one slot is recorded and the loop
                // moves on to the next.
                for (url in urls) {
                    val at = si++
                    try {
                        replace(activity, at, url, option)
                    } catch (e: Exception) {
                        // Reports use 1-based numbers, so a failure at slot 2 reads as "3:"
                        // followed by the message and, on a new line, the URL.
                        errs.add("${at + 1}: ${e.message ?: e}\n$url")
                    }
                    // Progress is posted for every slot, failed ones included.
                    activity.handler.post(
                        SlideProgressRunnable(
                            at, group, layout, activity, images as ArrayList<TextView>, imageViews, thumbs,
                        ),
                    )
                }
                // With 5 notes and 3 URLs the message is formatted with 2, the count of notes that
                // received no URL.
                if (notes.size > urls.size) {
                    errs.add(activity.getString(R.string.slides_paste_extra, notes.size - urls.size))
                }
                if (errs.isNotEmpty()) {
                    activity.handler.post(
                        SlideReportRunnable(layout, activity, errs, density),
                    )
                }
                return
            }
            else -> {
                val url = extra as String
                // If the panel was detached meanwhile, nothing is refreshed and no dialog is
                // shown.
                if (layout.parent != null) {
                    CarActivity.showSlideSettingsLoad(option, group, layout, activity, notes as ArrayList<TextView>, images as ArrayList<ImageView>, thumbs)
                    val err = primary as String?
                    if (err != null) {
                        val dlg = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        val body: TextView = TextView(activity)
                        body.text = "${err}\n\n${url}"
                        body.setTextIsSelectable(true)
                        // 20 dp converted by density, so with density 2 the body gets 40 px on
                        // left, top and right; the bottom stays 0.
                        val dp = (20 * density).toInt()
                        body.setPadding(dp, dp, dp, 0)
                        dlg.setView(body)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
            }
        }
    }
}
