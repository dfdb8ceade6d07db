/*
 * The car's own ELM327 adapter, over Bluetooth SPP ("bt:<mac>") or a USB cable ("usb:<tag>").
 * start() runs the reconnect loop (TaskRunnable's default branch) on its own thread; each connection
 * sets the adapter up through Elm and polls the monitored readings until the link drops or stop()
 * is called. The settings live in the "obd" prefs, which StateUpdate fills from the phone.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.obtevan.kalaamscar.screen.SharedTask
import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.TaskRunnable

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class ObdLink(val context: Context) {
    @Volatile private var statusText = ""
    /** "connecting…", "connected", "connected, waiting…" or "not connected (…), retrying"; "" when stopped. */
    val status: String get() = statusText
    /** A loop left over from before a restart no longer changes it. */
    fun setStatus(text: String) { if (running) statusText = text }
    /** One line for the troubleshooting log. */
    fun note(text: String) { logHook?.invoke(text) }

    /** The last round's values by ObdParam id, taken at readingsAt (elapsedRealtime). */
    @Volatile var readings: Map<String, Double> = emptyMap()
    @Volatile var readingsAt = 0L
    @Volatile var rpm: Double? = null; private set
    @Volatile var rpmAt = 0L; private set
    /** Set while the engine sound runs: rpm is then read between every other request. */
    @Volatile var fastRpm = false
    /** km/L as the mileage label shows it; null after every drop, until the car gives speed and fuel again. */
    @Volatile var mileage: Double? = null
    @Volatile var linkTarget = ""
    @Volatile var rounds = 0
    @Volatile var socket: Closeable? = null
    @Volatile private var thread: Thread? = null

    /**
     * True while started; a loop thread left over from before a restart sees false, so only the
     * newest loop keeps going.
     */
    val running: Boolean get() = Thread.currentThread().let { me -> thread != null && (me === thread || me.name != "obd-link") }

    // PIDs the car says it has (empty: not known) and those that gave no data on this connection
    private val supported = HashSet<String>()
    private val missing = HashSet<String>()
    // trip totals for AVGKMPL and the last 5 s for KMPL5: (nanoTime, km, litres)
    private var tripKm = 0.0
    private var tripLitres = 0.0
    private val recent = ArrayDeque<Triple<Long, Double, Double>>()
    private val main = Handler(Looper.getMainLooper())

    /** Starts the reconnect loop for the stored target; nothing happens with none stored or when already running. */
    fun start() {
        if (thread != null) return
        val target = target(context)
        if (target.isEmpty()) return
        // set before the loop starts, since the loop runs only while it is the link's thread
        thread = Thread(TaskRunnable(this, target, 28), "obd-link").apply { isDaemon = true }
        thread?.start()
    }

    fun stop() {
        val t = thread ?: return
        thread = null
        t.interrupt()
        try { socket?.close() } catch (_: Exception) { }
        statusText = ""
    }

    /** Opens the adapter; the socket (or USB port) is kept in [socket] so the loop can close it. */
    fun open(target: String): Pair<InputStream, OutputStream> = when {
        target.startsWith("bt:") -> {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("no Bluetooth")
            val s = adapter.getRemoteDevice(target.removePrefix("bt:")).createRfcommSocketToServiceRecord(SPP)
            socket = s
            s.connect()
            s.inputStream to s.outputStream
        }
        target.startsWith("usb:") -> ObdUsb.open(context, target.removePrefix("usb:")).let { socket = it; it.input to it.output }
        else -> throw IOException("unknown adapter $target")
    }

    /** Per connection: asks which PIDs the car has and starts a new trip. */
    fun init(elm: Elm) {
        supported.clear(); missing.clear(); recent.clear()
        tripKm = 0.0; tripLitres = 0.0
        for (base in listOf(0x00, 0x20, 0x40)) {
            // 4 bytes, one bit per PID: the top bit of the first byte is PID base+1
            val bits = elm.read(ObdDecoder.hex(base) as String) ?: break
            for (i in 0 until 32) if ((bits.getOrNull(i / 8) ?: 0) shr (7 - i % 8) and 1 == 1)
                supported.add(ObdDecoder.hex(base + i + 1) as String)
            if ((ObdDecoder.hex(base + 0x20) as String) !in supported) break
        }
        note("car lists ${supported.size} PIDs")
    }

    /** Sets the adapter up and reads the monitored values round after round until stopped. */
    fun poll(elm: Elm) {
        elm.setUp()
        var waiting = false
        var breached = emptySet<String>()
        while (running) {
            val began = System.nanoTime()
            val ids = monitorIds(context)
            val got = HashMap<String, Double>()
            val noData = ArrayList<String>()
            for (pid in pidsFor(ids)) {
                if (!running) return
                if (fastRpm && pid != "0C") read(elm, "0C", got, noData)
                read(elm, pid, got, noData)
            }
            val answered = got.isNotEmpty()
            if (ObdParams.BATTERY.id in ids) elm.send("ATRV").firstOrNull()?.removeSuffix("V")?.toDoubleOrNull()?.let { got[ObdParams.BATTERY.id] = it }
            if (!answered && noData.isNotEmpty()) {
                // the adapter answers but the car does not: ignition off
                if (!waiting) { setStatus("connected, waiting…"); note("car not answering") }
                waiting = true
                readings = got; readingsAt = SystemClock.elapsedRealtime()
                Thread.sleep(2000)
                continue
            }
            if (waiting) {
                waiting = false
                setStatus("connected")
                // the car is back: learn its PIDs if this connection has not done so yet
                elm.onReady(elm)
            }
            missing.addAll(noData)
            derive(got)
            readings = got; readingsAt = SystemClock.elapsedRealtime()
            rounds++
            // beep once when a speed or mileage limit is newly broken
            val now = breaches(got)
            if ((now - breached).isNotEmpty() && beep(context)) main.post(SharedTask(13, {
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
                main.postDelayed({ tone.release() }, 600)
            }))
            breached = now
            // at most 5 rounds a second
            val took = (System.nanoTime() - began) / 1_000_000
            if (took < 200) Thread.sleep(200 - took)
        }
    }

    // The PIDs a round reads: the monitored ones, plus the inputs of the derived readings.
    private fun pidsFor(ids: List<String>): List<String> {
        val pids = LinkedHashSet<String>()
        for (p in ids.mapNotNull { ObdParams.byId(it) }) {
            if (p.pid != null) { if (p.id !in missing) pids.add(p.id); continue }
            if ("5E" !in p.inputs) { pids.addAll(p.inputs); continue }
            // fuel flow: the fuel rate, else the air flow, else speed-density from pressure, rpm and intake air
            pids.add("0D")
            pids.addAll(listOf(listOf("5E"), listOf("10"), listOf("0B", "0C", "0F")).firstOrNull { it.all(::has) } ?: emptyList())
        }
        return pids.toList()
    }

    private fun has(pid: String) = pid !in missing && (supported.isEmpty() || pid in supported)

    private fun read(elm: Elm, pid: String, got: MutableMap<String, Double>, noData: MutableList<String>) {
        val bytes = elm.read(pid)
        if (bytes == null) { noData.add(pid); return }
        // a reply too short for its decoder counts as no value
        val v = try { ObdParams.byId(pid)?.decode?.invoke(bytes) as? Number } catch (_: Exception) { null } ?: return
        got[pid] = v.toDouble()
        if (pid == "0C") { rpm = v.toDouble(); rpmAt = SystemClock.elapsedRealtime() }
    }

    // Adds the derived readings: dial speed and rpm, fuel use and the mileages.
    private fun derive(got: MutableMap<String, Double>) {
        val speed = got["0D"]
        speed?.let { got[ObdParams.SPEED_DIAL.id] = it }
        got["0C"]?.let { got[ObdParams.RPM_DIAL.id] = it }
        val litresPerHour = got["5E"] ?: got["10"]?.let { it * 3600 / (14.7 * 745) } ?: speedDensity(got)
        if (speed == null || litresPerHour == null) return
        got[ObdParams.MILEAGE.id] = if (litresPerHour > 0.05) (speed / litresPerHour).coerceAtMost(99.0) else if (speed > 0) 99.0 else 0.0
        if (speed > 1) got[ObdParams.FUEL_PER_100.id] = 100 * litresPerHour / speed
        val now = System.nanoTime()
        val dt = recent.lastOrNull()?.let { (now - it.first) / 3.6e12 }?.coerceAtMost(5 / 3600.0) ?: 0.0 // hours
        recent.addLast(Triple(now, speed * dt, litresPerHour * dt))
        tripKm += speed * dt; tripLitres += litresPerHour * dt
        while (now - recent.first().first > 5_000_000_000L) recent.removeFirst()
        val km = recent.sumOf { it.second }; val litres = recent.sumOf { it.third }
        got[ObdParams.SMOOTH_MILEAGE.id] = if (litres > 0) (km / litres).coerceAtMost(99.0) else got.getValue(ObdParams.MILEAGE.id)
        got[ObdParams.AVG_MILEAGE.id] = if (tripLitres > 0) (tripKm / tripLitres).coerceAtMost(99.0) else got.getValue(ObdParams.MILEAGE.id)
        mileage = got[if (steadyMileage(context)) ObdParams.SMOOTH_MILEAGE.id else ObdParams.MILEAGE.id]
    }

    // Air flow from manifold pressure, rpm and intake temperature (85 % volumetric efficiency), as petrol L/h.
    private fun speedDensity(got: Map<String, Double>): Double? {
        val kpa = got["0B"] ?: return null; val rpm = got["0C"] ?: return null; val iat = got["0F"] ?: return null
        val gramsPerSecond = rpm * kpa / (iat + 273.15) / 120 * 0.85 * engineLitres(context) * 28.97 / 8.314
        return gramsPerSecond * 3600 / (14.7 * 745)
    }

    // The limits CarObd.json colours against: speed over maxSpeed, mileage under minMileage.
    private fun breaches(got: Map<String, Double>): Set<String> {
        val out = HashSet<String>()
        val lim = maxSpeed(context)
        if (lim > 0 && (got["0D"]?.let { Math.round(it) > lim } == true)) out.add("speed")
        val min = minMileage(context)
        val m = mileage?.let { Math.round(it).toInt() } ?: 0
        if (min > 0 && m > 0 && m < min) out.add("mileage")
        return out
    }

    /** The ELM327's AT and mode-01 exchange; onReady runs once the adapter is set up. */
    class Elm(val input: InputStream, val output: OutputStream, val onReady: (Elm) -> Unit) {
        /** Resets the adapter: no echo, no line feeds, no spaces, no headers, automatic protocol. */
        fun setUp() {
            send("ATZ", 6000)
            for (cmd in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATSP0")) {
                val reply = send(cmd)
                if ("OK" !in reply) throw IOException("adapter said ${reply.joinToString(" ").ifEmpty { "nothing" }} to $cmd")
            }
            onReady(this)
        }

        /** Sends one command; the reply lines up to the prompt, less the echo and "SEARCHING...". */
        fun send(cmd: String, timeoutMs: Long = 4000): List<String> {
            while (input.available() > 0) input.read() // a late reply to an earlier command
            output.write("$cmd\r".toByteArray()); output.flush()
            val text = StringBuilder()
            val until = System.nanoTime() + timeoutMs * 1_000_000
            while (true) {
                if (input.available() > 0) {
                    val c = input.read()
                    if (c < 0) throw IOException("adapter closed the link")
                    if (c == '>'.code) break
                    text.append(c.toChar())
                } else if (System.nanoTime() > until) throw IOException("no answer to $cmd")
                else Thread.sleep(10)
            }
            return text.split('\r', '\n').map { it.trim() }.filter { it.isNotEmpty() && it != cmd && !it.startsWith("SEARCHING") }
        }

        /** The data bytes of the mode-01 reply for pid ("0C"), or null when the car gave none. */
        fun read(pid: String): List<Int>? {
            val head = "41$pid"
            for (line in send("01$pid")) {
                val hex = line.replace(" ", "").uppercase()
                if (hex.startsWith(head) && hex.length % 2 == 0 && hex.all { it in '0'..'9' || it in 'A'..'F' })
                    return hex.substring(head.length).chunked(2).map { it.toInt(16) }
            }
            return null
        }
    }

    companion object {
        /** The log hook; CarObd points it at its troubleshooting log. */
        var logHook: ((String) -> Unit)? = null
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private fun prefs(ctx: Context) = ctx.getSharedPreferences("obd", Context.MODE_PRIVATE)

        fun monitorIds(ctx: Context): List<String> =
            prefs(ctx).getString("monitor", null)?.split(',')?.filter { it.isNotEmpty() } ?: ObdParams.DEFAULT_MONITOR
        fun setMonitorIds(ctx: Context, ids: List<String>) = prefs(ctx).edit().putString("monitor", ids.joinToString(",")).apply()
        fun putMonitorIds(ctx: Context, ids: List<String>) = setMonitorIds(ctx, ids)

        fun dialStyle(ctx: Context): String = prefs(ctx).getString("dialStyle", null) ?: AnalogDial.STYLES[0].first
        /** 0 turns the speed check off. */
        fun maxSpeed(ctx: Context) = prefs(ctx).getInt("maxSpeed", 120)
        fun speedOkColour(ctx: Context) = prefs(ctx).getInt("speedOk", -0xff1a60) // green
        fun speedBadColour(ctx: Context) = prefs(ctx).getInt("speedBad", -0xadae) // red
        /** km/L, 0..30; 0 turns the mileage check off. */
        fun minMileage(ctx: Context) = prefs(ctx).getInt("minMileage", 10).coerceIn(0, 30)
        fun mileageOkColour(ctx: Context) = prefs(ctx).getInt("colourOk", -0xff1a60)
        fun mileageBadColour(ctx: Context) = prefs(ctx).getInt("colourBad", -0xadae)
        /** The mileage label shows the 5 s mileage rather than the instant one. */
        fun steadyMileage(ctx: Context) = prefs(ctx).getBoolean("steady", true)
        fun beep(ctx: Context) = prefs(ctx).getBoolean("beep", false)
        /** Engine size for the speed-density fuel estimate. */
        fun engineLitres(ctx: Context) = prefs(ctx).getFloat("litres", 1.5f).toDouble()

        /** "bt:<mac>", "usb:<tag>" or "" when no adapter was chosen. */
        fun target(ctx: Context): String = prefs(ctx).getString("target", "") ?: ""
        fun setTarget(ctx: Context, tag: String, label: String) = prefs(ctx).edit().putString("target", tag).putString("label", label).apply()
    }
}
