/*
 * Runs one of several jobs on whichever thread executes it, chosen by classId, with arg0 and arg1
 * cast to whatever that branch expects. A mismatched argument type fails with a
 * ClassCastException. Some branches are short UI or state updates. Others block for a long time:
 * streaming PCM from a cushion to an AudioTrack, answering one HTTP request on a socket, or
 * reconnecting an OBD link with backoff. Branch 20 scans, then posts a new instance with id 21 to
 * the activity's handler, so the scan result is applied there.
 */
package com.obtevan.myandroidauto

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.view.View
import android.widget.ImageButton

import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.DashGrid
import com.obtevan.kalaamscar.screen.MirrorPlayer
import com.obtevan.kalaamscar.screen.PhoneAudioPlayer
import com.obtevan.kalaamscar.screen.ScreenService
import com.obtevan.myandroidauto.obd.ObdLink
import com.google.common.util.concurrent.SettableFuture

import java.net.Socket

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * classId selects the branch in run; 0 and 17 through 27 have their own branches, and any other id
 * falls to the OBD reconnect loop.
 */
class TaskRunnable(val arg0: Any?, val arg1: Any?, val classId : Int) : Runnable {

    /**
     * Fixes classId at 17, so the button and function reach cardPlayButtonLook.
     */
    constructor(button: ImageButton, function: () -> Any?) : this(button, function, 17)

    override fun run() : Unit {
        when (classId) {

            17 -> {
                CarActivity.cardPlayButtonLook(arg0 as ImageButton, arg1 as () -> Unit)
            }

            // Runs the callback first, then brings a dimmed view back to full opacity.
            18 -> {
                (arg0 as () -> Unit)()
                if ((arg1 as View).alpha < 1f && arg1.animate() != null)
                    arg1.alpha = 1f
            }

            19 -> {
                // Hides the status only while it still shows this message, so a status that has
                // changed since stays visible.
                if ((arg0 as CarActivity).mirrorStatus.text.equals(arg1 as String))
                    arg0.mirrorStatus.visibility = View.GONE
            }

            20 -> {
                // A failed scan becomes an empty list, so branch 21 still runs and clears
                // scanRunning.
                val phones = try {
                    (arg0 as ScreenService).link.scan()
                } catch (e: Exception) { emptyList() }
                (arg1 as CarActivity).handler.post(TaskRunnable(arg1, phones, 21))
            }

            21 -> {
                (arg0 as CarActivity).scanRunning = false
                // Results are shown only if the activity is still in phone-scanning mode.
                if (arg0.phoneScanning)
                    arg0.showPhones(arg1 as List<Nothing>)
            }

            22 -> {
                if ((arg0 as DashGrid).onSection != null)
                    arg0.onSection?.invoke(arg1 as View)
            }

            23 -> {
                if ((arg0 as MirrorPlayer).wanted) arg0.onStatus.invoke(arg1 as String)
            }

            24 -> {
                try { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) } catch (_: Exception) {}
                // Stereo 16-bit at 48000 Hz is 4 bytes per frame, so the 120 * 4 * 120 floor is
                // 57600 bytes, or 300 ms of audio.
                val rate = 48000
                val minBuf = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setBufferSizeInBytes(maxOf(minBuf * 2, 120 * 4 * 120))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // 3840 bytes is 960 frames, 20 ms per write.
                val buf = ByteArray(120 * 2 * 16)
                var cushion  = arg1 as PhoneAudioPlayer.Cushion
                // primed means the track is paused until the cushion has data again.
                var primed = true
                var lastVol = -1f
                try {
                    // Loops until the cushion is closed or the thread is interrupted.
                    while (!cushion.closed && !Thread.currentThread().isInterrupted) {
                        val v = (arg0 as PhoneAudioPlayer).volume
                        // Volume is pushed to the track only when it differs from the last value
                        // set.
                        if (v != lastVol) { track.setVolume(v); lastVol = v }
                        if (primed) {
                            // If nothing becomes available, continue goes back to the loop test,
                            // so a close or interrupt still ends the loop.
                            if (!cushion.awaitAvailable()) continue
                            track.play(); primed = false
                        }
                        val count = cushion.read(buf)
                        // An empty read pauses playback and re-primes instead of writing silence.
                        if (count <= 0) { track.pause(); primed = true; continue }
                        track.write(buf, 0, count)
                    }
                } catch (_: InterruptedException) {
                } finally {
                    // Stop and release run on every exit path, each guarded so one failure does
                    // not skip the other.
                    try { track.stop() } catch (_: Exception) {}
                    try { track.release() } catch (_: Exception) {}
                }
            }

            25 -> {
                // The list is stored only while the service is in OBD-only mode.
                if ((arg0 as ScreenService).obdOnly)
                    arg0.localWeb = arg1 as List<Nothing>
            }

            26 -> {
                // A failed post is logged and dropped rather than thrown.
                try { (arg0 as ScreenService).link.post("/carfix", arg1 as JSONObject) }
                catch (e: Exception) { android.util.Log.w("ScreenService", "Position not sent: ${e.message}") }
            }

            27 -> {
                (arg1 as Socket).use { socket ->
                    try {
                        // Each read waits at most 5 s. The header lines are read and discarded up
                        // to the blank line, and only the request line is used.
                        socket.soTimeout = 5000
                        val reader = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
                        val start = reader.readLine() ?: return@use
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (line.isEmpty()) break
                        }
                        // For "GET /data.json?x=1 HTTP/1.1", method is GET and path is /data.json.
                        // use closes the socket after the reply or events returns, and any
                        // exception is swallowed.
                        val parts  = start.split(" ")
                        val method = parts.getOrNull(0) ?: ""
                        val path   = (parts.getOrNull(1) ?: "").substringBefore("?")
                        val out    = socket.getOutputStream()
                        // Any method other than GET or HEAD gets 405. For the other replies,
                        // whether the method is HEAD is passed as reply's last argument.
                        if (method != "GET" && method != "HEAD") {
                            WebShare.reply(out, 405, "text/plain", "Read-only".toByteArray(), false)
                        } else {
                            when (path) {
                                "/", "/index.html" ->
                                    WebShare.reply(out, 200, "text/html; charset=utf-8",
                                        (arg0 as WebShare).page().toByteArray(), method == "HEAD")
                                "/data.json" ->
                                    WebShare.reply(out, 200, "application/json; charset=utf-8",
                                        (arg0 as WebShare).json().toByteArray(), method == "HEAD")
                                "/events" -> (arg0 as WebShare).events(socket, out)
                                else -> WebShare.reply(out, 404, "text/plain", "Not found".toByteArray(), method == "HEAD")
                            }
                        }
                    } catch (_: Exception) {}
                }
            }

            0 -> {
                @Suppress("UNCHECKED_CAST")
                val future = arg0 as SettableFuture<Any?>
                try {
                    // Completes the future with the function's result, or with any Throwable it
                    // raises.
                    future.set((arg1 as () -> Any?).invoke())
                } catch (t: Throwable) {
                    future.setException(t)
                }
            }
            else -> {
                // Reconnects while link.running, with the delay doubling after each attempt.
                val link = arg0 as ObdLink
                val target = arg1 as String
                link.linkTarget = target
                // For a non-USB target the delay runs 2 s, 4, 8, 16, then stays at 30 s. A target
                // starting with "usb:" stops at 4 s.
                var wait = 2000L
                while (link.running) {
                    val started = android.os.SystemClock.elapsedRealtime()
                    link.rounds = 0
                    try {
                        val prefs = link.context.getSharedPreferences("obd",
                            android.content.Context.MODE_PRIVATE)
                        link.note("connecting to $target (${prefs.getString("label", "") ?: ""})")
                        link.setStatus("connecting…")
                        val (input, output) = link.open(target)
                        link.note("link open after ${android.os.SystemClock.elapsedRealtime() - started} ms")
                        link.setStatus("connected")
                        ObdLink.logHook?.invoke("Connected")
                        // A successful open resets the backoff to 2 s.
                        wait = 2000
                        // poll blocks while data is read. The callback calls init only while
                        // mileage is still unset.
                        link.poll(ObdLink.Elm(input, output, {
                            if (link.mileage == null) link.init(it)
                        }))
                        link.note("reading stopped after ${
                            (android.os.SystemClock.elapsedRealtime() - started) / 1000} s, ${link.rounds} rounds")
                        wait = 2000
                    } catch (e: InterruptedException) {
                        link.note("stopped"); return
                    } catch (e: Exception) {
                        android.util.Log.w("ObdLink", "OBD link: ${e.message}")
                        link.note("DROPPED after ${
                            (android.os.SystemClock.elapsedRealtime() - started) / 1000} s, ${
                            link.rounds} rounds: $e")
                        link.setStatus("not connected (${e.message ?: e.javaClass.simpleName}), retrying")
                        ObdLink.logHook?.invoke(
                            "Not connected: ${e.message ?: e.javaClass.simpleName}")
                    }
                    // Clearing mileage makes the next connection run init again.
                    link.mileage = null
                    try { link.socket?.close() } catch (_: Exception) { }
                    if (!link.running) break
                    link.note("trying again in ${wait / 1000} s")
                    // back off, with a lower cap for USB links
                    try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
                    wait = (wait * 2).coerceAtMost(if (target.startsWith("usb:")) 4000L else 30000L)
                }
            }
        }
    }
}
