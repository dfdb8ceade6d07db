/*
 * Each clock setting button toggles or advances one ClockView option chosen by mode, saves it to
 * SharedPreferences and then refreshes the clock. Every branch keeps the same order: change the
 * view, persist the new value with apply (written asynchronously), stamp activity.clockButtonsAt
 * with the elapsed-realtime clock, redraw the labels through CarActivity.setUpClockShow, and call
 * activity.fadeClockButtons. Any mode other than 0 to 3 toggles the head-up option, which also
 * mirrors the clock horizontally by setting scaleX to -1.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.widget.TextView

import com.obtevan.myandroidauto.ClockView

class ClockButtonListener(private val clockView: ClockView, private val pref: SharedPreferences, private val activity: CarActivity, private val dot: TextView, private val bw: TextView, private val moving: TextView, private val theme: TextView, private val mirror: TextView, private val mode: Int) : View.OnClickListener {
  override fun onClick(v: View) {
    when (mode) {
      0 -> { clockView.white = !clockView.white; pref.edit().putBoolean("clockWhite", clockView.white).apply(); activity.clockButtonsAt = SystemClock.elapsedRealtime(); CarActivity.setUpClockShow(dot, clockView, bw, moving, theme, mirror, activity); activity.fadeClockButtons() }
      1 -> { clockView.smooth = !clockView.smooth; pref.edit().putBoolean("clockSmooth", clockView.smooth).apply(); activity.clockButtonsAt = SystemClock.elapsedRealtime(); CarActivity.setUpClockShow(dot, clockView, bw, moving, theme, mirror, activity); activity.fadeClockButtons() }
      // The design index grows by one per tap and is stored as an int under clockDesign, so 2
      // becomes 3.
      2 -> { clockView.design = (clockView.design + 1); pref.edit().putInt("clockDesign", clockView.design).apply(); activity.clockButtonsAt = SystemClock.elapsedRealtime(); CarActivity.setUpClockShow(dot, clockView, bw, moving, theme, mirror, activity); activity.fadeClockButtons() }
      3 -> { clockView.playing = !clockView.playing; pref.edit().putBoolean("clockPlaying", clockView.playing).apply(); activity.clockButtonsAt = SystemClock.elapsedRealtime(); CarActivity.setUpClockShow(dot, clockView, bw, moving, theme, mirror, activity); activity.fadeClockButtons() }
      else -> { clockView.hud = !clockView.hud; clockView.scaleX = if (clockView.hud) -1f else 1f; pref.edit().putBoolean("clockHud", clockView.hud).apply(); activity.clockButtonsAt = SystemClock.elapsedRealtime(); CarActivity.setUpClockShow(dot, clockView, bw, moving, theme, mirror, activity); activity.fadeClockButtons() }
    }
  }
}
