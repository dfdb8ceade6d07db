/*
 * Small function objects and listeners for the car screen, each holding the activity and acting
 * through its fields and methods. Button actions press the shared previous, play/pause and next
 * buttons, then restart a 6-second fold or close timer on the activity's handler. Lookups build
 * fresh link dots from views. Builders add a dashboard button and a full-screen slide grid to the
 * content's parent. Reply handlers turn phone answers into toasts or a timed reroute note.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.mycarconnect.car.sideload.R

import org.json.JSONObject

/** Turns following off. */
class StopFollowing(
    private val activity: CarActivity
) : () -> Unit {
    override fun invoke() {
        activity.setFollowing(false)
    }
}

/** The link dot of the screen view. */
class ScreenLinkDot(
    private val activity: CarActivity
) : () -> CarActivity.LinkDot {
    /**
     * Each call looks the view up again and wraps it in a new dot.
     */
    override fun invoke(): CarActivity.LinkDot =
        activity.LinkDot(activity.findViewById<View>(R.id.screenDot))
}

/** Presses "previous" and restarts the timer that folds the mirror bar. */
class MirrorBarPrev(
    private val activity: CarActivity
) : () -> Unit {
    override fun invoke() {
        activity.leftPrev.performClick()
        // Removing the pending fold before posting again keeps only one fold queued, so the bar
        // folds 6 seconds after the latest press rather than after the first.
        activity.handler.removeCallbacks(activity.foldMirrorBar)
        activity.handler.postDelayed(activity.foldMirrorBar, 6000L)
    }
}

/** Presses "play/pause" and restarts the timer that folds the mirror bar. */
class MirrorBarPlayPause(
    private val activity: CarActivity
) : () -> Unit {
    override fun invoke() {
        activity.leftPlayPause.performClick()
        activity.handler.removeCallbacks(activity.foldMirrorBar)
        activity.handler.postDelayed(activity.foldMirrorBar, 6000L)
    }
}

/** Presses "next" and restarts the timer that folds the mirror bar. */
class MirrorBarNext(
    private val activity: CarActivity
) : () -> Unit {
    override fun invoke() {
        activity.leftNext.performClick()
        activity.handler.removeCallbacks(activity.foldMirrorBar)
        activity.handler.postDelayed(activity.foldMirrorBar, 6000L)
    }
}

/** Shows the mirror bar when it is hidden, hides it when it is shown. */
class ToggleMirrorBar(
    private val activity: CarActivity
) : () -> Unit {
    override fun invoke() {
        // Any state other than VISIBLE, whether INVISIBLE or GONE, counts as hidden and shows the
        // bar.
        activity.showMirrorBar(activity.mirrorScroll.visibility != View.VISIBLE)
    }
}

/**
 * Looks the top row up afresh on each call.
 */
class TopRow(
    private val activity: CarActivity
) : () -> View {
    override fun invoke(): View = activity.findViewById<View>(R.id.topRow)
}

/** The link dot of the start screen. */
class StartLinkDot(
    private val activity: CarActivity
) : () -> CarActivity.LinkDot {
    override fun invoke(): CarActivity.LinkDot =
        activity.LinkDot(activity.findViewById<View>(R.id.startDot))
}

/** The OBD link dot of the start screen, which also reacts to taps. */
class StartObdLinkDot(
    private val activity: CarActivity
) : () -> CarActivity.LinkDot {
    override fun invoke(): CarActivity.LinkDot {
        val dot = activity.findViewById<ImageView>(R.id.startObdDot).apply {
            // The tap handler is set on every call and replaces the one before, so calling twice
            // still connects once per tap.
            setOnClickListener { activity.connectObd() }
        }
        return activity.LinkDot(dot)
    }
}

/** A small round "✕" button, hidden at first, placed in the content's parent. */
class DashboardButton(
    private val activity: CarActivity
) : () -> TextView {
    override fun invoke(): TextView {
        // Sizes below are in dp scaled by density: at density 2 the button is 76 px square, 8 px
        // from the top and 140 px from the right edge.
        val density = activity.resources.displayMetrics.density
        val button = TextView(activity).apply {
            text = "\u2715"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(0xCCFFFFFF.toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x4D1A1F26)
                setStroke((1 * density).toInt(), 0x4DFFFFFF)
            }
            contentDescription = "Dashboard"
            // It starts gone, so adding it changes nothing on screen until its visibility is
            // changed.
            visibility = View.GONE
            setOnClickListener { activity.showDashboard() }
        }
        val group = activity.content.parent as ViewGroup
        // Insert before the start clock when it is in this group, else append.
        val index = group.indexOfChild(activity.findViewById<View>(R.id.startClock))
            .takeIf { it >= 0 } ?: group.childCount
        val size = (38 * density).toInt()
        val params = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
            topMargin = (4 * density).toInt()
            rightMargin = (70 * density).toInt()
        }
        group.addView(button, index, params)
        return button
    }
}

/** Toasts the reply's "note" when it has a non-blank one, otherwise the fallback text. */
class NoteToast(
    private val activity: CarActivity
) : (String?, String?) -> Unit {
    override fun invoke(json: String?, fallback: String?) {
        // A null or malformed reply becomes null instead of throwing, so the fallback is used.
        val reply = if (json != null) {
            try {
                JSONObject(json)
            } catch (e: Exception) {
                null
            }
        } else null
        // optString yields an empty string for a missing key, and blank notes are dropped:
        // {"note":" "} with fallback "Sent" toasts "Sent".
        val note = reply?.optString("note")?.takeIf { it.isNotBlank() }
        val message = note ?: fallback
        // When both note and fallback are null or blank, nothing is shown.
        if (!message.isNullOrBlank()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}

/** The picture for an index, taken from the web list first, else the local names. */
class LocalPhoto(
    private val activity: CarActivity
) : (Int, Int) -> Bitmap? {
    override fun invoke(index: Int, size: Int): Bitmap? {
        val service = activity.service ?: return null
        val web = service.localWeb
        return if (web.isNotEmpty()) {
            // Indices wrap around the list: index 7 with 3 web entries takes entry 1.
            WebPhotos.image(web[index % web.size], size)
        } else {
            // Local names are used only when the web list is empty; when both are empty the result
            // is null.
            val names = service.localNames
            if (names.isNotEmpty()) picture(service, names[index % names.size], size) else null
        }
    }
}

/** The phone could not reroute: clear the pending ask and show a note for 5 seconds. */
class RerouteFailed(
    private val activity: CarActivity
) : (String?, String?) -> Unit {
    override fun invoke(result: String?, error: String?) {
        // Only an error acts; a call with a result and no error leaves everything unchanged.
        if (error != null) {
            activity.rerouteAskedAt = 0L
            activity.rerouteNote = activity.getString(R.string.reroute_failed_phone)
            // The note expires after 5 seconds on the elapsedRealtime clock, which keeps counting
            // through sleep and ignores wall-clock changes.
            activity.rerouteNoteUntil = SystemClock.elapsedRealtime() + 5000L
            activity.render()
        }
    }
}

/** Presses "previous" and restarts the timer that closes the layout menu. */
class LayoutMenuPrev(
    private val activity: CarActivity
) : (ImageButton) -> Unit {
    override fun invoke(button: ImageButton) {
        activity.leftPrev.performClick()
        // As with the mirror bar, dropping the queued close before posting makes the menu close 6
        // seconds after the latest press.
        activity.handler.removeCallbacks(activity.closeLayoutMenu)
        activity.handler.postDelayed(activity.closeLayoutMenu, 6000L)
    }
}

/** Presses "next" and restarts the timer that closes the layout menu. */
class LayoutMenuNext(
    private val activity: CarActivity
) : (ImageButton) -> Unit {
    override fun invoke(button: ImageButton) {
        activity.leftNext.performClick()
        activity.handler.removeCallbacks(activity.closeLayoutMenu)
        activity.handler.postDelayed(activity.closeLayoutMenu, 6000L)
    }
}

/** Full-screen grid of the 12 slide slots, with a close and a paste button. */
class SlideSettings(
    private val activity: CarActivity
) : (ImageButton) -> Unit {
    override fun invoke(button: ImageButton) {
        // The layout menu, if any, is dismissed before the grid opens.
        activity.layoutMenu?.dismiss()
        val density = activity.resources.displayMetrics.density
        val group = activity.content.parent as ViewGroup
        // bitmaps, images and captions are indexed by slot and shared with pickSlide, pasteSlides
        // and loadSlide, which all receive the same arrays.
        val bitmaps = arrayOfNulls<Bitmap>(12)
        val images = ArrayList<ImageView>()
        val captions = ArrayList<TextView>()
        val overlay = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            // Because the overlay is clickable, it takes taps that miss its children, so they do
            // not reach the views beneath.
            isClickable = true
        }
        val grid = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val gap = (2 * density).toInt()
        // 3 rows of 4 slots
        for (r in 0 until 3) {
            val row = LinearLayout(activity)
            // Zero height with weight 1 splits the grid height equally among the 3 rows; the cells
            // below do the same for width across 4 columns.
            grid.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            for (c in 0 until 4) {
                // Slots run row by row: row 2, column 1 is slot 9, and its badge reads 10.
                val slot = r * 4 + c
                val image = ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(0xFF101418.toInt())
                }
                val caption = TextView(activity).apply {
                    setTextColor(Color.WHITE)
                    textSize = 34f
                    gravity = Gravity.CENTER
                }
                val number = TextView(activity).apply {
                    text = (slot + 1).toString()
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    setBackgroundColor(0x99000000.toInt())
                    val side = (8 * density).toInt()
                    setPadding(side, gap, side, gap)
                }
                images.add(image)
                captions.add(caption)
                val cell = FrameLayout(activity).apply {
                    setPadding(gap, gap, gap, gap)
                    // Children added later draw on top, so the number badge sits over the caption,
                    // which sits over the image.
                    addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    addView(caption, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    addView(number, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                    setOnClickListener {
                        activity.pickSlide(slot, density, captions, group, overlay, images, bitmaps)
                    }
                }
                row.addView(cell, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            }
        }
        overlay.addView(grid, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val close = TextView(activity).apply {
            text = "\u2715"
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
            background = activity.cornerBackground()
            contentDescription = activity.getString(android.R.string.cancel)
            setOnClickListener {
                // Closing drops the overlay and clears the bitmap array; the slot views go with
                // the overlay.
                group.removeView(overlay)
                bitmaps.fill(null)
            }
        }
        val size = (38 * density).toInt()
        val margin = (6 * density).toInt()
        val closeParams = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
            topMargin = margin
            rightMargin = margin
        }
        overlay.addView(close, closeParams)
        val paste = TextView(activity).apply {
            setText(R.string.slides_paste_button)
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.obd_chip)
            val side = (16 * density).toInt()
            setPadding(side, 0, side, 0)
            setOnClickListener {
                activity.pasteSlides(density, group, captions, overlay, images, bitmaps)
            }
        }
        val pasteParams = FrameLayout.LayoutParams(WRAP_CONTENT, size, Gravity.TOP or Gravity.END).apply {
            topMargin = margin
            // 52 dp puts paste left of the close button: the 6 dp margin plus the 38 dp width is
            // 44 dp, leaving an 8 dp gap.
            rightMargin = (52 * density).toInt()
        }
        overlay.addView(paste, pasteParams)
        // The overlay is added last, so it draws over everything else in the group.
        group.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Each of the 12 slots is loaded only after the overlay is in the group, using the same
        // shared lists.
        for (slot in 0 until 12) {
            activity.loadSlide(slot, group, overlay, captions, images, bitmaps)
        }
    }
}

/** Closes the layout menu and brings the connect panel up. */
class ShowConnect(
    private val activity: CarActivity
) : (ImageButton) -> Unit {
    override fun invoke(button: ImageButton) {
        activity.layoutMenu?.dismiss()
        activity.showConnect = true
        // bringToFront moves the panel to the end of its parent's children, so it draws above its
        // siblings before render runs.
        activity.connectPanel.bringToFront()
        activity.render()
    }
}

/** Presses "play/pause" and restarts the timer that closes the layout menu. */
class LayoutMenuPlayPause(
    private val activity: CarActivity
) : (ImageButton) -> Unit {
    override fun invoke(button: ImageButton) {
        activity.leftPlayPause.performClick()
        activity.handler.removeCallbacks(activity.closeLayoutMenu)
        activity.handler.postDelayed(activity.closeLayoutMenu, 6000L)
    }
}
