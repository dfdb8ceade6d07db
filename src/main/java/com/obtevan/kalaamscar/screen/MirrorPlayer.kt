/*
 * Shows the phone's screen. While wanted, a reader thread fetches GET <base>/mirror/stream from
 * the phone (with the X-Pin header): raw H.264 in Annex-B form (NAL units behind 00 00 01 start
 * codes), with the picture size in the X-Width and X-Height headers. Each NAL unit goes into a
 * MediaCodec decoder rendering on the surface the activity gave; the decoder's output loop is
 * SharedTask id 10, which calls onStreamReady after the first frame. Problems (no link, a refused
 * PIN, a failed decoder, the stream ending) reach onStatus as text through TaskRunnable id 23, and the
 * reader tries again 3 s later until stop().
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.obtevan.myandroidauto.TaskRunnable
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MirrorPlayer(
    private val link: () -> PhoneLink?,
    val onStatus: (String?) -> Unit,
    // Called on the main thread once a stream shows its first frame.
    private val onReady: () -> Unit,
) {
    // The decoder's output loop and its running codec; running false ends the loop.
    class Decoder(@Volatile var running: Boolean, val codec: MediaCodec, @Volatile var shownFirst: Boolean, val player: MirrorPlayer)

    val main = Handler(Looper.getMainLooper())
    @Volatile var wanted = false
    // The phone's picture size from the stream's headers (0 until a stream answers).
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile private var conn: HttpURLConnection? = null
    private var reader: Thread? = null

    /** Starts showing the phone's screen on surface; a running player is restarted. */
    fun start(surface: Surface) {
        stop()
        wanted = true
        // set before the reader starts, since it reads only while it is the player's reader
        reader = Thread({ pump(surface) }, "mirror")
        reader?.start()
    }

    fun stop() {
        wanted = false
        // Closing the connection unblocks the reader's read.
        conn?.disconnect()
        reader?.interrupt()
        reader = null
    }

    fun onStreamReady() {
        if (!wanted) return
        onStatus(null)
        onReady()
    }

    private fun pump(surface: Surface) {
        val me = Thread.currentThread()
        while (wanted && reader === me) {
            var decoder: Decoder? = null
            var output: Thread? = null
            var connection: HttpURLConnection? = null
            try {
                val phone = link()
                val base = phone?.baseUrl ?: throw IOException("phone not connected")
                connection = URL("$base/mirror/stream").openConnection() as HttpURLConnection
                conn = connection
                connection.connectTimeout = 3000
                connection.readTimeout = 10000
                val pin = phone.pin
                if (pin.isNotEmpty()) connection.setRequestProperty("X-Pin", pin)
                if (connection.responseCode !in 200..299) {
                    // The phone's reason (e.g. a wrong PIN) is in the body.
                    val why = connection.errorStream?.use { String(it.readBytes()) }?.trim().orEmpty()
                    throw IOException("HTTP ${connection.responseCode}" + if (why.isEmpty()) "" else ": $why")
                }
                width = connection.getHeaderFieldInt("X-Width", 1280)
                height = connection.getHeaderFieldInt("X-Height", 720)
                val codec = try {
                    MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                        configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0)
                        start()
                    }
                } catch (e: Exception) {
                    throw IOException("decoder: ${e.message ?: e}")
                }
                val dec = Decoder(true, codec, false, this)
                decoder = dec
                output = Thread(SharedTask(10, dec), "mirror-out").apply { start() }
                feed(BufferedInputStream(connection.inputStream, 65536), dec)
                if (wanted) throw IOException("stream ended")
            } catch (e: Exception) {
                if (wanted && reader === me) main.post(TaskRunnable(this, e.message ?: e.toString(), 23))
            } finally {
                connection?.disconnect()
                if (conn === connection) conn = null
                if (decoder != null) {
                    decoder.running = false
                    try { output?.join(500) } catch (_: InterruptedException) {}
                    try { decoder.codec.stop() } catch (_: Exception) {}
                    try { decoder.codec.release() } catch (_: Exception) {}
                }
            }
            try { Thread.sleep(3000) } catch (_: InterruptedException) { return }
        }
    }

    // Splits the Annex-B stream at its start codes and queues each NAL unit, start code included.
    private fun feed(input: InputStream, dec: Decoder) {
        val nal = ByteArrayOutputStream(65536)
        var zeros = 0
        val t0 = System.nanoTime()
        while (wanted && dec.running) {
            val b = input.read()
            if (b < 0) break
            if (b == 1 && zeros >= 2) {
                // A start code: what came before it (less its zeros) is a whole unit.
                val size = nal.size() - zeros
                if (size > 4) queue(dec, nal.toByteArray(), size, (System.nanoTime() - t0) / 1000)
                nal.reset()
                repeat(3) { nal.write(0) }
                nal.write(1)
                zeros = 0
                continue
            }
            zeros = if (b == 0) zeros + 1 else 0
            nal.write(b)
        }
        if (nal.size() > 4) queue(dec, nal.toByteArray(), nal.size(), (System.nanoTime() - t0) / 1000)
    }

    private fun queue(dec: Decoder, data: ByteArray, size: Int, ptsUs: Long) {
        var i: Int
        do {
            i = dec.codec.dequeueInputBuffer(10_000)
            if (!wanted || !dec.running) return
        } while (i < 0)
        dec.codec.getInputBuffer(i)!!.apply { clear(); put(data, 0, size) }
        // SPS and PPS (NAL types 7 and 8) are the decoder's configuration.
        val type = data[4].toInt() and 0x1F
        dec.codec.queueInputBuffer(i, 0, size, ptsUs, if (type == 7 || type == 8) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0)
    }
}
