/*
 * Handles OK in the single-URL dialog. It trims the entered text, marks the slot's note as loading
 * and starts a new background thread running SlideUrlLoadTask.
 */
package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class SlideUrlOkListener(
    private val field: EditText,
    private val notes: ArrayList<TextView>,
    private val slot: Int,
    private val root: ViewGroup,
    private val activity: CarActivity,
    private val page: FrameLayout,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
    private val density: Float,
) : DialogInterface.OnClickListener {

    override fun onClick(d: DialogInterface, w: Int) {
        val url = field.text.toString().trim()
        // Blank or whitespace-only input leaves the slot and its note unchanged.
        if (url.isEmpty()) return
        notes[slot].text = "…"
        // The larger root side becomes boxEdge, so a 1920×720 root gives 1920 in either
        // orientation.
        val boxEdge = maxOf(root.width, root.height)
        // The load runs on its own thread, away from the UI thread.
        Thread(
            SlideUrlLoadTask(
                activity,
                slot,
                url,
                boxEdge,
                page,
                notes,
                root,
                images,
                thumbs,
                density,
            ),
        ).start()
    }
}
