/*
 * The clock pane's face. It reads the time each frame from the unit's clock plus the phone's
 * offset (link prefs clockOffset, clockTz) and draws one of the NAMES designs: two analog faces,
 * a digital one and a globe of dots turning once a minute. white swaps ink and paper, smooth
 * sweeps the second hand instead of ticking it (a tick lands on a LiquidSpring), playing lets the
 * designs take turns every 20 s, and hud draws bright on black, mirrored for a windscreen.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ClockView(ctx: Context) : View(ctx) {

    var white = false
        set(v) { field = v; invalidate() }
    var smooth = false
        set(v) { field = v; invalidate() }
    // Turns start from the design picked, counted from the moment playing went on.
    var playing = false
        set(v) { field = v; playFrom = SystemClock.uptimeMillis(); invalidate() }
    // Head-up: bright on black and mirrored, so the windscreen shows it the right way round.
    var hud = false
        set(v) { field = v; scaleX = if (v) -1f else 1f; invalidate() }
    // Wraps, so stepping past the last design starts over at 0.
    var design = 0
        set(v) { field = v.mod(NAMES.size); invalidate() }

    private var playFrom = 0L
    private var shownDesign = -1
    private val dp = resources.displayMetrics.density
    // The second hand in degrees, unwrapped (it keeps growing past 360 so a tick never runs back).
    private val tick = LiquidSpring(38f, 0.32f)
    // Scale of the face when designs change: it springs up from 0.85.
    private val pop = LiquidSpring(14f, 0.55f).apply { value = 1f }
    private var lastFrame = 0L
    private val globe = Array(180) { i ->
        // Fibonacci sphere: evenly spread points, one per golden-angle turn.
        SpherePoint().apply {
            y = 1f - 2f * (i + 0.5f) / 180f
            val r = sqrt(1f - y * y)
            val a = i * 2.3999632f
            x = cos(a) * r; z = sin(a) * r
        }
    }

    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

    /** Now on the clock shown: the unit's time plus the phone's offset, in the phone's zone when known. */
    internal fun time(): Calendar {
        val prefs = context.getSharedPreferences("link", Context.MODE_PRIVATE)
        val zone = prefs.getString("clockTz", null)?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        return Calendar.getInstance(zone).apply { timeInMillis = System.currentTimeMillis() + prefs.getLong("clockOffset", 0L) }
    }

    /** The design on screen: the picked one, or while playing the one whose turn it is. */
    internal fun shown(now: Long): Int =
        if (playing) (design + ((now - playFrom) / 20_000L).toInt()).mod(NAMES.size) else design

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // A long sleep counts as one 16 ms step, so the springs never jump.
        val dt = if (lastFrame == 0L) 0.016f else min(0.05f, (now - lastFrame) / 1000f)
        lastFrame = now
        val t = time()
        val paper = when { hud -> Color.BLACK; white -> Color.WHITE; else -> 0xFF0B0F12.toInt() }
        val fg = when { hud -> 0xFFB8FFD0.toInt(); white -> 0xFF101418.toInt(); else -> Color.WHITE }
        val accent = if (hud) fg else 0xFFFF7A1A.toInt()
        canvas.drawColor(paper)
        val d = shown(now)
        if (d != shownDesign) {
            if (shownDesign >= 0) pop.value = 0.85f
            shownDesign = d
        }
        pop.stepLinear(1f, dt)
        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) / 2f * 0.86f
        val sec = t.get(Calendar.SECOND) + t.get(Calendar.MILLISECOND) / 1000f
        var target = t.get(Calendar.SECOND) * 6f
        if (tick.value >= 360f) tick.value -= 360f
        // Keep the hand's target ahead of the spring: 354 → 0 becomes 354 → 360.
        while (target < tick.value - 180f) target += 360f
        if (target > tick.value + 180f) tick.value += 360f
        tick.stepLinear(target, dt)
        val secAngle = if (smooth) sec * 6f else tick.value
        canvas.save()
        canvas.scale(pop.value, pop.value, cx, cy)
        when (d) {
            0, 1 -> analog(canvas, t, cx, cy, r, secAngle, fg, accent, d == 0)
            2 -> digital(canvas, t, cx, cy, r, sec, fg, accent)
            else -> globe(canvas, t, cx, cy, r, sec, fg, accent)
        }
        canvas.restore()
        val moving = smooth || d == 3 || !tick.isSettledAngle(target) || !pop.isSettledLinear(1f)
        if (moving) postInvalidateOnAnimation()
        else {
            lastFrame = 0L
            // Wake at the next whole second.
            postInvalidateDelayed(1000L - t.get(Calendar.MILLISECOND))
        }
    }

    private fun hand(canvas: Canvas, cx: Float, cy: Float, deg: Float, len: Float, w: Float, colour: Int) {
        val a = Math.toRadians(deg.toDouble())
        ink.color = colour; ink.strokeWidth = w
        canvas.drawLine(cx - (sin(a) * len * 0.15f).toFloat(), cy + (cos(a) * len * 0.15f).toFloat(),
            cx + (sin(a) * len).toFloat(), cy - (cos(a) * len).toFloat(), ink)
    }

    private fun analog(canvas: Canvas, t: Calendar, cx: Float, cy: Float, r: Float, secAngle: Float, fg: Int, accent: Int, numerals: Boolean) {
        ink.style = Paint.Style.STROKE
        for (i in 0 until 60) {
            // Hour marks are long and thick, minute marks short; the plain face keeps only the hours.
            if (!numerals && i % 5 != 0) continue
            val a = i * PI / 30
            val inner = if (i % 5 == 0) r * 0.86f else r * 0.93f
            ink.color = fg; ink.strokeWidth = if (i % 5 == 0) 3.5f * dp else 1.5f * dp
            canvas.drawLine(cx + (sin(a) * inner).toFloat(), cy - (cos(a) * inner).toFloat(),
                cx + (sin(a) * r).toFloat(), cy - (cos(a) * r).toFloat(), ink)
        }
        if (numerals) {
            text.color = fg; text.textSize = r * 0.17f
            for (h in 1..12) {
                val a = h * PI / 6
                canvas.drawText(h.toString(), cx + (sin(a) * r * 0.68f).toFloat(),
                    cy - (cos(a) * r * 0.68f).toFloat() + text.textSize * 0.35f, text)
            }
        }
        val min = t.get(Calendar.MINUTE) + t.get(Calendar.SECOND) / 60f
        val hour = t.get(Calendar.HOUR) + min / 60f
        hand(canvas, cx, cy, hour * 30f, r * 0.5f, 7f * dp, fg)
        hand(canvas, cx, cy, min * 6f, r * 0.78f, 4.5f * dp, fg)
        hand(canvas, cx, cy, secAngle, r * 0.88f, 2f * dp, accent)
        ink.style = Paint.Style.FILL; ink.color = accent
        canvas.drawCircle(cx, cy, 5f * dp, ink)
    }

    private fun digital(canvas: Canvas, t: Calendar, cx: Float, cy: Float, r: Float, sec: Float, fg: Int, accent: Int) {
        val h24 = DateFormat.is24HourFormat(context)
        val hour = if (h24) t.get(Calendar.HOUR_OF_DAY) else (t.get(Calendar.HOUR).takeIf { it != 0 } ?: 12)
        text.color = fg; text.textSize = min(r * 0.75f, width / 4.2f)
        canvas.drawText(String.format("%d:%02d", hour, t.get(Calendar.MINUTE)), cx, cy + text.textSize * 0.35f, text)
        // The seconds run along a bar under the digits.
        val w = text.textSize * 2.4f
        val y = cy + text.textSize * 0.75f
        ink.style = Paint.Style.STROKE; ink.strokeWidth = 4f * dp
        ink.color = (fg and 0x00FFFFFF) or 0x40000000
        canvas.drawLine(cx - w / 2, y, cx + w / 2, y, ink)
        ink.color = accent
        canvas.drawLine(cx - w / 2, y, cx - w / 2 + w * (if (smooth) sec else sec.toInt().toFloat()) / 60f, y, ink)
    }

    private fun globe(canvas: Canvas, t: Calendar, cx: Float, cy: Float, face: Float, sec: Float, fg: Int, accent: Int) {
        val r = face * 0.78f
        // One turn a minute; the dots facing the current hour's longitude glow.
        val turn = sec / 60f * 2 * PI.toFloat()
        val tilt = 0.35f
        val hourLon = (t.get(Calendar.HOUR) + t.get(Calendar.MINUTE) / 60f) / 12f * 2 * PI.toFloat()
        ink.style = Paint.Style.FILL
        for (p in globe) {
            val x = p.x * cos(turn) + p.z * sin(turn)
            val z0 = -p.x * sin(turn) + p.z * cos(turn)
            val y = p.y * cos(tilt) - z0 * sin(tilt)
            val z = p.y * sin(tilt) + z0 * cos(tilt)
            p.screenX = cx + x * r; p.screenY = cy - y * r
            // nearness: (0 back … 1 front); glow: how close the dot's longitude is to the hour.
            p.nearness = (z + 1f) / 2f
            val lon = atan2(p.z, p.x)
            p.glow = cos(lon - hourLon).coerceAtLeast(0f).let { it * it * it }
        }
        for (p in globe.sortedBy { it.nearness }) {
            ink.color = if (p.glow > 0.6f) accent else fg
            ink.alpha = (40 + 215 * p.nearness).toInt()
            canvas.drawCircle(p.screenX, p.screenY, (1.2f + 2.8f * p.nearness) * dp, ink)
        }
        ink.alpha = 255
        text.color = fg; text.textSize = face * 0.34f
        val h24 = DateFormat.is24HourFormat(context)
        val hour = if (h24) t.get(Calendar.HOUR_OF_DAY) else (t.get(Calendar.HOUR).takeIf { it != 0 } ?: 12)
        canvas.drawText(String.format("%d:%02d", hour, t.get(Calendar.MINUTE)), cx, cy + r + text.textSize, text)
    }

    companion object {
        // Indexed by design.
        @JvmField
        val NAMES = listOf("Classic", "Plain", "Digital", "Globe")
    }
}
