/*
 * The dashboard: the panes side by side in a grid, in the order of the link pref dashOrder (comma
 * separated keys: map, music, obd, clock, photos, compass; panes it doesn't name follow in the
 * order given). show() borrows the panes from their parents and hiding the grid gives them back
 * where they were. frame is a separate view for the root, laid over the grid, that rounds each
 * section's corners in the corner colour and rings a section in the colour highlight returns.
 * A tap on a section posts TaskRunnable id 22, which calls onSection with that pane.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.obtevan.myandroidauto.TaskRunnable
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

class DashGrid(context: Context) : ViewGroup(context) {

    private val density = resources.displayMetrics.density
    private val gap = (6 * density).toInt()
    private val radius = 14 * density
    private var corner = 0
    // Where each borrowed pane came from: parent, index, params and visibility.
    private val homes = LinkedHashMap<View, Triple<ViewGroup, Int, Pair<ViewGroup.LayoutParams, Int>>>()
    private var downX = 0f
    private var downY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    // The ring colour of a section, or null for none.
    @set:JvmName("assignHighlight")
    var highlight: ((View) -> Int?)? = null
    @set:JvmName("assignOnSection")
    var onSection: ((View) -> Unit)? = null

    fun setHighlight(f: (View) -> Any?) { highlight = { f(it) as Int? } }
    fun setOnSection(f: (View) -> Any?) { onSection = { f(it) } }
    fun setCornerColour(colour: Int) { corner = colour; frame.invalidate() }

    val frame: View = object : View(context) {
        private val mask = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3 * density }
        private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        private val box = RectF()

        override fun onDraw(canvas: Canvas) {
            mask.color = corner
            for (i in 0 until childCount) {
                val pane = getChildAt(i)
                if (pane.visibility != VISIBLE) continue
                box.set(pane.left.toFloat(), pane.top.toFloat(), pane.right.toFloat(), pane.bottom.toFloat())
                // The section's square less its rounded box leaves the four corners.
                path.reset()
                path.addRect(box, Path.Direction.CW)
                path.addRoundRect(box, radius, radius, Path.Direction.CW)
                canvas.drawPath(path, mask)
                val colour = highlight?.invoke(pane) ?: continue
                ring.color = colour
                box.inset(ring.strokeWidth / 2, ring.strokeWidth / 2)
                canvas.drawRoundRect(box, radius, radius, ring)
            }
            // The highlight follows the live state: look again each second while shown.
            if (highlight != null && this@DashGrid.visibility == VISIBLE) postInvalidateDelayed(1000)
        }
    }

    /** Shows the given panes (key → pane) in the grid, taking each from its parent. */
    fun show(panes: Map<String, View>) {
        giveBack()
        val order = (context.getSharedPreferences("link", Context.MODE_PRIVATE).getString("dashOrder", "") ?: "")
            .split(',').map { it.trim() }.filter { it in panes }.distinct()
        for (key in order + panes.keys.filter { it !in order }) {
            val pane = panes.getValue(key)
            val parent = pane.parent as? ViewGroup
            if (parent != null) {
                homes[pane] = Triple(parent, parent.indexOfChild(pane), pane.layoutParams to pane.visibility)
                parent.removeView(pane)
            }
            pane.visibility = VISIBLE
            addView(pane)
        }
        frame.invalidate()
    }

    /** Puts every borrowed pane back where it was, as it was. */
    fun giveBack() {
        removeAllViews()
        for ((pane, home) in homes.entries.sortedBy { it.value.second }) {
            pane.visibility = home.third.second
            home.first.addView(pane, minOf(home.second, home.first.childCount), home.third.first)
        }
        homes.clear()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != VISIBLE) giveBack()
    }

    // Columns for n panes in a w × h box, about as many as keep the sections square.
    private fun columns(n: Int, w: Int, h: Int): Int =
        ceil(sqrt(n * w.toDouble() / maxOf(1, h))).toInt().coerceIn(1, maxOf(1, n))

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        layoutCells(w, h) { pane, l, t, r, b ->
            pane.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        layoutCells(r - l, b - t) { pane, cl, ct, cr, cb -> pane.layout(cl, ct, cr, cb) }
        frame.invalidate()
    }

    // Rows of equal height; a last row with fewer panes shares the whole width among them.
    private fun layoutCells(w: Int, h: Int, place: (View, Int, Int, Int, Int) -> Unit) {
        val n = childCount
        if (n == 0 || w <= 0 || h <= 0) return
        val cols = columns(n, w, h)
        val rows = (n + cols - 1) / cols
        val cellH = (h - gap * (rows + 1)) / rows
        for (i in 0 until n) {
            val row = i / cols
            val inRow = if (row == rows - 1) n - row * cols else cols
            val cellW = (w - gap * (inRow + 1)) / inRow
            val left = gap + (i % cols) * (cellW + gap)
            val top = gap + row * (cellH + gap)
            place(getChildAt(i), left, top, left + cellW, top + cellH)
        }
    }

    // Every touch is the grid's: a tap opens the section under the finger.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
            MotionEvent.ACTION_UP -> if (abs(ev.x - downX) < slop && abs(ev.y - downY) < slop) {
                for (i in 0 until childCount) {
                    val pane = getChildAt(i)
                    if (ev.x >= pane.left && ev.x < pane.right && ev.y >= pane.top && ev.y < pane.bottom) {
                        post(TaskRunnable(this, pane, 22))
                        break
                    }
                }
            }
        }
        return true
    }
}
