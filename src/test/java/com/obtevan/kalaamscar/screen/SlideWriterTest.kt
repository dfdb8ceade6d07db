/*
 * Checks that replace, which loads a URL into a numbered slideshow slot, throws when the load
 * fails and leaves the slot's saved file byte-for-byte as it was.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlideWriterTest {
    // A failed load throws and leaves the slot's saved picture as it was.
    @Test fun aFailedSlotLoadKeepsTheOldPicture() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // The slot file is pre-written under startshow with three known bytes.
        val old = File(File(ctx.filesDir, "startshow").apply { mkdirs() }, "slot3.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        try {
            // A loopback URL on port 1, where the load is expected to fail.
            replace(ctx, 3, "http://127.0.0.1:1/none.jpg", 800)
            fail("no error")
        } catch (_: Exception) {
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), old.readBytes())
    }
}
