package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.os.RemoteException
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.media3.common.util.Log
import androidx.media3.common.util.`Util$$ExternalSyntheticLambda7`
import androidx.media3.session.MediaSessionLegacyStub
import androidx.media3.session.SessionCommand
import androidx.media3.session.legacy.MediaSessionManager

import org.json.JSONObject

/**
 * Three modes. The second constructor always gives 1, and the first takes its mode from the
 * caller.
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


    constructor(
        sess: MediaSessionLegacyStub?, tag: SessionCommand?, user: Int,
        action: MediaSessionManager.RemoteUserInfo, dest: MediaSessionLegacyStub.SessionTask?,
    ) : super() {
        classId = 1
        target = sess
        arg = tag
        index = user
        extra = action
        payload = dest
    }

    override fun run() {
        // classId 0 sets a slide thumbnail, 1 runs a session command, any other value sends a phone command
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
            1 -> {
                val remoteUserInfo = extra as MediaSessionManager.RemoteUserInfo
                val sessionTask = payload as MediaSessionLegacyStub.SessionTask
                val stub = target as MediaSessionLegacyStub
                // Commands for a released session are dropped without logging.
                if (stub.sessionImpl.isReleased) {
                    return
                }
                val sessionCompat = stub.sessionCompat
                // Commands arriving before the framework session is active are logged and dropped.
                // The log shows the custom action, or the int code when arg is null.
                if (!sessionCompat.mImpl.mSessionFwk.isActive) {
                    val obj1 = if (arg == null) index else (arg as SessionCommand).customAction
                    Log.w("MediaSessionLegacyStub", "Ignore incoming session command before initialization. command=$obj1, pid=${remoteUserInfo.mImpl.mPid}")
                    return
                }
                val controller = stub.tryGetController(remoteUserInfo)
                val manager = stub.connectedControllersManager
                val user = index
                val sessionCommand = arg as SessionCommand?
                val isAvailable = if (sessionCommand != null) {
                    manager.isSessionCommandAvailable(controller, sessionCommand)
                } else {
                    manager.isSessionCommandAvailable(controller, user)
                }
                if (!isAvailable) {
                    return
                }
                try {
                    sessionTask.run(controller)
                } catch (e: RemoteException) {
                    Log.w("MediaSessionLegacyStub", "Exception in $controller", e)
                }
                return
            }
            else -> {
                val service = target as ScreenService
                val slot = arg as String
                val r = index
                val body = extra as JSONObject
                // Result and error holders read by the callback on the main thread
                val ok = Regex(1, 0.toByte())
                val err = Regex(1, 0.toByte())
                // Only one holder is ever set: ok when the request returns, err when it throws.
                try {
                    ok.nativePattern = service.getLink().request("POST", slot, body.toString(), r)
                } catch (e: Exception) {
                    err.nativePattern = e.message ?: e.toString()
                    CrashGuard.append(service, "WARN", "command $slot failed: $e")
                }
                // The generation is bumped and poke is offered whether or not the request
                // succeeded.
                service.commandGen.incrementAndGet()
                service.poke.offer(Unit)
                // The callback runs on the main thread and receives both holders.
                service.main.post(`Util$$ExternalSyntheticLambda7`(payload as Function2<Any?, Any?, Unit>, ok, err, 10))
                return
            }
        }
    }
}
