/*
 * Turns clicks on a play/pause ImageButton into a flip of one pause flag on CarActivity, chosen by
 * kind, and then redraws the button's icon and spoken description from the flag's new value.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.ImageButton
import androidx.annotation.DrawableRes
import com.mycarconnect.car.sideload.R

/** Play/pause button: kind 0 toggles the layout slideshow, any other kind the OBD readings. */
class CarActivityPauseToggle : View.OnClickListener {
    val kind: Int
    private val activity : CarActivity
    private val button : ImageButton

    constructor(activity: CarActivity, button: ImageButton, kind: Int) {
        this.kind = kind
        this.activity = activity
        this.button = button
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // The flag is flipped before the icon is picked, so the icon shows the action now
                // available: cyclePaused true gives ic_play.
                activity.cyclePaused = !activity.cyclePaused
                @DrawableRes val icon = if (activity.cyclePaused) R.drawable.ic_play else R.drawable.ic_pause
                button.setImageResource(icon)
                button.contentDescription = if (activity.cyclePaused) "Play the layout slideshow" else "Pause the layout slideshow"
            }
            else -> {
                // Any kind other than 0, such as 1, lands here and follows the same pattern for
                // dashObdPaused.
                activity.dashObdPaused = !activity.dashObdPaused
                @DrawableRes val icon = if (activity.dashObdPaused) R.drawable.ic_play else R.drawable.ic_pause
                button.setImageResource(icon)
                button.contentDescription = if (activity.dashObdPaused) "Play the OBD readings" else "Pause the OBD readings"
            }
        }
    }
}
