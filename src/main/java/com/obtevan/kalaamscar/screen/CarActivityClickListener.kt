/*
 * Routes every tap on the car screen to one CarActivity action, chosen by the integer code given
 * when the listener is built, so one listener class serves many buttons. Most codes only flip
 * activity flags, save some of them to the "link" preferences, and call render, applyCards or
 * applyPanes. Others forward a command to the connected service through send or music; these are
 * skipped when service is null. Code 14 builds the tiles panel from the service's last state and
 * fills its list from a background request. Codes 27 and 28, and any unknown code, replay clicks
 * on the left-side buttons.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.mycarconnect.car.sideload.R

import org.json.JSONObject

/**
 * The code is fixed for each instance, and several codes lead to the same action: 6 and 18 both
 * mute, 11 and 16 both go back, and 17 and 22 both go forward.
 */
class CarActivityClickListener(
    val activity: CarActivity,
    val code: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {

        when (this.code) {
        0 ->
        {
            // Cancelling the pending hideTiles callback first stops it from firing later on a
            // panel that is already closed.
            activity.handler.removeCallbacks(activity.hideTiles)
            activity.tilesPanel.visibility = android.view.View.GONE
        }
        1 -> activity.zoomBy(+1)
        2 -> activity.zoomBy(-1)
        3 -> activity.recenter(true)
        4 -> {
            val p = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
            // The flag is read with false as its default, so the first tap ever turns mapObd on.
            p.edit().putBoolean("mapObd", !p.getBoolean("mapObd", false)).apply()
            activity.render()
        }
        5 -> {
            // The in-memory cardsShown field is flipped first and then saved under "cards", so
            // applyCards works from the field that was just set.
            activity.cardsShown = !activity.cardsShown
            activity.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
                .putBoolean("cards", activity.cardsShown).apply()
            activity.applyCards()
        }
        6 -> activity.toggleMute()
        7 -> {
            // Closing the music pane brings the map back.
            val opening = !activity.showMusic
            // Opening music leaves showMap as it was, while closing music forces the map on, so
            // one of the two panes always stays up. The OBD pane is hidden either way.
            activity.showMusic = opening
            if (!opening) activity.showMap = true
            activity.showObd = false
            activity.applyPanes()
        }
        8  -> activity.service?.send("/nav/start")
        9  -> activity.service?.send("/nav/clear")
        10 -> activity.service?.send("/nav/stop")
        11 -> activity.service?.music("prev")
        12 -> {
            // Toggle voice guidance from the panel's own voice icon.
            val now = SystemClock.elapsedRealtime()
            activity.voiceOn = !activity.voiceOn
            // The tap time comes from the monotonic clock, so a later change to the wall clock
            // does not disturb it.
            activity.voiceTappedAt = now
            activity.showVoice()
            // Tell the service right away.
            activity.service?.let { S ->
                S.voiceOff = !activity.voiceOn
                if (!activity.voiceOn) {
                    // Silence whatever is being spoken as well.
                    S.main.post { S.killSpeech(); S.clearCue() }
                }
            }
            // Mirror the new state to the other side.
            activity.service?.send("/cmd", JSONObject().put("action", "voice").put("value", activity.voiceOn))
        }
        // rerouteAskedAt is stamped and render is called before the request is sent.
        13-> { activity.rerouteAskedAt = SystemClock.elapsedRealtime()
            activity.render(); activity.service?.let { S ->
                S.send("/nav/reroute"){m ->
                    activity.handler.postDelayed({
                        // The spoken result waits 2.5 seconds and then checks voiceOn again, so a
                        // voice switched off in the meantime stays silent. A null reply speaks the
                        // failure text, while a reply that lacks "ok" counts as success.
                        if (!activity.voiceOn) return@postDelayed
                        val it = Intent(activity, ScreenService::class.java)
                            .setAction(ScreenService.ACTION_SPEAK)
                            .putExtra(ScreenService.EXTRA_TEXT,
                                if (m?.optBoolean("ok", true) == true) activity.getString(R.string.kalaam_rerouting) else activity.getString(R.string.kalaam_reroute_failed))
                        // From API 26, startForegroundService is used; older versions use a plain
                        // startService.
                        if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(it)
                        else activity.startService(it)
                    }, 2500)
                }
            }
        }
        // The code acts as a toggle: a tap while the panel is visible closes it, cancels the
        // auto-hide and stops there.
        14 -> activity.service?.let { S ->
            if (activity.tilesPanel.visibility == android.view.View.VISIBLE) {
                activity.handler.removeCallbacks(activity.hideTiles)   
                activity.tilesPanel.visibility = android.view.View.GONE; return@let
            }
            // Tiles come from the "tiles" array of the service's cached state, and entries with an
            // empty title are skipped. Each tile sends the loop index i, not the count shown, so a
            // skipped entry leaves later tiles pointing at their original positions.
            val music = S.state?.optJSONArray("tiles")
            activity.tilesRow.removeAllViews()
            var shown = 0
            if (music != null)for (i in 0 until music.length()) {
                val t = music.getJSONObject(i).optString("title")
                if (t.isEmpty()) continue
                activity.tilesRow.addView(Button(activity).apply {
                    text = t; textSize = 20f; setTextColor(ContextCompat.getColor(activity, R.color.text))
                    isAllCaps = false; maxLines = 2
                    setBackgroundResource(R.drawable.card)
                    backgroundTintList = ResourcesCompat.getColorStateList(activity.resources, R.color.accent, activity.theme)
                    // Sizes are dp converted with density. For example, at density 2.0 a tile is
                    // 360 by 220 px with a 24 px end margin.
                    layoutParams = LinearLayout.LayoutParams((180 * resources.displayMetrics.density).toInt(), (110 * resources.displayMetrics.density).toInt())
                        .apply { marginEnd = (12 * resources.displayMetrics.density).toInt() }
                    setOnClickListener { S.music("resume", code = i); activity.tilesPanel.visibility = android.view.View.GONE }
                })
                shown++
            }
            // With no tiles, the label turns INVISIBLE and keeps its space, while the row turns
            // GONE and gives its space up.
            activity.findViewById<android.view.View>(R.id.tilesLabel).visibility = if (shown > 0)android.view.View.VISIBLE else android.view.View.INVISIBLE
            activity.tilesRow.visibility = if (shown > 0) android.view.View.VISIBLE else android.view.View.GONE

            val yt  = activity.findViewById<LinearLayout>(R.id.ytList)
            yt.removeAllViews()
            // A loading row stays in the list until the quick request answers.
            yt.addView(activity.ytRow(activity.getString(R.string.loading), "", null))
            activity.findViewById<android.view.View>(R.id.ytLabel).visibility = android.view.View.VISIBLE
            activity.findViewById<android.view.View>(R.id.ytScroll).visibility = android.view.View.VISIBLE
            activity.tilesPanel.visibility = android.view.View.VISIBLE
            activity.handler.removeCallbacks(activity.hideTiles)
            // The panel hides itself after 20 seconds, and each scroll of the list restarts that
            // 20-second timer.
            activity.handler.postDelayed(activity.hideTiles, 20000)
            activity.findViewById<android.view.View>(R.id.ytScroll).setOnScrollChangeListener{_,_,_,_,_->
                activity.handler.removeCallbacks(activity.hideTiles)
                activity.handler.postDelayed(activity.hideTiles, 20000) }
            // The request is made from a new thread, and its callback moves back to the UI thread
            // before it touches any view.
            Thread {
                S.send("/ytm/quick") { j ->
                    activity.runOnUiThread {
                        // On a null reply, the loading row is kept and a not-connected row is
                        // added after it.
                        if (j == null) {
                            activity.findViewById<TextView>(R.id.ytLabel).text = activity.getString(R.string.yt_offline)+activity.getString(R.string.not_connected_to_phone)
                            yt.addView(activity.ytRow(activity.getString(R.string.not_connected_to_phone), "", null))
                            return@runOnUiThread
                        }
                        val rows = j.optJSONArray("items"); val label = j.optString("label")
                        yt.removeAllViews()
                        activity.findViewById<TextView>(R.id.ytLabel).text = label.ifEmpty { activity.getString(R.string.label_youtube_music)}
                        // An empty label falls back to the default title. With no items, the label
                        // itself, or a fallback text, becomes the only row; otherwise each item's
                        // JSON is passed to ytRow.
                        if(rows == null || rows.length() == 0) yt.addView(activity.ytRow(label.ifEmpty { activity.getString(R.string.nothing_here) }, "", null))
                        else for (i in 0 until rows.length()) { val o = rows.getJSONObject(i)
                            yt.addView(activity.ytRow(o.optString("line1"), o.optString("line2"), o)) }
                    }
                } }.start()
        }
        15 -> {
            activity.service?.let { s ->
                val m = s.state?.optJSONObject("music")
                // When the state has no current music item, only the hint toast shows and nothing
                // is sent. Otherwise playingNow picks pause or resume, and render runs in both
                // cases.
                if (m?.optJSONObject("item") == null) {
                    Toast.makeText(activity, R.string.nothing_playing_hint, Toast.LENGTH_SHORT).show()
                } else {
                    s.music(if (s.playingNow) "pause" else "resume")
                }
                activity.render()
            }
        }
        16 -> activity.service?.music("prev")
        17 -> activity.service?.music("next")
        18 -> activity.toggleMute()
        19 -> activity.showVolume()
        20 -> {
            // Closing the map brings the music pane back.
            val opening = !activity.showMap
            activity.showMap = opening
            if (!opening) activity.showMusic = true
            activity.showObd = false
            activity.applyPanes()
        }
        21 -> activity.connectByHand()
        22 -> activity.service?.music("next")
        23 -> { val m = activity.findViewById<android.view.View>(R.id.manualRow)
            val open = m.visibility == android.view.View.VISIBLE
            m.visibility = if (open) android.view.View.GONE
                          else android.view.View.VISIBLE
            // Closing the manual row also hides the soft keyboard, using the row's window token.
            if (open) (activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as android.view.inputmethod.InputMethodManager)
                .hideSoftInputFromWindow(m.windowToken, 0)
        }
        24 -> {
            // Nothing happens when either service or its carObd is null.
            activity.service?.carObd?.showLog(activity)
        }
        25 -> {
            activity.showConnect = false
            activity.render()
        }
        26 -> {
            // Open the system Wi-Fi settings.
            try {
                activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (_: Exception) {
                // Ignored when no Wi-Fi settings screen can be opened.
            }
        }
        // Reusing performClick keeps these buttons doing exactly what the left-side buttons do.
        27 -> activity.leftPrev.performClick()
        28 -> activity.leftNext.performClick()
        else -> activity.leftPlayPause.performClick()
    }
    }
}
