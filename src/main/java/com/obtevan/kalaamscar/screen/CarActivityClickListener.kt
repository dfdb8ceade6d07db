/*
 * Routes every tap on the car screen to one CarActivity action, chosen by the integer code given
 * when the listener is built, so one listener class serves many buttons. Most codes only flip
 * activity flags, save some of them to the "link" preferences, and call render, applyCards or
 * applyPanes. Others forward a command to the connected service through send or music; these are
 * skipped when service is null. Code 14 builds the tiles panel from the service's last state and
 * fills its list from a background request. Codes 27 and 28, and any unknown code, replay clicks
 * on the left-side buttons.
 */
/*
 * Turns taps on the car screen into actions, with the action picked by a fixed integer id given at
 * construction rather than by the tapped view. Most ids call straight into CarActivity; id 2
 * downloads on a background executor and hands the result back on the main thread. Id 5 builds the
 * layout menu, a popup of round buttons laid out in columns sized to the room below the mirror
 * switch. The popup's state lives on the activity (layoutMenu, menuPlay) and is cleared only by
 * its dismiss listener. Several ids stamp clockButtonsAt or obdButtonsAt with elapsedRealtime
 * before asking the activity to fade buttons.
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

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Switch
import com.obtevan.myandroidauto.Io
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture

/**
 * The code is fixed for each instance, and several codes lead to the same action: 6 and 18 both
 * mute, 11 and 16 both go back, and 17 and 22 both go forward.
 */
class CarActivityClickListener(
    val activity: CarActivity,
    val code: Int
) : View.OnClickListener {
    // The (classId, activity) constructor selects table B below; (activity, code) selects table A.
    private var tableB = false
    private val classId : Int get() = code

    /**
     * Each instance serves one classId, and every id without its own branch falls back to the
     * dashboard layout.
     */
    constructor(
        classId : Int,
        activity: CarActivity
    ) : this(activity, classId) { tableB = true }

    override fun onClick(v: View?) {
        if (tableB) return onClickB(v)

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
            val prefs = activity.getSharedPreferences("link", Context.MODE_PRIVATE)
            // The flag is read with false as its default, so the first tap ever turns mapObd on.
            prefs.edit().putBoolean("mapObd", !prefs.getBoolean("mapObd", false)).apply()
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
                    // A refused or unanswered reroute shows the phone's note at once.
                    if (m?.optBoolean("ok", true) != true) activity.runOnUiThread { RerouteFailed(activity)(m?.toString(), m?.optString("error") ?: "no reply") }
                    activity.handler.postDelayed({
                        // The spoken result waits 2.5 seconds and then checks voiceOn again, so a
                        // voice switched off in the meantime stays silent. A null reply speaks the
                        // failure text, while a reply that lacks "ok" counts as success.
                        if (!activity.voiceOn) return@postDelayed
                        val intent = Intent(activity, ScreenService::class.java)
                            .setAction(ScreenService.ACTION_SPEAK)
                            .putExtra(ScreenService.EXTRA_TEXT,
                                if (m?.optBoolean("ok", true) == true) activity.getString(R.string.kalaam_rerouting) else activity.getString(R.string.kalaam_reroute_failed))
                        // From API 26, startForegroundService is used; older versions use a plain
                        // startService.
                        if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent)
                        else activity.startService(intent)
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
                            // the phone's browse list instead; nothing at all closes the panel with a toast
                            Thread(CarActivityTilesLoader(S, activity, yt, shown)).start()
                            return@runOnUiThread
                        }
                        val rows = j.optJSONArray("items"); val label = j.optString("label")
                        yt.removeAllViews()
                        activity.findViewById<TextView>(R.id.ytLabel).text = label.ifEmpty { activity.getString(R.string.label_youtube_music)}
                        // An empty label falls back to the default title. With no items, the label
                        // itself, or a fallback text, becomes the only row; otherwise each item's
                        // JSON is passed to ytRow.
                        if(rows == null || rows.length() == 0) yt.addView(activity.ytRow(label.ifEmpty { activity.getString(R.string.nothing_here) }, "", null))
                        else for (i in 0 until rows.length()) { val row = rows.getJSONObject(i)
                            yt.addView(activity.ytRow(row.optString("line1"), row.optString("line2"), row)) }
                    }
                } }.start()
        }
        15 -> {
            activity.service?.let { s ->
                val m = s.state?.optJSONObject("music")
                // When the state has no current music item, only the hint toast shows and nothing
                // is sent. Otherwise playingNow picks pause or resume, and render runs in both
                // cases.
                if (!s.obdOnly && m?.optJSONObject("item") == null) {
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
        23 -> { val manualRow = activity.findViewById<android.view.View>(R.id.manualRow)
            val open = manualRow.visibility == android.view.View.VISIBLE
            manualRow.visibility = if (open) android.view.View.GONE
                          else android.view.View.VISIBLE
            // Closing the manual row also hides the soft keyboard, using the row's window token.
            if (open) (activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as android.view.inputmethod.InputMethodManager)
                .hideSoftInputFromWindow(manualRow.windowToken, 0)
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

    /**
     * The tapped view is ignored, so the same id gives the same action whichever view carries this
     * listener.
     */
    private fun onClickB(v: View?) {
        when (classId) {
            0 -> {
                activity.showVolume()
            }
            1-> {
                // With no service nothing happens at all, not even a render.
                activity.service?.let { s ->
                    val json = s.state?.optJSONObject("music")
                    // A null state, a missing "music" object or a missing "item" all count as
                    // nothing playing and show a hint instead of sending a command; render runs in
                    // both cases.
                    if (!s.obdOnly && json?.optJSONObject("item") == null) {
                        Toast.makeText(activity, R.string.nothing_playing_hint, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        // playingNow picks the command: true sends "pause", false sends "resume";
                        // the callback passed is empty.
                        s.music(if (s.playingNow) "pause" else "resume", { })
                    }
                    activity.render()
                }
            }
            2->{
                activity.service?.let { s ->
                    Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT)
                        .show()
                    // Download in the background, report the result on the main thread.
                    val download = SettableFuture.create<Any?>()
                    // downloadApk runs off the main thread; catching Throwable rather than
                    // Exception means every failure reaches the future, so exactly one of the
                    // callbacks below always fires.
                    Io.executor.execute {
                        try {
                            download.set(s.downloadApk())
                        } catch (e: Throwable) {
                            download.setException(e)
                        }
                    }
                    // The callback runs on the activity's main executor, so onUpdateDownloaded may
                    // touch views; both outcomes arrive wrapped in a Kotlin Result.
                    Futures.addCallback(
                        download,
                        object : FutureCallback<Any?> {
                            override fun onSuccess(result: Any?) {
                                activity.onUpdateDownloaded(Result.success(result))
                            }

                            override fun onFailure(t: Throwable) {
                                activity.onUpdateDownloaded(Result.failure(t))
                            }
                        },
                        ContextCompat.getMainExecutor(activity)
                    )
                }
            }
            3->{
                // In OBD-only mode this hides the connect panel; with normal mode or no service at
                // all, the start clock is hidden instead.
                activity.service?.takeIf { it.obdOnly }?.let {
                    activity.showConnect = false
                    activity.render()
                } ?: run { activity.showStartClock(false) }
            }
            // The tap time is recorded with a monotonic clock, so wall-clock changes cannot skew
            // the fade timing measured from it.
            4->{activity.clockButtonsAt = SystemClock.elapsedRealtime()
                activity.fadeClockButtons()}
            5 ->{
                // A second tap while the menu is open only closes it; the dismiss listener then
                // clears layoutMenu so the next tap builds a new one.
                activity.layoutMenu?.let {
                    it.dismiss()
                    return
                }
                val displayMetrics = activity.resources.displayMetrics
                val density = displayMetrics.density
                // Columns of round buttons side by side, dropped down below the
                // mirror switch.
                val menu = LinearLayout(activity)
                menu.orientation = LinearLayout.HORIZONTAL
                menu.gravity = Gravity.TOP
                // Pixel sizes come from dp times density and are truncated by toInt; at density
                // 0.75 this stroke becomes 0, which is why the divider height is clamped to 1
                // below.
                val stroke = (1 * density).toInt()
                menu.background = GradientDrawable().apply {
                    cornerRadius = 24 * density
                    setColor(0xB31A1F26.toInt())
                    setStroke(stroke, 0x33FFFFFF)
                }
                // Only left and bottom padding are set because each button adds its own top margin
                // and each column its own right margin.
                val pad = (10 * density).toInt()
                menu.setPadding(pad, 0, 0, pad)
                val gap = pad
                val accent = ContextCompat.getColor(activity, R.color.accent)
                val neutral = 0xFF3A454E.toInt()
                // At density 2.0 a button is 116 px and the gap 20 px, giving a step of 136 px per
                // row.
                val size = (58 * density).toInt()
                // Media controls come before the view buttons; play sits
                // between previous and next.
                val iconPrev = R.drawable.ic_prev
                val iconNext = R.drawable.ic_next
                val iconPlay = R.drawable.ic_play
                // The play button is kept in menuPlay so the activity can reach it while the menu
                // is open; it is cleared on dismiss.
                val play = activity.layoutMenuRoundButton(
                    density,
                    iconPlay,
                    accent,
                    "Play or pause",
                    {
                        // Same check and toggle as id 1, so the menu's play button behaves exactly
                        // like the standalone one.
                        activity.service?.let { s ->
                            val json = s.state?.optJSONObject("music")
                            if (!s.obdOnly && json?.optJSONObject("item") == null) {
                                Toast.makeText(
                                    activity,
                                    R.string.nothing_playing_hint,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                s.music(if (s.playingNow) "pause" else "resume", { })
                            }
                            activity.render()
                        }
                    }
                )
                activity.menuPlay = play
                val mediaButtons = listOf(
                    activity.layoutMenuRoundButton(
                        density,
                        iconPrev,
                        neutral,
                        "Previous",
                        { activity.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
                    ),
                    play,
                    activity.layoutMenuRoundButton(
                        density,
                        iconNext,
                        neutral,
                        "Next",
                        { activity.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT) }
                    )
                )
                activity.showProgress()
                val cur = activity.shownLayout
                // Each entry pairs a layout key with an icon and label, and list order is button
                // order; compass is dropped when compassAvailable says no for the current state.
                val entries =listOf(
                    "dash" to (R.drawable.ic_dashboard to "Dashboard"),
                    "cycle" to (R.drawable.ic_cycle to "Layout slideshow"),
                    "both" to (R.drawable.ic_layout_both to "Map + audio"),
                    "map" to (R.drawable.ic_map to "Only map"),
                    "music" to (R.drawable.ic_library to "Only audio"),
                    "obd" to (R.drawable.ic_gauge to "Only OBD"),
                    "clock" to (R.drawable.ic_clock to "Clock"),
                    "photos" to (R.drawable.ic_photo to "Photos"),
                    "compass" to (R.drawable.ic_compass to "Only compass"),
                    "mirror" to (R.drawable.ic_mirror to "Mirror Screen")
                ).filter { (layout, _) ->
                    layout != "compass" || CarActivity.compassAvailable(activity.service?.state)
                }.filter { (layout, _) ->
                    val s = activity.service
                    // Without a service every remaining entry is offered.
                    when {
                        s == null -> true
                        // In OBD-only mode only the views that work without
                        // the phone are offered, plus map and audio when
                        // local mode is online.
                        s.obdOnly ->
                            layout in listOf("dash", "obd", "clock", "photos", "compass") ||
                                    (s.localOnline && layout in listOf("both", "map", "music"))
                        else -> true
                    }
                }.map { (layout, entry) ->
                    val (icon, label) = entry
                    // The shown layout is highlighted, and the slideshow entry is also highlighted
                    // while the state's layout is "cycle", so during a slideshow showing "map"
                    // both map and slideshow light up.
                    val tint = if (layout == cur) {
                        accent
                    } else if (layout == "cycle" &&
                        activity.service?.state?.optString("layout") == "cycle"
                    ) {
                        accent
                    } else {
                        neutral
                    }
                    activity.layoutMenuRoundButton(
                        density,
                        icon,
                        tint,
                        label,
                        {
                            // Mirror and photos have their own starters; cycle advances the
                            // slideshow, while any other layout first removes the slide player and
                            // sends video("play") before picking the layout, and both then render.
                            when (layout) {
                                "mirror" -> activity.toggleMirror()
                                "photos" -> activity.startPhotoSlides()
                                else -> {
                                    if (layout == "cycle") {
                                        activity.cycleNext()
                                    } else {
                                        activity.removeSlidePlayer()
                                        activity.service?.video("play")
                                        activity.pickLayout(layout)
                                    }
                                    activity.render()
                                }
                            }
                        }
                    )
                }
                // The options button is always present and opens the slides preferences.
                val options = activity.layoutMenuRoundButton(
                    density,
                    R.drawable.ic_tune,
                    neutral,
                    activity.getString(R.string.slides_title),
                    { activity.showSlidesPrefs() }
                )
                // Only offered in OBD-only mode.
                val connectPill = activity
                    .takeIf { s -> s.service?.obdOnly == true }?.let {
                    val connect = activity.getString(R.string.connect_phone)
                    activity.layoutMenuRoundButton(
                        density,
                        R.drawable.ic_wifi,
                        neutral,
                        connect,
                        { activity.showConnectPanel() }
                    )
                }
                // Final order is the filtered view entries, then options, then the connect button;
                // filterNotNull drops the connect button outside OBD-only mode.
                val buttons = entries + listOf(
                    options
                ) + listOf(
                    connectPill
                ).filterNotNull()
                // Room below the mirror switch decides how many buttons go
                // into one column.
                val targetRows = activity.findViewById<View>(R.id.mirrorSwitch)
                // getLocationOnScreen fills x and y, and only y, the switch's top edge, is used to
                // find the height left below it.
                val rawLocation = IntArray(2)
                targetRows.getLocationOnScreen(rawLocation)
                val bottomPad = 16 * density
                val available =
                    activity.resources.displayMetrics.heightPixels -
                            rawLocation[1] -
                            targetRows.height -
                            bottomPad.toInt()
                val step = size + gap
                // Example: screen height 1080, switch top 100, switch height 60 and a 32 px bottom
                // pad leave 888 px; (888 - 20) / 136 = 6 rows. The floor of 1 matters because
                // chunked rejects a size below 1.
                val rowsFit = if ((available - gap) / step < 1) {
                    1
                } else {
                    (available - gap) / step
                }
                val dividerSpace = (15 * density).toInt()
                // One column needs both a count that fits in rowsFit and room for the divider in
                // pixels; 3 media plus 5 view buttons is 8, more than 6 rows, so that case wraps.
                if (mediaButtons.size + buttons.size <= rowsFit &&
                    (mediaButtons.size + buttons.size) * step + dividerSpace + gap <= available
                ) {
                    // Everything fits in one column: media controls, a
                    // divider, then the view buttons.
                    val col = LinearLayout(activity)
                    col.orientation = LinearLayout.VERTICAL
                    menu.addView(
                        col,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { rightMargin = gap }
                    )
                    mediaButtons.forEach {
                        col.addView(
                            it,
                            LinearLayout.LayoutParams(
                                size,
                                size
                            ).apply {
                                topMargin = gap
                            }
                        )
                    }
                    // The divider is a 40 dp line centred in the column, at least 1 px tall.
                    val divider = View(activity)
                    divider.setBackgroundColor(0x66FFFFFF)
                    col.addView(
                        divider,
                        LinearLayout.LayoutParams(
                            (40 * density).toInt(),
                            stroke.coerceAtLeast(1)
                        ).apply {
                            topMargin = (12 * density).toInt()
                            bottomMargin = (2 * density).toInt()
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                    )
                    buttons.forEach {
                        col.addView(
                            it,
                            LinearLayout.LayoutParams(
                                size,
                                size
                            ).apply {
                                topMargin = gap
                            }
                        )
                    }
                } else {
                    // Otherwise media controls and view buttons each wrap
                    // into columns of as many buttons as fit.
                    listOf(mediaButtons, buttons).forEach { group ->
                        group.chunked(rowsFit).forEach { chunk ->
                            val col = LinearLayout(activity)
                            // Media and view buttons are chunked separately so no column mixes
                            // them: with 6 rows, the 3 media buttons take one column and 11 view
                            // buttons take columns of 6 and 5.
                            col.orientation = LinearLayout.VERTICAL
                            menu.addView(
                                col,
                                LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { rightMargin = gap }
                            )
                            chunk.forEach {
                                col.addView(
                                    it,
                                    LinearLayout.LayoutParams(
                                        size,
                                        size
                                    ).apply {
                                        topMargin = gap
                                    }
                                )
                            }
                        }
                    }
                }
                // Measuring unconstrained gives the menu's natural size, which the popup needs for
                // its width, height and horizontal offset before it is shown.
                menu.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
                )
                // The last argument makes the popup focusable.
                val popup = PopupWindow(
                    menu,
                    menu.measuredWidth,
                    menu.measuredHeight,
                    true
                )
                // A non-null background together with outside-touchable lets a tap outside the
                // menu dismiss it.
                popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                popup.isOutsideTouchable = true
                // Every way of closing runs this reset, so menuPlay and previewCycle never outlive
                // the popup and the layout badge comes back.
                popup.setOnDismissListener {
                    // also drops the pending auto-close, which would otherwise close the next menu early
                    MenuDismissListener(activity, targetRows).onDismiss()
                    activity.previewCycle = false
                    activity.findViewById<View>(R.id.layoutBadge).visibility = View.VISIBLE
                    activity.render()
                }
                activity.layoutMenu = popup
                // The negative x offset lines up the popup's right edge with the switch's right
                // edge, 4 dp below it.
                popup.showAsDropDown(
                    targetRows,
                    targetRows.width - menu.measuredWidth,
                    (4 * density).toInt()
                )
                // The menu closes by itself after a while.
                activity.handler.postDelayed(activity.closeLayoutMenu, 6000)
            }
            // Ids 6 and 9 are the same nudge with opposite signs, -10 and +10.
            6 -> activity.nudgeVolume(-10)
            7 -> {
                // The timestamp is taken even when there is no service and no dialog opens.
                activity.obdButtonsAt = SystemClock.elapsedRealtime()
                activity.service?.let { s ->
                    val density = activity.resources.displayMetrics.density
                    val status = TextView(activity).apply {
                        setTextColor(0xFFCCCCCC.toInt())
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    }
                    val qr = ImageView(activity)
                    // The switch starts from s.web.running; each toggle goes to WebShareCheckListener,
                    // which refreshes the status text (or the error) and QR image.
                    val webSwitch = Switch(activity).apply {
                        text = activity.getString(R.string.obd_web_switch)
                        setTextColor(0xFFFFFFFF.toInt())
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                        isChecked = s.web.running
                        setOnCheckedChangeListener(WebShareCheckListener(s, activity, status, qr, density))
                    }
                    val padding = (20 * density).toInt()
                    val body = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(padding, padding, padding, padding)
                        addView(webSwitch)
                        addView(status, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { topMargin = (12 * density).toInt() })
                        addView(qr, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = (12 * density).toInt()
                            gravity = Gravity.CENTER_HORIZONTAL
                        })
                    }
                    // The status and QR are filled once before the dialog opens, so they are
                    // current even if the switch is never touched.
                    CarActivity.showWebShare(s, status, activity, qr, density, null)
                    // The body sits in a ScrollView so it stays reachable on short screens; the OK
                    // button has no listener and just closes the dialog.
                    AlertDialog.Builder(
                        activity,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert
                    )
                        .setView(ScrollView(activity).apply { addView(body) })
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            // Ids 8 and 10 share the same handling.
            8 -> {
                activity.obdButtonsAt = SystemClock.elapsedRealtime()
                activity.fadeObdButtons()
            }
            9 -> activity.nudgeVolume(+10)
            10 -> {
                activity.obdButtonsAt = SystemClock.elapsedRealtime()
                activity.fadeObdButtons()
            }
            11 -> {
                // Hide this alert for ten minutes.
                (activity.alertBox.tag as? String)?.let {
                    // The map holds an expiry time rather than a duration; if the box's tag is not
                    // a String nothing is stored, though the box is still hidden.
                    activity.alertHidden[it] = SystemClock.elapsedRealtime() + 600_000
                }
                activity.alertBox.visibility = View.GONE
            }
            12 -> {
                // Nothing happens unless both the service and its carObd exist.
                activity.service?.carObd?.choose(activity)
            }
           else -> {
                // Any id not listed above picks the dashboard layout.
                activity.pickLayout("dash")
            }

        }
    }
}
