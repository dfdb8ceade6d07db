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

/**
 * URL dialog for one slideshow slot. A reset button is offered when the slot
 * already has a saved image.
 */
class SlotEditClickListener(private val slot: Int, private val activity: CarActivity, private val density: Float, private val notes: ArrayList<TextView>, private val root: ViewGroup, private val page: FrameLayout, private val images: ArrayList<ImageView>, private val thumbs: Array<Bitmap?>) : View.OnClickListener {
	override fun onClick(v: View) {
		val field = EditText(activity).apply {
			hint = "https://"
			setSingleLine()
			inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
		}
		val wrap = FrameLayout(activity).apply {
			// Side padding is 20 times density. With density 2.0 that is 40 px on the left and the
			// right.
			setPadding((20 * density).toInt(), 0, (20 * density).toInt(), 0)
			addView(field)
		}
		// slot is zero-based, and the title shows slot + 1, so slot 0 is shown as 1.
		val dlg = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle(activity.getString(R.string.slides_ask, slot + 1))
			.setView(wrap)
			.setPositiveButton(android.R.string.ok, SlideUrlOkListener(field, notes, slot, root, activity, page, images, thumbs, density))
			.setNegativeButton(android.R.string.cancel, null)
		// Reset is offered only when startshow/slot<slot>.jpg exists in filesDir. Slot 2, for
		// example, checks slot2.jpg.
		if (File(File(activity.filesDir, "startshow"), "slot$slot.jpg").exists()) dlg.setNeutralButton(R.string.slides_reset, SlideResetListener(slot, root, page, activity, notes, images, thumbs))
		dlg.show()
	}
}
