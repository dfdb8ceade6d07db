/*
 * Builds lazily created views and callbacks for CarActivity, with one class acting as a
 * no-argument, one-argument and two-argument function at once. The classId given at construction
 * picks which branch of each invoke runs, so each instance stands for a single view factory or
 * handler. Most branches read or write the activity's own fields, such as alertText, dashFrame,
 * obdTilesKey and touchHintAt, and several insert new views into the parent of activity.content.
 * Views placed in that parent go at the start clock's index, or after the content, so their
 * stacking order depends on which children are already there.
 */
package com.obtevan.kalaamscar.screen

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams
import com.mycarconnect.car.sideload.R

import java.io.File

import org.json.JSONObject

// Lazy views and callbacks of CarActivity; classId selects which one this instance is.
class CarActivityViewTable(private val activity: CarActivity, private val classId: Int) :
    () -> Any?, (Any?) -> Any?, (Any?, Any?) -> Any? {

    /**
     * Returns whatever the chosen branch builds or looks up; branches that only act return Unit,
     * and any classId not listed falls through to the LinkDot at the end.
     */
    override fun invoke(): Any? {
        return when (classId) {
            0 ->
                activity.findViewById<ImageView>(R.id.obdDot)

            1 -> {
                // Sizes below are written in dp and multiplied by density, so with density 2.0 a
                // 16 dp padding becomes 32 px.
                val d = activity.resources.displayMetrics.density
                val bar = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding((16 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
                    elevation = 8 * d
                    // The alert bar starts hidden, and the text and action views are stored on the
                    // activity so other code can fill and show them later.
                    visibility = View.GONE
                }
                val text = TextView(activity).apply {
                    setTextColor(Color.WHITE)
                    textSize = 17f
                    typeface = Typeface.DEFAULT_BOLD
                }
                activity.alertText = text
                bar.addView(text)
                val action = TextView(activity).apply {
                    setTextColor(Color.BLACK)
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding((14 * d).toInt(), (6 * d).toInt(), (14 * d).toInt(), (6 * d).toInt())
                    background = GradientDrawable().apply {
                        cornerRadius = 18 * d
                        setColor(Color.WHITE)
                    }
                }
                activity.alertAction = action
                bar.addView(action, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = (14 * d).toInt()
                })
                val dismiss = TextView(activity).apply {
                    this.text = "✕"
                    textSize = 18f
                    setTextColor(0xCCFFFFFF.toInt())
                    setPadding((14 * d).toInt(), (4 * d).toInt(), (8 * d).toInt(), (4 * d).toInt())
                    // The ✕ view has no state of its own and only asks the activity to close the
                    // alert.
                    setOnClickListener { activity.closeDashAlert() }
                }
                bar.addView(dismiss)
                val root = (activity.content.parent as ViewGroup)
                // Insert below the start clock so it keeps covering everything.
                val startClockIndex = root.indexOfChild(activity.findViewById<View>(R.id.startClock))
                // indexOfChild returns -1 when the start clock is not a child of root, and in that
                // case the bar is appended as the topmost child.
                root.addView(bar, if (startClockIndex >= 0) startClockIndex else root.childCount,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = (d * 54f).toInt() })
                bar
            }

            2 -> {
                activity.applyPanes()
                Unit
            }

            3 -> {
                // Clears the cached tile key before rendering; this branch is the onDone callback
                // handed to the picker in branch 4.
                activity.obdTilesKey = ""
                activity.render()
                Unit
            }

            4 -> {
                // Does nothing without a service or its carObd, so no dialog appears before the
                // service is bound.
                activity.service?.carObd?.let { carObd ->
                    val onDone = CarActivityViewTable(activity, 3)
                    val params = ObdParams.ALL
                    // The mutable copy of the stored monitor ids is edited in place while boxes
                    // are ticked and is saved only when OK is pressed, so Cancel leaves the stored
                    // ids unchanged.
                    val selected = ObdLink.monitorIds(activity).toMutableList()
                    // checked lines up index for index with ObdParams.ALL, so params[which] in the
                    // listener is the row that was toggled.
                    val checked = params.map { selected.contains(it.id) }.toBooleanArray()
                    AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(activity.getString(R.string.obd_pick_readings, 8))
                        .setMultiChoiceItems(params.map { "${it.name} (${it.unit})" }.toTypedArray(), checked) { _, which, isChecked ->
                            checked[which] = isChecked
                            // Keeps selected in step with the checked array, which the dialog
                            // itself owns for the initial state.
                            if (isChecked) selected.add(params[which].id) else selected.remove(params[which].id)
                        }
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            ObdLink.setMonitorIds(activity, selected)
                            // Re-renders through branch 3 so the new selection appears on screen.
                            onDone()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.obd_dial_style,
                            DialStylePicker(carObd, activity) { onDone() }
                        )
                        .show()
                }
                Unit
            }

            5 -> {
                activity.service?.carObd?.choose(activity)
                Unit
            }

            6 ->
                activity.findViewById<FrameLayout>(R.id.clockPane)

            7 ->
                activity.clockView?.playing == true

            8 -> {
                // Plays or pauses the clock by clicking its existing play view, which reuses that
                // view's listener.
                activity.findViewById<View>(R.id.clockPlay).performClick()
                Unit
            }

            // Builds a card play button whose state comes from clockView.playing and whose action
            // is the same click as branch 8.
            9 ->
                activity.cardPlayButton(activity.clockPane, { activity.clockView?.playing == true },
                    { activity.findViewById<View>(R.id.clockPlay).performClick() })

            10 -> {
                val d = activity.resources.displayMetrics.density
                activity.findViewById<View>(R.id.mirrorSwitch)
                val button = ImageButton(activity).apply {
                    setImageResource(R.drawable.ic_pause)
                    // Starts with the pause icon and stays hidden until other code shows it; each
                    // click hands the button itself to toggleCyclePause.
                    contentDescription = "Pause the layout slideshow"
                    setPadding((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    visibility = View.GONE
                    setOnClickListener { activity.toggleCyclePause(this) }
                }
                button.background = activity.cornerBackground()
                val root = (activity.content.parent as ViewGroup)
                // Insert below the start clock so it keeps covering everything.
                val startClockIndex = root.indexOfChild(activity.findViewById<View>(R.id.startClock))
                val index = if (startClockIndex >= 0) startClockIndex else root.childCount
                // A 38 dp square in the top end corner, inset 52 dp from the right edge and 3 dp
                // from the top.
                root.addView(button, index, FrameLayout.LayoutParams((38 * d).toInt(), (38 * d).toInt(),
                    Gravity.TOP or Gravity.END).apply {
                    topMargin = (3 * d).toInt()
                    rightMargin = (52 * d).toInt()
                })
                button
            }

            11 ->
                View(activity).apply {
                    // Plain dark filler view, hidden until it is needed.
                    setBackgroundColor(0xFF0B0F12.toInt())
                    visibility = View.GONE
                }

            14 ->
                DashGrid(activity).apply {
                    visibility = View.GONE
                    frame.visibility = View.GONE
                    // The grid's frame is published on the activity before it is added to the view
                    // tree here.
                    activity.dashFrame = frame
                    // Keep the frame hidden while the start clock shows.
                    if (activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE)
                        frame.visibility = View.INVISIBLE
                    setBackgroundColor(0xFF0B0F12.toInt())
                    setCornerColour(0xFF0B0F12.toInt())
                    // Both grid callbacks route to the private helpers below, the same ones
                    // branches 12 and the one-argument fallback use.
                    highlight = { pane -> highlightPane(pane) }
                    onSection = { pane -> pickPane(pane) }
                    val root = activity.content.parent as ViewGroup
                    val topBarH = (activity.resources.displayMetrics.density * 44f).toInt()
                    // Grid above the content, then its frame, then the dash bar on top.
                    root.addView(this, root.indexOfChild(activity.content) + 1,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = topBarH })
                    // Resulting order from bottom to top: content, grid, frame, dash bar; each
                    // index is read after the previous insert, so the steps must run in this
                    // order.
                    root.addView(frame, root.indexOfChild(this) + 1,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = topBarH })
                    (activity.dashBar.parent as? ViewGroup)?.removeView(activity.dashBar)
                    root.addView(activity.dashBar, root.indexOfChild(frame) + 1,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBarH, Gravity.TOP))
                }

            15 ->
                TextView(activity).apply {
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    val pad = (10 * resources.displayMetrics.density).toInt()
                    // Horizontal padding is twice the vertical, giving a pill shape with the 30 dp
                    // corner radius.
                    setPadding(pad * 2, pad, pad * 2, pad)
                    background = GradientDrawable().apply {
                        cornerRadius = 30 * resources.displayMetrics.density
                        setColor(0xCC1A1F26.toInt())
                    }
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car, 0, 0, 0)
                    compoundDrawablePadding = pad
                    visibility = View.GONE
                    (activity.mapPane as ViewGroup).addView(this, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                }

            18 ->
                activity.findViewById<LinearLayout>(R.id.obdGrid)

            19 ->
                activity.findViewById<TextView>(R.id.obdMessage)

            20 ->
                activity.findViewById<View>(R.id.obdPane)

            21 -> {
                val d = activity.resources.displayMetrics.density
                val obdButton = ImageButton(activity).apply {
                    setImageResource(R.drawable.ic_pause)
                    contentDescription = "Pause the OBD readings"
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // Padding is 18 dp inside an 84 dp button, which leaves a 48 dp area for the
                    // icon.
                    setPadding((18 * d).toInt(), (18 * d).toInt(), (18 * d).toInt(), (18 * d).toInt())
                    background = activity.cornerBackground()
                    visibility = View.GONE
                    setOnClickListener { activity.toggleObdPause(this) }
                }
                (activity.obdPane as ViewGroup).addView(obdButton, FrameLayout.LayoutParams(
                    (84 * d).toInt(), (84 * d).toInt(), Gravity.BOTTOM or Gravity.END).apply {
                    rightMargin = (20 * d).toInt()
                    // The bottom margin copies the right margin, so both are 20 dp.
                    bottomMargin = rightMargin
                })
                obdButton
            }

            // Yields null when no service is bound.
            22 -> activity.service?.let {
                    it.link
                }

            // The link is passed as a lambda instead of a value, so it is read from the service
            // each time PhotoShow calls it and may be null.
            23 -> PhotoShow(activity.findViewById<View>(R.id.photosPane) as FrameLayout, {
                    activity.service?.let {
                        it.link
                    }
                })

            // Reports playing as the opposite of paused; branch 26 uses the same test for its
            // button.
            24 -> !activity.photoShow.paused

            25 -> {
                togglePhotoShow()
                Unit
            }

            26 -> activity.cardPlayButton(activity.findViewById<View>(R.id.photosPane) as ViewGroup,
                    { !activity.photoShow.paused }, { togglePhotoShow() })

            else ->
                activity.LinkDot(activity.findViewById(R.id.screenDot))
        }
    }

    /**
     * Handles a single pane argument: classId 12 returns the highlight colour, and every other id
     * picks a layout and returns Unit.
     */
    override fun invoke(a: Any?): Any? {
        return when (classId) {
            12 ->
                highlightPane(a as View)

            else -> {
                pickPane(a as View)
                Unit
            }
        }
    }

    /**
     * Two-argument callbacks: 16 handles a downloaded update, 17 a mirror reply, 27 a reply with a
     * note, and the fallback returns a photo for a pair of numeric indices.
     */
    override fun invoke(a: Any?, b: Any?): Any? {
        return when (classId) {
            16 -> {
                val f = a as File?
                val e = b as Throwable?
                if (f == null)
                    Toast.makeText(activity, e?.message ?: activity.getString(R.string.update_failed), Toast.LENGTH_LONG).show()
                else {
                    val uri = FileProvider.getUriForFile(activity, "com.mycarconnect.car.sideload.updates", f)
                    // The file is exposed through a content URI with read permission granted, so
                    // the package installer can open it without file-path access.
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        activity.startActivity(intent)
                    } catch (_: Exception) {
                        Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                    }
                }
                Unit
            }

            17 -> {
                val reply = a as String?
                val json = reply?.let { text -> try { JSONObject(text) } catch (_: Exception) { null } }
                // Only a reply with "ok": false carries an error to show.
                val error = json?.takeUnless { it.optBoolean("ok", true) }?.optString("error")
                val now = SystemClock.elapsedRealtime()
                // Shows at most one error every 3000 ms: after one shown at 10000, another at
                // 12000 is skipped, since 2000 is not over 3000.
                if (!error.isNullOrBlank() && now - activity.touchHintAt > 3000) {
                    activity.touchHintAt = now
                    activity.mirrorStatus.text = error
                    activity.mirrorStatus.visibility = View.VISIBLE
                    // Each shown error hides itself 3000 ms later.
                    activity.handler.postDelayed({ activity.mirrorStatus.visibility = View.GONE }, 3000)
                }
                Unit
            }

            27 -> {
                val reply = a as String?
                val error = b as String?
                val json = reply?.let { text -> try { JSONObject(text) } catch (_: Exception) { null } }
                // optString gives an empty string when "note" is absent, which counts as blank, so
                // the error argument is used instead; a reply of {"note":""} with error "timeout"
                // toasts "timeout".
                val note = json?.optString("note").takeUnless { n -> n.isNullOrBlank() } ?: error
                if (!note.isNullOrBlank()) Toast.makeText(activity, note, Toast.LENGTH_LONG).show()
                Unit
            }

            else -> {
                // Both arguments must be numbers, or the casts throw.
                val sid = (a as Number).toInt()
                val tid = (b as Number).toInt()
                val service = activity.service
                if (service == null) null
                else if (service.localWeb.isNotEmpty())
                    // Web photos take priority over local names, and the index wraps by list size:
                    // with 3 web images, sid 7 picks index 1.
                    WebPhotos.image(service.localWeb[sid % service.localWeb.size], tid)
                else if (service.localNames.isNotEmpty())
                    // Used only when there are no web photos; the same wrap-around applies to the
                    // local name list.
                    service.picture(service.localNames[sid % service.localNames.size], tid)
                else null
            }
        }
    }

    // Red while any OBD tile reports a breached limit.
    private fun highlightPane(pane: View): Int? {
        // No service state or a pane other than the OBD pane gives null, which means no highlight.
        val state = activity.service?.state ?: return null
        if (pane != activity.obdPane) return null
        val tiles = state.optJSONObject("obd")?.optJSONArray("tiles") ?: return null
        // For tiles [{breached:false},{breached:true}] the second entry matches, so the red colour
        // is returned; a missing or non-object entry counts as not breached.
        return if ((0 until tiles.length()).any { i -> tiles.optJSONObject(i)?.optBoolean("breached") == true })
            0xFFFF5252.toInt()
        else null
    }

    private fun pickPane(pane: View) {
        // The first four panes are matched by object identity and the photos pane by view id; a
        // pane that matches none picks nothing.
        when {
            pane == activity.mapPane -> activity.pickLayout("map")
            pane == activity.musicPane -> activity.pickLayout("music")
            pane == activity.obdPane -> activity.pickLayout("obd")
            pane == activity.clockPane -> activity.pickLayout("clock")
            pane.id == R.id.photosPane -> activity.pickLayout("photos")
        }
    }

    private fun togglePhotoShow() {
        val show = activity.photoShow
        val wasPaused = show.paused
        // Flips the paused flag on the shared photo show, which branches 24 and 26 read.
        show.paused = !wasPaused
        // On resume, restart the advance timer.
        if (wasPaused && show.running) {
            // Dropping the pending advance before reposting leaves a single queued advance, so the
            // next photo comes one second after resuming instead of on the old schedule.
            show.handler.removeCallbacks(show.advance)
            show.handler.postDelayed(show.advance, 1_000)
        }
    }
}
