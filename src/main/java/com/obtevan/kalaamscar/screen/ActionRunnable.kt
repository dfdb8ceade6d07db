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
     * cmdKind 0 sets a thumbnail and any other value sends a phone command. The untyped fields are
     * read differently per mode.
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
                val labels = extra as ArrayList<ImageView?>
                val legacy = payload as Array<Bitmap?>
                val user = index
                val value = arg as Bitmap?
                if (panel.parent == null) {
                    value?.recycle()
                } else {
                    // The view gets the new bitmap before the old one is recycled, so it never
                    // draws a recycled bitmap.
                    labels[user]!!.setImageBitmap(value)
                    legacy[user]?.recycle()
                    // The array keeps the bitmap currently shown so the next update can recycle
                    // it.
                    legacy[user] = value
                }
                return
            }
            else -> {
                val service = target as ScreenService
                val slot = arg as String
                val r = index
                val body = extra as JSONObject
                // Result and error holders read by the callback on the main thread
                var ok: String? = null
                var err: String? = null
                // Only one holder is ever set: ok when the request returns, err when it throws.
                try {
                    ok = service.link.request("POST", slot, body.toString(), r)
                } catch (e: Exception) {
                    err = e.message ?: e.toString()
                    CrashGuard.append(service, "WARN", "command $slot failed: $e")
                }
                // The generation is bumped and poke is offered whether or not the request
                // succeeded.
                service.commandGen.incrementAndGet()
                service.poke.offer(Unit)
                // The callback runs on the main thread and receives both holders.
                val done = payload as Function2<Any?, Any?, Any?>
                service.main.post { done(ok, err) }
                return
            }
        }
    }
}
