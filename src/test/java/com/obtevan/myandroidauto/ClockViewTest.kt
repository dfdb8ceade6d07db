/*
 * Checks ClockView's time source, which follows the clockOffset and clockTz values saved in prefs
 * and otherwise the device zone. It also checks that designs wrap, take turns while playing, and
 * that the white and HUD modes draw as expected. Native graphics mode lets the drawn pixels be
 * read back.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockViewTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun timeFollowsThePhoneOffsetAndZoneElseTheUnits() {
        val clock = ClockView(ctx)
        // With no saved offset or zone, the clock uses the device's default zone.
        assertEquals(TimeZone.getDefault().id, clock.time().timeZone.id)
        // Two hours ahead, in the phone's time zone.
        ctx.getSharedPreferences("link", 0).edit().putLong("clockOffset", 2 * 3_600_000L).putString("clockTz", "Asia/Kolkata").commit()
        val want = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).apply { timeInMillis = System.currentTimeMillis() + 2 * 3_600_000L }
        val got = clock.time()
        assertEquals("Asia/Kolkata", got.timeZone.id)
        // Allows 2 s between the two readings of the current time.
        assertEquals(want.timeInMillis.toDouble(), got.timeInMillis.toDouble(), 2000.0)
    }

    @Test fun designsWrapTakeTurnsWhilePlayingAndHudDrawsMirroredOnBlack() {
        val clock = ClockView(ctx)
        // One past the last design wraps back to design 1.
        clock.design = ClockView.NAMES.size + 1
        assertEquals(1, clock.design)
        clock.playing = true
        val from = android.os.SystemClock.uptimeMillis()
        // While playing, the design steps every 20 s: 20.5 s on shows 2, and four steps on (80.5
        // s) is back on 1.
        assertEquals(2, clock.shown(from + 20_500))
        assertEquals(1, clock.shown(from + 4 * 20_000 + 500))
        val bmp = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)
        clock.layout(0, 0, 200, 120)
        // White mode paints a white background, seen at pixel (1, 1).
        clock.white = true
        clock.draw(Canvas(bmp))
        assertEquals(Color.WHITE, bmp.getPixel(1, 1))
        // HUD mode mirrors the view horizontally and draws on black.
        clock.hud = true
        assertEquals(-1f, clock.scaleX)
        clock.draw(Canvas(bmp))
        assertEquals(Color.BLACK, bmp.getPixel(1, 1))
    }
}
