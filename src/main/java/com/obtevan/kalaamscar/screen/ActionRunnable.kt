/*
 * Carries out one of two deferred jobs chosen by the last constructor argument: showing a slide
 * thumbnail in a panel, or sending a POST command through the service's link and handing the
 * result back through the service's main handler. All inputs are stored untyped and cast back in
 * run, so each caller must pass the types its mode expects.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView

import org.json.JSONObject

/**
 * Two modes, taken from the caller: 0 sets a slide thumbnail, any other value sends a phone
 * command.
 */
class ActionRunnable : Runnable {

    private var classId: Int = 0
    private var target: Any? = null
    private var payload: Any? = null
    private var extra: Any? = null
    private var arg: Any? = null
    private var index: Int = 0

    /**
     * Arguments land in differently named fields: result goes to arg, msg to extra, act to
     * payload, and slot to index, which the command mode reads as the read timeout.
     */
    constructor(
        view: Any?, result: Any?, msg: Any?, slot: Int, act: Any?, cmdKind: Int
    ) : super() {
        classId = cmdKind
        target = view
        arg = result
        extra = msg
        index = slot
        payload = act
    }


    override fun run() {
        // classId 0 sets a slide thumbnail, any other value sends a phone command
        when (classId) {
            0 -> {
                val panel = target as FrameLayout
                val views = extra as ArrayList<ImageView?>
                val shown = payload as Array<Bitmap?>
                val slot = index
                val bitmap = arg as Bitmap?
                if (panel.parent == null) {
                    bitmap?.recycle()
                } else {
                    // The old bitmap is recycled only after the view points at the new one, and
                    // the slot then keeps the new one so the next call frees it.
                    views[slot]!!.setImageBitmap(bitmap)
                    shown[slot]?.recycle()
                    shown[slot] = bitmap
                }
                return
            }
            else -> {
                val service = target as ScreenService
                val path = arg as String
                val readTimeout = index
                val body = extra as JSONObject
                // Result and error holders read by the callback on the main thread
                var ok: String? = null
                var err: String? = null
                try {
                    ok = service.link.request("POST", path, body.toString(), readTimeout)
                } catch (e: Exception) {
                    err = e.message ?: e.toString()
                    CrashGuard.append(service, "WARN", "command $path failed: $e")
                }
                // These run after success and failure alike, so every attempt bumps the counter
                // and offers to poke.
                service.commandGen.incrementAndGet()
                service.poke.offer(Unit)
                val done = payload as Function2<Any?, Any?, Any?>
                // If request throws, ok stays null and err holds the message; otherwise err stays
                // null.
                service.main.post { done(ok, err) }
                return
            }
        }
    }
}
