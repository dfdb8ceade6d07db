package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.mycarconnect.car.sideload.R

/**
 * Two modes chosen by the constructor. The untyped fields primary and extra mean different things
 * in each mode.
 */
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
     * Paste mode: primary holds the pasted lines, and extra holds the bitmap list handed to each
     * progress update.
     */
    constructor(
        label: List<*>, act: CarActivity, pref: Int, slots: List<*>,
        wrap: FrameLayout, slotViews: ArrayList<TextView>, root: ViewGroup,
        bmps: ArrayList<ImageView>, cur: Array<Bitmap?>, dp: Float,
    ) : super() {
        classId = 0
        primary = label
        activity = act
        option = pref
        notes = slots
        layout = wrap
        images = slotViews
        group = root
        extra = bmps
        thumbs = cur
        density = dp
    }


    /**
     * Reload mode: primary is an error message or null, and extra is the text shown under that
     * message.
     */
    constructor(
        wrap: FrameLayout, pref: Int, tag: String?, act: CarActivity,
        slots: ArrayList<TextView>, root: ViewGroup, slotViews: ArrayList<ImageView>,
        cur: Array<Bitmap?>, customUrl: String?, dp: Float,
    ) : super() {
        classId = 1
        layout = wrap
        option = pref
        primary = tag
        activity = act
        notes = slots
        group = root
        images = slotViews
        thumbs = cur
        extra = customUrl
        density = dp
    }

    override fun run() {
        // classId 0 applies pasted lines, any other value reloads the page and reports an error
        when (classId) {
            0 -> {
                val label = extra as ArrayList<ImageView>
                val labels = primary as List<String>
                val errs = ArrayList<String>()
                var si = 0
                for (raw in labels) {
                    // at is zero-based and reports use at + 1, so the third line is reported as
                    // "3:".
                    val at = si++
                    val url = raw
                    try {
                        replace(activity, at, url, option)
                    } catch (e: Exception) {
                        errs.add("${at + 1}: ${e.message ?: e}\n$url")
                    }
                    // Progress is posted for every line, failed or not, so each slot gets
                    // refreshed.
                    activity.handler.post(
                        SlideProgressRunnable(
                            at, group, layout, activity, images as ArrayList<TextView>, label, thumbs,
                        ),
                    )
                }
                // More slots than pasted lines: e.g. 5 slots and 3 lines reports 2. Those extra
                // slots are not touched here.
                if (notes.size > labels.size) {
                    errs.add(activity.getString(R.string.slides_paste_extra, notes.size - labels.size))
                }
                // The report is posted only when something went wrong.
                if (errs.isNotEmpty()) {
                    activity.handler.post(
                        SlideReportRunnable(layout, activity, errs, density),
                    )
                }
                return
            }
            else -> {
                val tag = extra as String
                // A detached layout means the screen was left meanwhile, so there is no reload and
                // no dialog.
                if (layout.parent != null) {
                    CarActivity.showSlideSettingsLoad(option, group, layout, activity, notes as ArrayList<TextView>, images as ArrayList<ImageView>, thumbs)
                    // A null error reloads silently without a dialog.
                    val err = primary as String?
                    if (err != null) {
                        val dlg = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        val body: TextView = TextView(activity)
                        body.text = "${err}\n\n${tag}"
                        // Selectable so the message and text can be copied.
                        body.setTextIsSelectable(true)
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
