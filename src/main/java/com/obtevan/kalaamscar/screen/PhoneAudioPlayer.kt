package com.obtevan.kalaamscar.screen

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays the phone's audio through the car: pulls 16-bit stereo PCM from the phone's
 * `/phoneaudio` endpoint and reports failures through [onProblem].
 */
class PhoneAudioPlayer(service: ScreenService, private val link: PhoneLink, private val onProblem: ((String) -> Unit)?) {
    private val wifiLock: WifiManager.WifiLock

    init {
        // A screen-off Wi-Fi link must stay in high-perf mode too—this carries a whole media stream.
        val app = service.applicationContext
        wifiLock = (app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mycarconnect:phone-audio")
        // Not reference-counted, so one release() frees the lock however often it was acquired.
        wifiLock.setReferenceCounted(false)
    }

    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var wanted = false
    @Volatile private var thread: Thread? = null

    @Volatile var volume: Float = 1.0f

    fun setWanted(on: Boolean) {
        // A repeated value does nothing, which keeps at most one pump thread started per
        // switch-on.
        if (on == wanted) return
        wanted = on
        if (on) {
            try { wifiLock.acquire() } catch (_: Exception) {} // keep Wi-Fi awake while playing
            Thread({
                try {
                    playStream()
                } catch (e: Exception) {
                    // Errors caused by a deliberate stop are not reported, because wanted is
                    // already false by then.
                    if (wanted) onProblem?.invoke("Phone audio: ${e.message}")
                }
            }, "phone-audio").also { thread = it; it.start() }
        } else {
            // An interrupt does not unblock a socket read; the disconnect below is what ends it.
            thread?.interrupt()
            thread = null
            try { if (wifiLock.isHeld) wifiLock.release() } catch (_: Exception) {}
            // close off the main thread
            Thread {
                try { connection?.disconnect() } catch (_: Exception) {}
            }.start()
        }
    }

    // Ring buffer between the network and the speaker; playback starts once about 0.65 s of
    // audio is buffered.
    class Cushion {
        private val data = ByteArray(768_000) // 4 s of 48 kHz 16-bit stereo
        private var start = 0
        private var size = 0
        private val lock = Object()
        @Volatile var closed = false

        private val partial = ByteArray(4) // frame alignment, see write()
        private var carry = 0

        fun available(): Int = synchronized(lock) { size }

        /** Appends bytes, keeping the newest audio when full; leftover bytes wait for a whole frame. */
        fun write(buf: ByteArray, len: Int) {
            synchronized(lock) {
                var i = 0
                // Finish the frame left over from the previous write first.
                while (carry in 1..3 && i < len) partial[carry++] = buf[i++]
                if (carry == 4) { put(partial, 0, 4); carry = 0 }
                // Only whole 4-byte frames (16-bit left plus right) enter the ring. With carry 0
                // and len 10, 8 bytes are stored and 2 wait in partial.
                val whole = ((len - i) / 4) * 4
                put(buf, i, whole)
                for (p in i + whole until len) partial[carry++] = buf[p]
                lock.notifyAll()
            }
        }

        private fun put(buf: ByteArray, offset: Int, length: Int) {
            if (length <= 0) return
            // When the ring is full, the oldest bytes are overwritten by moving start past them.
            val over = size + length - data.size
            if (over > 0) { start = (start + over) % data.size; size -= over }
            var p = (start + size) % data.size
            var srcAt = offset
            var left = length
            while (left > 0) {
                val run = minOf(left, data.size - p)
                System.arraycopy(buf, srcAt, data, p, run)
                p = (p + run) % data.size; srcAt += run; left -= run
            }
            size += length
        }

        /** Waits up to 200 ms; true once enough is buffered to start playback. */
        fun awaitAvailable(): Boolean = synchronized(lock) {
            // 124,800 bytes is 0.65 s at 192,000 bytes per second.
            if (size < 124_800 && !closed) lock.wait(200)
            size >= 124_800
        }

        /** Waits up to 150 ms for data; returns the number of bytes copied, 0 if none. */
        fun read(buf: ByteArray): Int {
            synchronized(lock) {
                // Returns 0 after the timeout so the caller can check closed again.
                if (size == 0 && !closed) lock.wait(150)
                val n = minOf(buf.size, size)
                if (n == 0) return 0
                var p = start
                var dstAt = 0
                var left = n
                while (left > 0) {
                    val run = minOf(left, data.size - p)
                    System.arraycopy(data, p, buf, dstAt, run)
                    p = (p + run) % data.size; dstAt += run; left -= run
                }
                start = (start + n) % data.size; size -= n
                return n
            }
        }

        /** Ends the stream: waiting readers wake up and see closed. */
        fun close() = synchronized(lock) { closed = true; lock.notifyAll() }

        /** Drops the oldest whole frames. */
        fun skip(bytes: Int) = synchronized(lock) {
            // Rounded down to a multiple of 4 so later reads stay frame-aligned.
            val drop = minOf(size, bytes - bytes % 4)
            start = (start + drop) % data.size; size -= drop
        }
    }


    /** Connects and pumps until stopped. Throws on failure so the caller can tell the user. */
    private fun playStream() {
        val base = link.baseUrl ?: throw IOException("Phone not found")
        val conn = (URL("$base/phoneaudio").openConnection() as HttpURLConnection).apply {
            connectTimeout = 3_000
            // A stall longer than 10 s throws, which ends playback and is reported through
            // onProblem.
            readTimeout = 10_000
            if (link.pin.isNotEmpty()) setRequestProperty("X-Pin", link.pin)
        }
        // Published so that setWanted(false) can disconnect it from another thread.
        connection = conn
        val cushion = Cushion()
        var output: Thread? = null
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            output = Thread({
                val channels = AudioFormat.CHANNEL_OUT_STEREO
                val encoding = AudioFormat.ENCODING_PCM_16BIT
                val track = AudioTrack(
                    AudioManager.STREAM_MUSIC, 48_000, channels, encoding,
                    AudioTrack.getMinBufferSize(48_000, channels, encoding) * 4, AudioTrack.MODE_STREAM
                )
                try {
                    // wait until enough is buffered to start playback
                    while (!cushion.awaitAvailable()) if (cushion.closed) return@Thread
                    track.play()
                    val out = ByteArray(4096)
                    while (true) {
                        val n = cushion.read(out)
                        if (n == 0) { if (cushion.closed) break else continue }
                        // Volume is reapplied on every chunk. 4096 bytes is about 21 ms of audio,
                        // so a change takes effect almost at once.
                        track.setVolume(volume)
                        track.write(out, 0, n)
                    }
                } catch (_: InterruptedException) {
                } finally {
                    track.release()
                }
            }, "phone-audio-out").also { it.start() }
            val input = conn.inputStream
            val buf = ByteArray(16 * 1024)
            // A pump that a later switch-on replaced stops, even though wanted is true again.
            while (wanted && thread === Thread.currentThread()) {
                val n = input.read(buf)
                if (n < 0) break
                cushion.write(buf, n)
                // 576,000 bytes is 3 s. For example, 600,000 buffered skips 408,000 and leaves
                // 192,000 (1 s).
                if (cushion.available() > 576_000) {
                    // more than 3 s behind: keep only the newest second
                    cushion.skip(cushion.available() - 192_000)
                }
            }
        } finally {
            if (connection === conn) connection = null
            cushion.close()
            output?.interrupt()
            // A bounded wait, so the track is normally released before this returns, and the pump
            // thread never hangs here.
            try { output?.join(1_000) } catch (_: InterruptedException) {}
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }

}
