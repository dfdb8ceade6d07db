/*
 * Loads one slideshow photo off the main thread: from the show's own source when it has one,
 * otherwise from the phone as GET <base>/photos/<index>?w=<width> with the PIN. The bitmap, or
 * null when the load failed, goes back to the show's handler as a PhotoShowTask of kind 0.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.util.Log

class PhotoShowLoader(
    private val source: ((Int, Int) -> Bitmap?)?,
    private val index: Int,
    private val width: Int,
    private val show: PhotoShow,
    private val base: String,
    private val pin: String,
) : Runnable {
    override fun run() {
        val bitmap = try {
            if (source != null) source.invoke(index, width) else PhotoShow.fetch("$base/photos/$index?w=$width", pin)
        } catch (e: Exception) {
            Log.w("PhotoShow", "photo $index: ${e.message}")
            null
        }
        show.handler.post(PhotoShowTask(show, bitmap, index, 0))
    }
}
