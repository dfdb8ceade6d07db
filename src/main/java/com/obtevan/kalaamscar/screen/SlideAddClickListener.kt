/*
 * Opens a dialog that asks for an image URL for one slideshow slot, shown in the title as slot +
 * 1. OK passes the field and the shared slide state to SlideUrlOkListener, and cancel simply
 * closes the dialog. A reset button appears only when the slot already has a file at
 * startshow/slotN.jpg in the app's files directory, which is the same path SlideResetListener
 * deletes.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mycarconnect.car.sideload.R
import java.io.File

class SlideAddClickListener(
    private val slot: Int,
    private val activity: CarActivity,
    private val density: Float,
    private val notes: ArrayList<TextView>,
    private val root: ViewGroup,
    private val page: FrameLayout,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Ask for an image URL for this slot.
        val field = EditText(activity).apply {
            hint = "https://"
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_URI or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // The side padding is 20 × density truncated to whole pixels, so 2.5 gives 50.
        val pad = (20 * density).toInt()
        // The padded wrapper keeps the field away from the dialog's edges.
        val wrap = FrameLayout(activity).apply {
            setPadding(pad, 0, pad, 0)
            addView(field)
        }
        // The builder is kept in a variable so the neutral button can be added conditionally
        // before show.
        val dlg = AlertDialog.Builder(
            activity, android.R.style.Theme_DeviceDefault_Dialog_Alert,
        ).setTitle(activity.getString(R.string.slides_ask, slot + 1))
            .setView(wrap)
            .setPositiveButton(
                android.R.string.ok,
                SlideUrlOkListener(
                    field,
                    notes,
                    slot,
                    root,
                    activity,
                    page,
                    images,
                    thumbs,
                    density,
                ),
            )
            .setNegativeButton(android.R.string.cancel, null)
        if (File(File(activity.filesDir, "startshow"),
                "slot$slot.jpg").exists()) {
            // Only offer reset when something is loaded.
            dlg.setNeutralButton(R.string.slides_reset,
                SlideResetListener(slot, root, page, activity,
                    notes, images, thumbs))
        }
        dlg.show()
    }
}
