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
class SlotEditClickListener(private val argb: Int, private val activity: CarActivity, private val fInt: Float, private val num: ArrayList<TextView>, private val condition: ViewGroup, private val midSlot: FrameLayout, private val valued: ArrayList<ImageView>, private val viewpagerSlot: Array<Bitmap?>) : View.OnClickListener {
	override fun onClick(mid: View) {
		val car = EditText(activity).apply {
			hint = "https://"
			setSingleLine()
			inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
		}
		val motor = FrameLayout(activity).apply {
			// Side padding is 20 times fInt. With fInt 2.0 that is 40 px on the left and the
			// right.
			setPadding((20 * fInt).toInt(), 0, (20 * fInt).toInt(), 0)
			addView(car)
		}
		// argb is zero-based, and the title shows argb + 1, so slot 0 is shown as 1.
		val button = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle(activity.getString(R.string.slides_ask, argb + 1))
			.setView(motor)
			.setPositiveButton(android.R.string.ok, SlideUrlOkListener(car, num, argb, condition, activity, midSlot, valued, viewpagerSlot, fInt))
			.setNegativeButton(android.R.string.cancel, null)
		// Reset is offered only when startshow/slot<argb>.jpg exists in filesDir. Slot 2, for
		// example, checks slot2.jpg.
		if (File(File(activity.filesDir, "startshow"), "slot$argb.jpg").exists()) button.setNeutralButton(R.string.slides_reset, SlideResetListener(argb, condition, midSlot, activity, num, valued, viewpagerSlot))
		button.show()
	}
}
