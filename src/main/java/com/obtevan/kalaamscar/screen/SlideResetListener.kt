/*
 * Clears one slot by deleting its stored image under startshow in the files directory. It then
 * calls showSlideSettingsLoad so the slot's views are rebuilt from what remains.
 */
package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File

class SlideResetListener(
    private val slot: Int,
    private val root: ViewGroup,
    private val page: FrameLayout,
    private val activity: CarActivity,
    private val notes: ArrayList<TextView>,
    private val images: ArrayList<ImageView>,
    private val thumbs: Array<Bitmap?>,
) : DialogInterface.OnClickListener {

    override fun onClick(d: DialogInterface, w: Int) {
        File(File(activity.filesDir, "startshow"),
            "slot$slot.jpg").delete()
        // The reload runs after the delete, so it sees the file already gone. The result of delete
        // is not checked.
        CarActivity.showSlideSettingsLoad(
            slot,
            root,
            page,
            activity,
            notes,
            images,
            thumbs,
        )
    }
}
