package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View

import com.mycarconnect.car.sideload.R

import kotlin.math.sin

/**
 * Code-drawn splash: a radial gradient background, drifting ambient light blooms, animated
 * speed lines sweeping behind the car image, a staggered wordmark that slides/fades in, and a
 * gradient progress bar. Touching it starts the fade-out early. Fades out and removes itself
 * after a fixed duration.
 */
class SplashView(context: Context) : View(context) {

    // any touch starts the fade-out early
    init { isClickable = true; setOnTouchListener { _, _ -> if (leavingAt == 0L) leavingAt = SystemClock.uptimeMillis(); true } }

    // null if the image can't be decoded — the splash still draws background, glows and wordmark
    private val car: Bitmap? = try {
        BitmapFactory.decodeResource(resources, R.drawable.splash_car)
    } catch (t: Throwable) {
        null
    }

    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private var background: RadialGradient? = null

    private var startedAt = 0L
    var leavingAt = 0L

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        background = RadialGradient(
            w / 2f, h * 0.42f, maxOf(w, h) * 0.75f,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val now = android.os.SystemClock.uptimeMillis()
        if (startedAt == 0L) startedAt = now
        val t = (now - startedAt).toFloat()
        if (leavingAt == 0L && t >= 2600f) leavingAt = now
        val k = if (leavingAt == 0L) 0f else ((now - leavingAt) / 450f).coerceIn(0f, 1f)
        if (k >= 1f) {
            (parent as? android.view.ViewGroup)?.removeView(this)
            return
        }
        // fade out while leaving
        alpha = 1f - ease(k)

        val w = width.toFloat(); val h = height.toFloat()
        val s = minOf(w, h)

        // radial gradient background covering the whole view
        paint.shader = background
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        val tf = t / 1000f
        // ambient light blooms, drifting slowly
        light(canvas, w * (0.22f + 0.06f * sin(tf * 0.9f)),        h * (0.28f + 0.05f * sin(tf * 0.7f + 1f)),       s * 0.55f, 0x3300E5A0) // green teal, top-left
        light(canvas, w * (0.80f + 0.05f * sin(tf * 0.8f + 2f)),   h * (0.70f + 0.06f * sin(tf * 0.6f)),            s * 0.60f, 0x2A1DE9B6) // teal, right
        light(canvas, w * (0.65f + 0.07f * sin(tf * 0.5f + 4f)),   h * (0.18f + 0.04f * sin(tf * 0.9f + 3f)),       s * 0.40f, 0x1FFFC857) // amber, top-right

        // layout: portrait and landscape use different proportions
        val portrait = h > w
        val centerX = w / 2f
        val car = car
        val carW = if (portrait) (w * 0.90f) else minOf(w * 0.62f, s * 1.25f)
        val carH = if (car != null) { carW * car.height / car.width } else carW * 0.38f
        val arrive = ease((t / 900f).coerceIn(0f, 1f)); val offscreen = 1f - arrive
        val startOffset = if (portrait) w * 0.12f else w * 0.75f
        val carLeft = centerX - carW / 2f - startOffset * offscreen
        val carTop  = if (portrait) (h * 0.42f - carH / 2f) else (h * 0.42f - carH / 2f)
        val shadowY = carTop + carH * 0.93f
        val shadowW = carW * 0.55f
        light(canvas, centerX, shadowY, shadowW, (0x5A * arrive).toInt().shl(24) or 0x00E5A0)

        // speed streaks — a few dashes sweeping past the car, fading as they travel
        ring.strokeCap = Paint.Cap.ROUND
        (0 until 7).forEach { i ->
            val ly = carTop + carH * (0.18f + i * 0.11f)
            val phase = ((t / 900f) * (0.35f + offscreen * 0.65f) + i * 0.37f) % 1f
            val len = carW * (0.25f + 0.12f * (i % 3))
            val lx = carLeft + carW * 0.08f - phase * carW * 0.7f
            ring.strokeWidth = (2f + i % 2) * dp
            val tint = i % 3
            ring.color = Color.argb(
                (minOf(1f, t / 300f) * (160 * (1f - phase))).toInt(),
                if (tint == 2) 255 else 128,
                if (tint == 2) 200 else 255,
                if (tint == 2) 87 else 216
            )
            canvas.drawLine(lx - len, ly, lx, ly, ring)
        }

        rect.set(carLeft, carTop, carLeft + carW, carTop + carH)
        car?.let {
            // on portrait the car fades in as it arrives
            if (portrait) paint.alpha = (255 * arrive).toInt()
            canvas.drawBitmap(it, null, rect, paint)
            paint.alpha = 255
        }

        // wordmark — staggered slow-in, slight rise and a fine gradient highlight on the letters
        val textIn = ease(((t - 450f) / 700f).coerceIn(0f, 1f))
        val titleSize = if (portrait) s * 0.11f else s * 0.085f
        title.textSize = titleSize; title.alpha = (255 * textIn).toInt()
        val titleY = carTop + carH + titleSize * 1.25f + (1f - textIn) * 30f * dp
        title.shader = LinearGradient(centerX - s * 0.3f, 0f, centerX + s * 0.3f, 0f, 0xFFFFFFFF.toInt(), 0xFFB9F6CA.toInt(), Shader.TileMode.CLAMP)
        canvas.drawText("myCarConnect", centerX, titleY, title)
        val subIn = ease(((t - 750f) / 700f).coerceIn(0f, 1f))
        sub.textSize = if (portrait) s * 0.048f else s * 0.038f; sub.alpha = (255 * subIn).toInt()
        canvas.drawText(subtitle.uppercase(), centerX + sub.textSize * 0.22f, titleY + sub.textSize * 2.1f + (1f - subIn) * 20f * dp, sub)

        // progress line — track + gradient fill that grows as the splash auto-completes
        val barW = if (portrait) s * 0.60f else s * 0.42f
        val barY = if (portrait) h * 0.86f else h - s * 0.09f
        val progress = (t / 2600f).coerceIn(0f, 1f)
        paint.color = 0x22FFFFFF
        rect.set(centerX - barW / 2f, barY, centerX + barW / 2f, barY + 3f * dp)
        canvas.drawRoundRect(rect, 2 * dp, 2 * dp, paint)
        paint.shader = LinearGradient(centerX - barW / 2f, 0f, centerX + barW / 2f, 0f, 0xFF00E5A0.toInt(), 0xFFFFC857.toInt(), Shader.TileMode.CLAMP)
        rect.right = centerX - barW / 2f + barW * ease(progress)
        canvas.drawRoundRect(rect, 2 * dp, 2 * dp, paint)
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()

        postInvalidateOnAnimation()
    }

    private val subtitle = "Car"

    // dedicated paints so the animations don't fight over shader state
    private val ring  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.02f }
    private val sub   = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC857.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL); letterSpacing = 0.45f }

    // a radial light area as per-pixel alpha blending; edges softened by a gradient that fades to zero
    fun light(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int) {
        if (radius <= 0f || Color.alpha(color) == 0) return
        paint.shader = RadialGradient(cx, cy, radius, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius, paint)
        paint.shader = null
    }

    companion object {
        /** Whether the splash has already been shown. */
        @JvmField @Volatile var shown = false

        // cubic ease-out
        @JvmStatic fun ease(t: Float) = 1f - (1f - t) * (1f - t) * (1f - t)
    }
}
