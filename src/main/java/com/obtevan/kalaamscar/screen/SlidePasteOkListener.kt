/*
 * Splits the pasted text into URLs, keeps the first twelve, marks that many slot notes as loading
 * and starts one background thread. That thread gets the capped list and the slot notes, whose
 * count tells how many slots got no URL.
 */
package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class SlidePasteOkListener(
    private val field: EditText,
    private val root: ViewGroup,
    private val notes: ArrayList<TextView>,
    private val activity: CarActivity,
    private val page: FrameLayout,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
    private val density: Float,
) : DialogInterface.OnClickListener {

    override fun onClick(d: DialogInterface, w: Int) {
        // Empty pieces are dropped because leading whitespace makes split return an empty first
        // element; for example, "  a b" gives "", "a" and "b".
        val words = field.text.toString().split("\\s+".toRegex())
            .filter { it.isNotEmpty() }
        // Fifteen words give twelve URLs, and the extra three remain only in words.
        val urls = words.take(12)
        val boxEdge = maxOf(root.width, root.height)
        // Notes are updated by index, so notes needs at least urls.size entries. Empty input
        // changes no note, but the thread still starts.
        for (i in urls.indices) notes[i].text = "…"
        Thread(
            SlideRunnable(
                urls,
                activity,
                boxEdge,
                notes,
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
