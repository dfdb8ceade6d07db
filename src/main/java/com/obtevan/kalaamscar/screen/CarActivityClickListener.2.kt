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

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.obtevan.myandroidauto.Io
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.mycarconnect.car.sideload.R

/**
 * Each instance serves one classId, and every id without its own branch falls back to the
 * dashboard layout.
 */
class CarActivityClickListener(
    private val classId : Int,
    private val activity: CarActivity
) : View.OnClickListener {
    /**
     * The tapped view is ignored, so the same id gives the same action whichever view carries this
     * listener.
     */
    override fun onClick(v: View) {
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
                    if (json?.optJSONObject("item") == null) {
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
                val play = activity.toggleLayoutMenuRoundButton(
                    density,
                    iconPlay,
                    accent,
                    "Play or pause",
                    {
                        // Same check and toggle as id 1, so the menu's play button behaves exactly
                        // like the standalone one.
                        activity.service?.let { s ->
                            val json = s.state?.optJSONObject("music")
                            if (json?.optJSONObject("item") == null) {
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
                    activity.toggleLayoutMenuRoundButton(
                        density,
                        iconPrev,
                        neutral,
                        "Previous",
                        { activity.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
                    ),
                    play,
                    activity.toggleLayoutMenuRoundButton(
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
                    activity.toggleLayoutMenuRoundButton(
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
                val options = activity.toggleLayoutMenuRoundButton(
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
                    activity.toggleLayoutMenuRoundButton(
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
                    activity.layoutMenu = null
                    activity.menuPlay = null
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
                    // The switch starts from s.web.running; each toggle calls setObdWeb first and
                    // then refreshes the status text and QR image.
                    val webSwitch = Switch(activity).apply {
                        text = activity.getString(R.string.obd_web_switch)
                        setTextColor(0xFFFFFFFF.toInt())
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                        isChecked = s.web.running
                        setOnCheckedChangeListener { _, on ->
                            s.setObdWeb(on)
                            CarActivity.showWebShareShow(s, status, activity, qr, density, null)
                        }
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
                    CarActivity.showWebShareShow(s, status, activity, qr, density, null)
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
