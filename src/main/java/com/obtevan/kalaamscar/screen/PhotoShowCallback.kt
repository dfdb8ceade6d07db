/*
 * Bundles three unrelated callbacks in one function object, and the meaning of owner, outgoing and
 * bmp depends on which constructor built it. The one-argument invoke saves a clock design and
 * shows the clock controls. The two-argument invoke maps a running photo index to a bitmap from a
 * playlist's sets. The no-argument invoke either finishes a photo crossfade (kind 0) or inserts a
 * layout into a frame (any other kind). An instance works only with the invoke that matches its
 * constructor.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView
import com.mycarconnect.car.sideload.R
import java.util.Collections
import java.util.Random
import kotlin.jvm.internal.Lambda

class PhotoShowCallback : Lambda<Any?>, Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?> {
    val kind: Int
    val owner: Any?
    val outgoing: Any?
    val bmp: Any?

    constructor(preferences: SharedPreferences, activity: CarActivity, view: ClockView) : super(1) {
        kind = 3
        owner = preferences
        outgoing = activity
        bmp = view
    }

    constructor(playlist: WebPhotos.Playlist, list: List<*>, activity: CarActivity) : super(2) {
        kind = 1
        owner = playlist
        outgoing = list
        bmp = activity
    }

    constructor(owner: Any?, view: View, extra: Any?, kind: Int) : super(0) {
        this.kind = kind
        this.owner = owner
        outgoing = view
        bmp = extra
    }

    // Picks a clock design: stores it, shows its name and the clock buttons.
    override fun invoke(p1: Any?): Any? {
        val design = (p1 as Number).toInt()
        (owner as SharedPreferences).edit().putInt("clockDesign", design).apply()
        val activity = outgoing as CarActivity
        activity.findViewById<TextView>(R.id.clockDesign).text = "\u25f7 " + ClockView.NAMES[design]
        val ids = intArrayOf(R.id.clockWhite, R.id.clockSmooth)
        for (id in ids) {
            activity.findViewById<View>(id).visibility = View.VISIBLE
        }
        if (!(bmp as ClockView).playing) {
            activity.clockButtonsAt = SystemClock.elapsedRealtime()
            activity.fadeClockButtons()
        }
        return Unit
    }

    // Photo source for a playlist: takes the sets in turn, each one reshuffled every round,
    // and falls back to the given pictures when an image can't be loaded.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val index = (p1 as Number).toInt()
        val width = (p2 as Number).toInt()
        val playlist = owner as WebPhotos.Playlist
        val sets = playlist.sets
        // Index walks across the sets first and then counts rounds: with 3 sets, index 7 gives set
        // 1 in round 2. Using mod keeps a negative index inside the range.
        val setIndex = index.mod(sets.size)
        val set = sets[setIndex]
        val round = index.floorDiv(sets.size)
        val size = sets[setIndex].size
        val order = (0 until size).toMutableList()
        val salt = playlist.salt * 31
        // The seed changes only once every size rounds, so size consecutive rounds share one
        // permutation and each picture of a set appears once before the next shuffle. For example,
        // with size 4, rounds 0 to 3 share a seed and pick order[0] to order[3]. The salt and set
        // index give playlists and sets different orders.
        Collections.shuffle(order, Random(size * 7919L + (round.floorDiv(size) * 1000003L + salt) + setIndex))
        val bitmap = WebPhotos.image(set[order[round.mod(size)]], width)
        if (bitmap == null) {
            // An empty fallback list becomes null here, so the method returns null and no fallback
            // is tried.
            val fallback = (outgoing as List<*>).ifEmpty { null }
            if (fallback != null) {
                val url = fallback[index % fallback.size] as String
                return (bmp as CarActivity).startPicture(url, width)
            }
            return null
        }
        return bitmap
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The crossfade ended: drop the placeholder and free the old photo.
                val show = owner as PhotoShow
                if (show.placeholder.visibility == View.VISIBLE) {
                    show.placeholder.visibility = View.GONE
                    show.pane.setBackgroundColor(Color.BLACK)
                }
                val view = outgoing as ImageView
                val old = (view.drawable as? BitmapDrawable)?.bitmap
                view.setImageDrawable(null)
                view.alpha = 0f
                // Recycling is skipped when the old bitmap is the same object that was just shown.
                if (old != null && old !== bmp) {
                    old.recycle()
                }
                return Unit
            }
            else -> {
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                val anchor = bmp as View?
                params.topMargin = (anchor?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                val layout = outgoing as FrameLayout
                (owner as FrameLayout).addView(layout, 1, params)
                return Unit
            }
        }
    }
}
