/*
 * The round gauge of the OBD dial tiles (ids SPDA and RPMA): a 270° scale drawn in one of STYLES,
 * its needle easing to each new value on a LiquidSpring. The red zone is the speed limit upwards,
 * or the top eighth of the rpm scale.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

import org.json.JSONObject

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class AnalogDial(context: Context) : View(context) {
    private var value: Double? = null
    private var max = 200.0
    private var style = STYLES[0].first
    private var colour = Color.WHITE
    private var limit = 0
    private var unit = ""
    private val needle = LiquidSpring(9f, 0.6f) // needle position as a fraction of the scale
    private var lastFrame = 0L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    /** Shows value (null: no reading) on a 0..max scale; limit > 0 starts the red zone there. */
    fun set(value: Double?, max: Double, style: String, colour: Int, limit: Int = 0, unit: String = "") {
        this.value = value; this.max = max; this.style = style; this.colour = colour; this.limit = limit; this.unit = unit
        if (lastFrame == 0L) lastFrame = SystemClock.uptimeMillis() // the needle eases from where it rests
        invalidate()
    }

    /** Shows one tile of CarObd.json() (or of the phone's state.obd). */
    fun set(tile: JSONObject) = set(if (tile.has("value")) tile.optDouble("value") else null,
        maxFor(tile.optString("id"), tile.optInt("limit")), tile.optString("style"),
        tile.optInt("colour", Color.WHITE), tile.optInt("limit"), tile.optString("unit"))

    override fun onDraw(canvas: Canvas) {
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val r = size / 2 * 0.92f
        box.set(cx - r, cy - r, cx + r, cy + r)
        // step the needle towards the value; keep drawing frames until it rests
        val now = SystemClock.uptimeMillis()
        val target = ((value ?: 0.0) / max).coerceIn(0.0, 1.0).toFloat()
        needle.stepLinear(target, if (lastFrame == 0L) 1f else ((now - lastFrame) / 1000f).coerceAtMost(0.05f))
        lastFrame = now
        if (!needle.isSettledLinear(target)) postInvalidateOnAnimation() else lastFrame = 0L
        val at = needle.value.coerceIn(-0.02f, 1.02f)
        val red = if (limit > 0) (limit / max).toFloat().coerceIn(0f, 1f) else if (max >= 8000) 7 / 8f else 1f
        val shown = if (value == null) Color.GRAY else colour
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.BUTT
        when (style) {
            "sport" -> {
                // thick track with the value drawn over it, ticks outside
                paint.strokeWidth = r * 0.16f
                paint.color = 0xFF2A2A2A.toInt(); canvas.drawArc(box, START, SWEEP, false, paint)
                paint.color = 0xFFD32F2F.toInt(); canvas.drawArc(box, START + SWEEP * red, SWEEP * (1 - red), false, paint)
                paint.color = shown; canvas.drawArc(box, START, SWEEP * at.coerceIn(0f, 1f), false, paint)
                ticks(canvas, cx, cy, r * 1.06f, r * 0.98f, r * 0.012f, false)
                number(canvas, cx, cy + r * 0.12f, r * 0.5f, shown)
            }
            "minimal" -> {
                paint.strokeWidth = r * 0.05f
                paint.color = 0x40FFFFFF; canvas.drawArc(box, START, SWEEP, false, paint)
                paint.color = shown; canvas.drawArc(box, START, SWEEP * at.coerceIn(0f, 1f), false, paint)
                number(canvas, cx, cy + r * 0.15f, r * 0.55f, shown)
            }
            else -> {
                // classic: a face with a rim, numbered ticks, red zone and a needle
                paint.style = Paint.Style.FILL; paint.color = 0xFF141414.toInt(); canvas.drawCircle(cx, cy, r, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.03f; paint.color = 0xFFBDBDBD.toInt()
                canvas.drawCircle(cx, cy, r, paint)
                val inner = RectF(box).apply { inset(r * 0.1f, r * 0.1f) }
                paint.strokeWidth = r * 0.06f; paint.color = 0xFFD32F2F.toInt()
                canvas.drawArc(inner, START + SWEEP * red, SWEEP * (1 - red), false, paint)
                ticks(canvas, cx, cy, r * 0.94f, r * 0.82f, r * 0.02f, true)
                number(canvas, cx, cy + r * 0.5f, r * 0.3f, shown)
                val a = Math.toRadians((START + SWEEP * at).toDouble())
                paint.strokeWidth = r * 0.04f; paint.strokeCap = Paint.Cap.ROUND; paint.color = if (value == null) Color.GRAY else 0xFFFF5722.toInt()
                canvas.drawLine(cx - (r * 0.15f * cos(a)).toFloat(), cy - (r * 0.15f * sin(a)).toFloat(),
                    cx + (r * 0.8f * cos(a)).toFloat(), cy + (r * 0.8f * sin(a)).toFloat(), paint)
                paint.style = Paint.Style.FILL; paint.color = 0xFF9E9E9E.toInt(); canvas.drawCircle(cx, cy, r * 0.07f, paint)
            }
        }
    }

    // Major ticks every 20 km/h or 1000 rpm (labelled in the classic style, rpm in thousands), minor ones between.
    private fun ticks(canvas: Canvas, cx: Float, cy: Float, outer: Float, inner: Float, w: Float, labels: Boolean) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = w; paint.color = Color.WHITE
        val step = if (max >= 8000) 1000.0 else 20.0
        val majors = (max / step).toInt()
        for (i in 0..majors * 2) {
            val f = i * step / 2 / max
            val a = Math.toRadians(START + SWEEP * f)
            val len = if (i % 2 == 0) outer - inner else (outer - inner) / 2
            canvas.drawLine(cx + (outer * cos(a)).toFloat(), cy + (outer * sin(a)).toFloat(),
                cx + ((outer - len) * cos(a)).toFloat(), cy + ((outer - len) * sin(a)).toFloat(), paint)
            if (labels && i % 2 == 0) {
                paint.style = Paint.Style.FILL; paint.textSize = outer * 0.11f; paint.textAlign = Paint.Align.CENTER
                val t = (if (max >= 8000) i / 2 else (i / 2 * step).toInt()).toString()
                val lr = inner - outer * 0.12f
                canvas.drawText(t, cx + (lr * cos(a)).toFloat(), cy + (lr * sin(a)).toFloat() + paint.textSize / 3, paint)
                paint.style = Paint.Style.STROKE
            }
        }
    }

    // The value as a number, its unit underneath; "--" without a reading.
    private fun number(canvas: Canvas, cx: Float, y: Float, size: Float, c: Int) {
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER; paint.color = c
        paint.textSize = size
        canvas.drawText(value?.let { Math.round(it).toString() } ?: "--", cx, y, paint)
        paint.textSize = size * 0.35f; paint.color = 0xFFBDBDBD.toInt()
        canvas.drawText(unit, cx, y + size * 0.45f, paint)
    }

    companion object {
        private const val START = 135f
        private const val SWEEP = 270f

        /** Dial styles as (key kept in the "obd" prefs, label). */
        val STYLES = listOf("classic" to "Classic", "sport" to "Sport", "minimal" to "Minimal")

        fun isDial(id: String) = id == "SPDA" || id == "RPMA"

        /** Full scale of a dial: 8000 rpm, or 200 km/h (260 when the limit is above 180). */
        fun maxFor(id: String, limit: Int = 0) = if (id == "RPMA") 8000.0 else if (limit > 180) 260.0 else 200.0
    }
}
