/*
 * Renders a compass instrument each frame. onDraw first eases the displayed heading, slope and
 * roll toward the latest values set through the three properties. It then draws the ball face and
 * bezel, a clipped and rotated tick ring, the fixed lubber line and glare, and a text readout.
 * Setting a property posts an animation frame, and onDraw keeps reposting itself while moving()
 * reports a gap. Once settled, it resets lastFrame so the next wake-up starts from a fixed step.
 * The companion's point supplies the eight-way labels for both the ring and the readout.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

import java.util.ArrayList

import kotlin.Pair
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Draws a compass ball: a heading tick ring that rolls and bends with the tilt, a fixed lubber
 * line with a glass glare, and a heading / slope / roll readout underneath. The displayed values
 * ease toward the latest samples so motion reads as one smooth movement. */
class CompassView(ctx: Context) : View(ctx) {

    private val dp = resources.displayMetrics.density
    /**
     * Assigning a different non-null heading schedules a frame. Assigning null only stores it, and
     * the next draw shows the waiting message and freezes the ring's heading blend.
     */
    var heading: Float? = null
        set(v) { if (field != v) { field = v; if (v != null) postInvalidateOnAnimation() } }
    /** Pitch in degrees (+ = climbing). Positive = upslope(↑), negative = downslope(↓). */
    var slope: Float? = null
        set(v) { if (field != v) { field = v; postInvalidateOnAnimation() } }
    /** Roll in degrees. Negative = tilted left, positive = tilted right. */
    var roll: Float? = null
        set(v) { if (field != v) { field = v; postInvalidateOnAnimation() } }
    var sensorTilt = false

    private val ball = Paint(Paint.ANTI_ALIAS_FLAG)             // glossy crystal ball face
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)            // specular reflection arc
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE } // bezel
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; color = 0xFFFFFFFF.toInt() }
    private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val numbers = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFFFFFFFF.toInt() }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF7A1A.toInt(); style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF7A1A.toInt() }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF9AA7B0.toInt(); textAlign = Paint.Align.CENTER }

    /** Smoothly-approaching values: the displayed orientation chases the latest sensor sample
     * over time-constant-based blending. */
    private var shown = 0f
    /**
     * Both start at 0 and chase slope and roll, treating null as 0, so the ball drifts back to
     * level when a value is cleared.
     */
    private var shownSlope = 0f
    private var shownRoll = 0f
    /**
     * Uptime in milliseconds of the previous frame. 0 means the animation was asleep.
     */
    private var lastFrame = 0L

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The frame gap is clamped to 1..100 ms so a long pause cannot jump the blend in one step.
        // The first frame after sleeping uses 16 ms.
        val dt = if (lastFrame == 0L) 16f else (now - lastFrame).coerceIn(1, 100).toFloat()
        lastFrame = now
        heading?.let {   // shortest-arc heading blend, kept within [0, 360)
            // This is a shortest-arc step, e.g. shown 350 and target 10 give ((-340 % 360) + 540)
            // % 360 - 180 = +20. At dt 16 the factor 1 - e^(-16/550) is about 0.029, so it moves
            // about 0.57°. The +360 and % 360 keep the result in 0..360.
            shown = (shown + (((it - shown) % 360f + 540f) % 360f - 180f) *
                    (1f - Math.exp(-dt / 550.0).toFloat()) + 360f) % 360f
        }
        // Slope and roll use a slower 700 ms time constant: after 700 ms of frames about 37% of
        // the gap remains.
        val kLevel = 1f - Math.exp(-dt / 700.0).toFloat()
        shownSlope += ((slope ?: 0f) - shownSlope) * kLevel
        shownRoll += ((roll ?: 0f) - shownRoll) * kLevel

        val w = width.toFloat(); val h = height.toFloat()
        val band = h * 0.22f                                // readout band at the bottom
        val cx = w / 2; val cy = (h - band) * 0.52f
        // For example, w 400 and h 500 give band 110, cy 202.8 and r = min(168, 183.3) = 168.
        val r = minOf(w * 0.42f, (h - band) * 0.47f)        // ball radius
        // Only the drawing is limited to ±30°. The readout chips use the raw slope and roll.
        val pitch = shownSlope.coerceIn(-30f, 30f)
        val rollDeg = shownRoll.coerceIn(-30f, 30f)

        // Glossy crystal-ball face: radial glow from the center.
        ball.shader = RadialGradient(cx, cy, r * 1.15f,
            intArrayOf(0xFF2A2F35.toInt(), 0xFF0C0E10.toInt(), 0xFF000000.toInt()),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, ball)

        // Bezel (drawn flat so only the face turns with the horizon).
        rim.strokeWidth = r * 0.06f
        rim.shader = LinearGradient(cx, cy - r, cx, cy + r, 0xFF4A5560.toInt(), 0xFF111518.toInt(), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r - rim.strokeWidth / 2, rim)

        canvas.save()
        // The clip at 94% of the radius keeps rotated ticks and labels inside the bezel ring.
        canvas.clipPath(Path().apply { addCircle(cx, cy, r * 0.94f, Path.Direction.CW) })
        // Roll is exaggerated 1.5× and reversed, so roll 10 turns the ring -15°.
        canvas.rotate(-rollDeg * 1.5f, cx, cy)       // ticks tilt with the roll

        // The tick baseline sits just above center. bend is sin(2·pitch)·0.45r, so pitch 15 gives
        // 0.225r, and positive pitch pushes outer ticks down.
        val horizonY = cy - r * 0.08f
        // Ticks away from the center drop or rise with the pitch.
        val bend = sin(Math.toRadians(pitch * 2.0)).toFloat() * r * 0.45f

        // Circular tick ladder turning with the real heading; ticks ride the horizon dome.
        for (b in -95..95) {
            // The offsets -95..95 around the rounded heading are normalized to 0..359 even when
            // the sum is negative.
            val az = (((Math.round(shown) + b) % 360) + 360) % 360
            if (az % 5 != 0) continue
            // This is the signed angle from the smoothed heading to az, in -180..180. Anything
            // beyond ±90° is on the far side and is skipped.
            val d = Math.toRadians((((az - shown) % 360f + 540f) % 360f - 180f).toDouble())
            if (abs(d) > Math.PI / 2) continue
            // Sine projection: az equal to shown lands at cx, and ±90° lands at ±0.9r.
            val tx = cx + r * 0.90f * sin(d).toFloat()
            val c = cos(d).toFloat()
            // c is 1 at the center (no bend) and falls toward 0 at the edges (full bend).
            val dome = horizonY + bend * (1f - c)
            val major = az % 10 == 0
            // The factor c/2 + 0.5 runs from 1 at the center down to 0.5 at the sides.
            tick.strokeWidth = (c / 2f + 0.5f) * ((if (major) 2.4f else 1.3f) * dp) // settle to hairlines at the edges
            val top = dome + r * 0.02f
            canvas.drawLine(tx, top, tx, top + r * (if (major) 0.12f else 0.07f), tick)
            if (az % 30 == 0) {
                numbers.textSize = r * 0.13f
                canvas.save()
                // The horizontal squeeze by c around tx fakes the curvature. It is floored at 0.2
                // so edge labels never collapse.
                canvas.scale(if (c < 0.2f) 0.2f else c, 1f, tx, 0f)
                canvas.drawText(az.toString(), tx, dome + r * 0.30f, numbers)
                canvas.restore()
            }
            // Multiples of 45 get a direction label. Multiples of 90 are larger and orange.
            if (az % 45 == 0) {
                val labelAz = point(az)
                letters.textSize = if (az % 90 == 0) r * 0.3f else r * 0.2f
                letters.color = if (az % 90 == 0) 0xFFFF7A1A.toInt() else 0xFFFFFFFF.toInt()
                canvas.save()
                canvas.scale(if (c < 0.2f) 0.2f else c, 1f, tx, 0f)
                canvas.drawText(labelAz, tx, dome - r * 0.04f, letters)
                canvas.restore()
            }
        }
        // Undoes the clip and rotation so the chrome and readout below stay upright.
        canvas.restore()

        // Fixed instrument chrome — stays square regardless of roll.
        line.strokeWidth = dp * 2.4f
        canvas.drawLine(cx, cy - r * 0.5f, cx, cy + r * 0.5f, line) // lubber line
        shine.shader = LinearGradient(cx, cy - r, cx, cy - r * 0.2f, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawOval(cx - r * 0.7f, cy - r * 0.95f, cx + r * 0.7f, cy - r * 0.15f, shine) // glass glare

        // Readout — waits for a heading instead of showing a default "N".
        val hasHeading = heading != null
        big.textSize = minOf(band * 0.6f, w * 0.12f)
        small.textSize = minOf(band * 0.3f, w * 0.048f)
        val readY = h - band * 0.3f
        if (!hasHeading) {
            canvas.drawText("Heading appears once moving", cx, readY, small)
        } else {
            // The readout uses the smoothed heading rounded and normalized to 0..359, not the raw
            // sample.
            val a = (((Math.round(shown) % 360) + 360) % 360)
            // Pitch and roll as separate stacked chips. The heading shifts left only when a
            // chip stack is actually shown.
            val chips = ArrayList<Pair<String, Int>>()
            // A chip appears only at 1° or more. The grade is tan·100, e.g. 5° gives 0.0875, shown
            // as 9%. For downslopes the grade is negative and negated for display.
            slope?.let { s -> if (abs(s) >= 1f) {
                val grade = Math.round(Math.tan(Math.toRadians(s.toDouble())) * 100).toInt()
                chips.add(if (s > 0) "▲ ${Math.round(s)}° (${grade}%)" to 0xFFFFB300.toInt()
                          else "▼ ${Math.round(-s)}° (${-grade}%)" to 0xFF4FC3F7.toInt())
            } }
            // Inside this lambda r is the roll value, shadowing the ball radius.
            roll?.let { r -> if (abs(r) >= 1f)
                chips.add((if (r > 0) "⟳ ${Math.round(r)}° R" else "⟲ ${Math.round(-r)}° L") to 0xFFCE93D8.toInt())
            }
            if (chips.isEmpty()) canvas.drawText("$a°  ${point(a)}", cx, readY, big)
            else {
                // With chips present, the heading moves 14% of the width left and the chips sit
                // 30% right.
                canvas.drawText("$a°  ${point(a)}", cx - w * 0.14f, readY, big)
                // The chips recolor the shared small paint. Restoring the color keeps the grey for
                // the waiting message on later frames.
                val save = small.color
                chips.forEachIndexed { i, (text, color) ->
                    small.color = color
                    // The last chip sits on readY and earlier ones rise by 1.2 text heights each.
                    // With two chips, index 0 is drawn 1.2·textSize higher.
                    canvas.drawText(text, cx + w * 0.30f, readY - small.textSize * (chips.size - 1 - i) * 1.2f, small)
                }
                small.color = save
            }
        }
        if (moving()) postInvalidateOnAnimation() else lastFrame = 0L   // sleep when settled
    }

    /** Still interpolating toward the last sample? Keep animating until it lands. */
    private fun moving(): Boolean {
        // Uses the same shortest-arc wrap as onDraw. The threshold is 0.05 for each value.
        val headingDelta = heading?.let { ((it - shown) % 360f + 540f) % 360f - 180f } ?: 0f
        return abs(headingDelta) > 0.05f || abs((slope ?: 0f) - shownSlope) > 0.05f || abs((roll ?: 0f) - shownRoll) > 0.05f
    }

    companion object {
        /** Applies the first two rows of a row-major 3-column matrix to (vx, vy, vz). */
        @JvmStatic
        fun deviceHeading(m: FloatArray, vx: Float, vy: Float, vz: Float): FloatArray = floatArrayOf(
            m[0] * vx + m[1] * vy + m[2] * vz,
            m[3] * vx + m[4] * vy + m[5] * vz)

        /**
         * (deg + 22) / 45 centers each sector on its direction: 22 gives N, 23 gives NE, and 338
         * wraps to 0, giving N. Callers pass 0..359.
         */
        @JvmStatic
        fun point(deg: Int): String =
            listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(deg + 22) % 360 / 45]
    }
}
