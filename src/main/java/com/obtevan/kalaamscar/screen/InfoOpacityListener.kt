/*
 * Converts the bar's step into a percent, saves it under "infoOpacity", shows it on the label and
 * has the activity reapply it, on every change, whether from the user or not.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

import com.mycarconnect.car.sideload.R

/** Stores the info-panel opacity picked on the bar, shows it on the label and reapplies it. */
class InfoOpacityListener(
    private val prefs: SharedPreferences,
    private val label: TextView,
    private val activity: CarActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Each step adds 10 points to a base of 20, so step 3 gives 50.
        val percent = 20 + progress * 10
        prefs.edit().putInt("infoOpacity", percent).apply()
        label.text = activity.getString(R.string.info_opacity, percent)
        activity.applyInfoAlpha()
    }
    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
