package com.obtevan.myandroidauto

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Tiny HTTP server exposing the screen snapshot to any phone/laptop on the
 * same Wi-Fi — the head unit hosts its own page.
 *
 * Endpoints:
 *  - `/`       : the page
 *  - `/state`  : one JSON snapshot
 *  - `/stream` : SSE push of snapshot changes, 3 viewers max
 *
 * The fixed 4-thread pool with a bounded queue caps concurrency: a LAN client
 * hammering the port queues behind the workers instead of spawning threads.
 * Plain HTTP.
 */
class WebShare(
    val page: () -> String,
    private val snapshot: () -> String,
) {
    @Volatile
    var port = 0
        private set
    private var server: ServerSocket? = null
    private var pool: java.util.concurrent.ThreadPoolExecutor? = null
    private var acceptor: Thread? = null
    private val streams = java.util.concurrent.atomic.AtomicInteger(0) // open SSE clients, capped in events()

    val running get() = server?.isClosed == false

    @Synchronized
    @Throws(IOException::class)
    fun start() {
        stop()
        val s = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(BIND_PORT))
        }
        port = BIND_PORT
        server = s
        // bounded pool + bounded queue (4 workers, 8 waiting): under a flood, excess
        // connections are rejected and closed by the acceptor
        val executor = java.util.concurrent.ThreadPoolExecutor(
            4, 4, 30L, java.util.concurrent.TimeUnit.SECONDS,
            java.util.concurrent.ArrayBlockingQueue(8)
        )
        pool = executor
        acceptor = Thread(
            {
                while (true) {
                    val client = try {
                        s.accept()
                    } catch (_: Exception) {
                        break // socket closed by stop()
                    }
                    try {
                        executor.execute { handle(client) }
                    } catch (_: Exception) {
                        client.close() // pool/queue full — shed load silently
                    }
                }
            },
            "web-share"
        ).apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        try {
            server?.close()
        } catch (_: Exception) {
        }
        server = null
        // the port is free only once the acceptor has left accept(), which closes the socket
        acceptor?.join(1000)
        acceptor = null
        pool?.shutdownNow()
        pool = null
    }

    /** The current snapshot with the send time stamped in as `t`. */
    fun json(): String {
        val s = snapshot()
        return "{\"t\":" + System.currentTimeMillis() + "," + s.removePrefix("{")
    }

    private fun handle(socket: Socket) {
        try {
            // the page is for the local network: connections arriving over a cellular uplink are dropped
            if (viaCellular(socket)) return
            socket.soTimeout = 10_000 // idle clients release their worker
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            val request = readHeaders(input)
            if (request.isEmpty()) return
            val parts = request.split("\r\n").firstOrNull()?.split(" ") ?: return
            val method = parts.getOrElse(0) { "" }
            val path = parts.getOrElse(1) { "/" }.substringBefore("?")

            when {
                // SSE streams for minutes legitimately — lift the read timeout
                // that exists only to shed half-open HTTP clients
                method == "GET" && path == "/stream" -> {
                    socket.soTimeout = 0
                    events(socket, output)
                }
                method != "GET" && method != "HEAD" -> reply(output, 405, body = "method not allowed".toByteArray())
                path == "/" -> reply(output, 200, "text/html", page().toByteArray(), headOnly = method == "HEAD")
                path == "/state" -> reply(output, 200, "application/json", json().toByteArray(), headOnly = method == "HEAD")
                else -> reply(output, 404, body = "not found".toByteArray(), headOnly = method == "HEAD")
            }
        } catch (_: Exception) {
            // client hung up mid-read/write — nothing to do
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Server-sent events: one `data:` frame whenever the snapshot changes, and
     *  at least every ~3 s otherwise. */
    @Throws(IOException::class)
    fun events(socket: Socket, output: OutputStream) {
        if (streams.incrementAndGet() > 3) {
            streams.decrementAndGet()
            reply(output, 503, body = "Too many viewers".toByteArray())
            return
        }
        try {
            output.write(
                ("HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/event-stream\r\n" +
                    "Cache-Control: no-cache\r\n" +
                    "Connection: keep-alive\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "\r\n" +
                    "retry: 2000\n\n").toByteArray()
            )
            output.flush()
            var last = ""
            var lastSent = 0L
            while (running && !socket.isClosed) {
                val body = snapshot()
                val now = System.currentTimeMillis()
                if (body != last || now - lastSent > 3_000L) {
                    // stamp now() into the JSON so the client can tell how fresh the event is
                    output.write(("data: " + body.removePrefix("{").let { "{\"t\":$now," + it } + "\n\n").toByteArray())
                    output.flush()
                    last = body
                    lastSent = now
                }
                Thread.sleep(500)
            }
        } catch (_: java.net.SocketException) {
            // client walked away — the normal way a push stream ends
        } catch (_: InterruptedException) {
        } finally {
            streams.decrementAndGet()
        }
    }

    /** Whether the connection reached us through an interface listed in [CELLULAR]. */
    private fun viaCellular(socket: Socket): Boolean {
        return try {
            val name = java.net.NetworkInterface.getByInetAddress(socket.localAddress)?.name ?: return false
            CELLULAR.any { name.startsWith(it) }
        } catch (_: Exception) {
            false
        }
    }

    /** Accumulate the request head, byte at a time, up to 8 KiB. */
    private fun readHeaders(input: InputStream): String {
        val buf = StringBuilder()
        while (buf.length < 8192) {
            val b = input.read()
            if (b == -1) break
            buf.append(b.toChar())
            if (buf.endsWith("\r\n\r\n")) break
        }
        return buf.toString()
    }

    /** One web photo (WebPhotos lists them, WebPhotos.image loads them): its absolute address. */
    data class Photo(val url: String)

    companion object {
        // Fixed port the share server binds to.
        const val BIND_PORT = 8080

        // Network interface names treated as cellular uplinks.
        @JvmField
        val CELLULAR = listOf("rmnet", "ccmni", "pdp", "v4-rmnet", "dummy", "tun")

        @JvmStatic
        @Throws(IOException::class)
        fun reply(output: OutputStream, status: Int, type: String = "text/plain", body: ByteArray = ByteArray(0), headOnly: Boolean = false) {
            val reason = when (status) {
                200 -> "OK"
                404 -> "Not Found"
                405 -> "Method Not Allowed"
                else -> "Service Unavailable"
            }
            val head = "HTTP/1.1 $status $reason\r\n" +
                "Content-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Cache-Control: no-store\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n" +
                "\r\n"
            output.write(head.toByteArray())
            if (!headOnly) output.write(body)
            output.flush()
        }
    }
}
