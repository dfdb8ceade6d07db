package com.obtevan.kalaamscar.screen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.obtevan.myandroidauto.nav.MapRenderer
import com.obtevan.myandroidauto.nav.TileCache
import kotlin.math.hypot

/** The map pane's view: [renderer] draws it; a drag pans the map and tells [onUserMove]. */
class MapView(context: Context) : View(context) {
    // A tile that arrives redraws; a failed fetch redraws once it may be asked again.
    internal val renderer = MapRenderer(context, { postInvalidateDelayed(TileCache.RETRY_MS) }, { invalidate() })
    /** Called when a drag starts (the map stops following). */
    var onUserMove: (() -> Unit)? = null
    val slop = ViewConfiguration.get(context).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    var lastX = 0f
    var lastY = 0f
    var dragging = false

    /** Zooms in (d > 0) or out by d steps, within zooms 3..19. */
    fun zoomBy(d: Int) {
        renderer.zoom = (renderer.zoom + d).coerceIn(3, 19)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        renderer.width = w
        renderer.height = h
    }

    override fun onDraw(canvas: Canvas) = renderer.draw(canvas)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; lastX = downX; lastY = downY; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                // A move under the touch slop is still a tap.
                if (!dragging && hypot(event.x - downX, event.y - downY) > slop) { dragging = true; onUserMove?.invoke() }
                if (dragging) {
                    renderer.pan(event.x - lastX, event.y - lastY)
                    invalidate()
                }
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (!dragging) performClick()
        }
        return true
    }
}
