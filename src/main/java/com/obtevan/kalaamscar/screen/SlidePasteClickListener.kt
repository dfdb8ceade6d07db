/*
 * Opens a multi-line dialog where many image URLs can be pasted at once. OK passes the field and
 * the shared slide state to SlidePasteOkListener, which splits the text and starts loading, and
 * cancel discards the text. Unlike the single-slot dialog, it has no slot number and no reset
 * option.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mycarconnect.car.sideload.R

class SlidePasteClickListener(
    private val activity: CarActivity,
    private val density: Float,
    private val root: ViewGroup,
    private val notes: ArrayList<TextView>,
    private val page: FrameLayout,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // One box for up to twelve whitespace-separated URLs.
        val field = EditText(activity).apply {
            hint = activity.getString(R.string.slides_paste_hint)
            // TOP gravity makes the text start on the first line of the box instead of being
            // centred vertically.
            gravity = Gravity.TOP
            minLines = 8
            // With the minimum and maximum both at eight, the box keeps a fixed height and longer
            // input scrolls inside it.
            maxLines = 8
            isVerticalScrollBarEnabled = true
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Uses the same padding rule as the single-slot dialog: 20 × density truncated to
        // pixels.
        val pad = (20 * density).toInt()
        val wrap = FrameLayout(activity).apply {
            setPadding(pad, 0, pad, 0)
            addView(field)
        }
        AlertDialog.Builder(
            activity, android.R.style.Theme_DeviceDefault_Dialog_Alert,
        ).setTitle(R.string.slides_paste_title)
            .setView(wrap)
            .setPositiveButton(android.R.string.ok,
                SlidePasteOkListener(
                    field,
                    root,
                    notes,
                    activity,
                    page,
                    images,
                    thumbs,
                    density,
                ))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
