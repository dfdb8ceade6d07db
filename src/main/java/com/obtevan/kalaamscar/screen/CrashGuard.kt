package com.obtevan.kalaamscar.screen

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.Log
import com.obtevan.myandroidauto.nav.TileCache
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashGuard {
    /** Told about every handled error, so the app can show it. */
    @Volatile
    var onSurvived: ((String) -> Unit)? = null

    /** Formatted crash record: when, which build and device, and the stack trace. */
    fun describe(context: ContextWrapper, where: String, throwable: Throwable): String {
        // A new SimpleDateFormat per call, because the class is not thread-safe. Locale.US keeps
        // the digits ASCII whatever the device locale is.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val version = "com.mycarconnect.car.sideload 0.260"
        return "$time  $version\n" +
                deviceInfo() + "\n\n" +
                "crash in $where:\n${Log.getStackTraceString(throwable)}"
    }

    fun deviceInfo(): String {
        val abis = Build.SUPPORTED_ABIS.joinToString(",")
        // Whole megabytes, rounded down: a limit of 536,870,912 bytes reads as 512 MB.
        val heap = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        return "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), " +
                "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}/${Build.BOARD}), " +
                "ABIs $abis, heap max $heap MB, display ${Build.DISPLAY}"
    }

    /** The last fatal crash, if crash.txt exists. */
    fun pending(context: Context): String? =
        try {
            // Any read failure gives null, so a broken file just leaves the crash out of the
            // report.
            File(context.filesDir, "crash.txt").takeIf { it.exists() }?.readText()
        } catch (_: Exception) {
            null
        }

    /**
     * Everything worth telling on a support request: the build + device line, the last crash (if
     * one is pending), and the error log.
     */
    fun report(context: Context): String {
        val text = StringBuilder()
        text.append("myCarConnect-Car 0.260 (com.mycarconnect.car.sideload)\n")
        text.append(deviceInfo()).append("\n\n")
        pending(context)?.let { text.append("LAST CRASH\n").append(it).append("\n\n") }
        text.append("ERROR LOG (oldest first)\n")
        val log = try {
            File(context.filesDir, "errors.txt").takeIf { it.exists() }?.readText().orEmpty()
        } catch (_: Exception) {
            ""
        }
        text.append(log.ifEmpty { "(none)\n" })
        return text.toString()
    }

    /** App-private append-only error log; the older half is dropped once it grows past 200 KB. */
    @Synchronized
    fun append(context: Context, tag: String?, message: String) {
        try {
            val file = File(context.filesDir, "errors.txt")
            // Trim before appending. Past 200,000, the first half of the text is dropped, then
            // everything up to the next newline, so the log still starts on a whole line.
            if (file.length() > 200_000) {
                val kept = file.readText().let { it.substring(it.length / 2) }
                file.writeText(kept.substringAfter('\n'))
            }
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            file.appendText("$time  $tag  $message\n")
        } catch (_: Exception) {
        }
    }

    fun record(context: ContextWrapper, where: String, throwable: Throwable) {
        val description = describe(context, where, throwable)
        try {
            // pending() reads this file on the next launch; survived() never writes it.
            File(context.filesDir, "crash.txt").writeText(description)
        } catch (_: Exception) {
        }
        append(context, "CRASH", description)
        // Also keep a one-line summary in the preferences.
        try {
            // commit() writes synchronously, unlike apply(), so the summary is stored before the
            // dying process exits.
            context.getSharedPreferences("link", Context.MODE_PRIVATE)
                .edit().putString("crash", "crash in $where: $throwable at ${throwable.stackTrace.firstOrNull()}").commit()
        } catch (_: Exception) {
        }
    }

    /**
     * A HANDLED crash-class error. Logged, not written to crash.txt, so it doesn't make the next
     * launch look like it died.
     */
    fun survived(app: CarApp, where: String, throwable: Throwable) {
        // Memory is freed before the stack-trace string and log line are built, because building
        // them allocates too.
        if (throwable is OutOfMemoryError) {
            // free the tile cache first so the process may live on
            try {
                TileCache.trimAll()
            } catch (_: Throwable) {
            }
            System.gc()
        }
        // Failures while reporting are swallowed so the handler itself never throws.
        runCatching {
            val trace = Log.getStackTraceString(throwable).lineSequence().take(15).joinToString("\n")
            append(app, "ERROR", "handled in $where: $trace")
            onSurvived?.invoke("handled in $where: $throwable at ${throwable.stackTrace.firstOrNull()}")
        }
    }
}
