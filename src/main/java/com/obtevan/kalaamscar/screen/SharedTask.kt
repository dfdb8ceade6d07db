/*
 * Runs one of several unrelated jobs picked by classId: releasing an audio track, scrolling a view
 * to its bottom, keeping the main looper alive through bursts of crashes, one map-motion frame,
 * draining a video decoder, advancing a photo show, synthesizing engine sound, or invoking a
 * posted lambda. Each branch casts payload to the type it needs, so a wrong pairing of id and
 * payload throws ClassCastException. The map branch reposts motion.frame while it is still
 * animating, and sets motion.scheduled to match. The decoder and engine branches loop on their
 * running flags and block the calling thread until those flags clear.
 */
package com.obtevan.kalaamscar.screen

import com.obtevan.myandroidauto.EngineSound
import com.obtevan.myandroidauto.nav.RouteFollower

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh

// A single Runnable shared by several small tasks: [classId] picks the task, [payload] is its target.
class SharedTask(
    val classId: Int,
    val payload: Any,
) : Runnable {
    override fun run() {
        // Ids not listed here, including 1 to 6, fall to the else branch and are treated as a
        // no-argument function.
        when (classId) {
            // Any exception from release is swallowed, so this task never throws.
            0 -> { try { (payload as android.media.AudioTrack).release() } catch (_: Exception) {} }
            // FOCUS_DOWN makes fullScroll move to the bottom of the scroll content.
            7 -> (payload as android.widget.ScrollView).fullScroll(android.view.View.FOCUS_DOWN)
            8 -> {
                val app = payload as CarApp
                var start = 0L // start of the counting period
                var count = 0  // crashes in the counting period
                // Looper.loop runs on the calling thread and does not return normally. A throwable
                // escaping a message lands in the catch block, and the while loop then re-enters
                // loop.
                while (true) {
                    try {
                        android.os.Looper.loop()
                    } catch (t: Throwable) {
                        val now = android.os.SystemClock.elapsedRealtime()
                        // Example: crashes at 1 s, 4 s and 9 s after start count 1, 2 and 3. A
                        // crash 11 s after start begins a new period and counts as 1 again.
                        if (now - start > 10_000) { start = now; count = 0 } // fresh period
                        // The sixth throwable inside one 10 s period escapes.
                        if (++count > 5) throw t // looping: rethrow -> JVM default handler -> crash as usual
                        // Continue → loop() re-enters, UI keeps serving.
                        CrashGuard.survived(app, "main", t)
                    }
                }
            }
            9 -> {
                // MapMotion.frame — the per-frame glide/follow/rotate tick. [payload] is the MapMotion.
                val motion = payload as com.obtevan.kalaamscar.screen.MapMotion
                // Cleared at entry because this frame is no longer pending. It becomes true again
                // only if the frame reposts itself at the end.
                motion.scheduled = false
                val now = android.os.SystemClock.uptimeMillis()
                // Example: after a 2 s stall dt is 100, so each ease takes at most one 100 ms
                // step. A zero gap counts as 1 ms, which keeps the exp factors above zero.
                val dt = (now - motion.lastFrameAt).coerceIn(1L, 100L)
                motion.lastFrameAt = now
                val map = motion.map
                val renderer = map.renderer

                // 1) POSITION.
                val shown = motion.shownLocation(now)
                // A null shown location leaves the center as it was and gives no heading target.
                renderer.location = shown
                if (motion.following && shown != null) renderer.center = shown

                // 2) BEARING: the route direction ahead of the snapped point while close to the route,
                //    otherwise the GPS bearing when moving faster than 8 km/h.
                val headingTarget: Float? = if (!motion.following) null else {
                    val loc = shown
                    val raw: Float? = if (loc == null) null else run {
                        val f = motion.follower
                        if (f != null) {
                            // With fewer than two points there is no segment, so fix is null and
                            // the code falls back to the GPS bearing.
                            val fix: RouteFollower.Fix? = if (f.points.size < 2) null else {
                                val kx = f.kx; val ky = 111_320.0
                                // lon and lat are scaled by f.kx and the fixed ky into the planar
                                // coordinates that f.search takes.
                                val qx = loc.lon * kx; val qy = loc.lat * ky
                                val lastSeg = f.points.size - 2
                                // Normal case is a local search. Only wide off-route projections
                                // pay for a global correction search.
                                var best = f.search(qx, qy, max(0, f.lastIndex - 30), min(lastSeg, f.lastIndex + 300))
                                // The wide search runs only when the local window did not already
                                // span the whole route. Example: lastIndex 10 and lastSeg 200 give
                                // a window of 0..200, so it is skipped.
                                if (best.offM > 60.0 && (f.lastIndex > 30 || lastSeg > f.lastIndex + 300)) {
                                    val wider = f.search(qx, qy, 0, lastSeg)
                                    if (wider.offM < best.offM) best = wider
                                }
                                // Stored so the next frame's local window centers on this match.
                                f.lastIndex = best.index
                                best
                            }
                            // Within 40 m of the route the road direction wins. A farther fix
                            // falls through to the GPS-bearing rule below.
                            if (fix != null && fix.offM < 40.0) {
                                // Follow the ROAD: direction from the snapped point to a look-ahead
                                // point along the route.
                                val lookAhead = ((motion.speedKmh / 3.6) * 2.5).coerceIn(25.0, 90.0)
                                val route = motion.follower
                                if (route != null && route.points.size >= 2) {
                                    val (ax, ay) = route.pointAt(fix.alongM)
                                    val (bx, by) = route.pointAt(fix.alongM + lookAhead)
                                    val dx = bx - ax
                                    val dy = by - ay
                                    // atan2(dx, dy), with x from longitude and y from latitude,
                                    // measures clockwise from the +y axis. The +360 and %360 steps
                                    // map the result into [0, 360). Example: dx 1 and dy 0 give
                                    // 90.
                                    if (!(hypot(dx, dy) < 1.0)) return@run (((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0)).toFloat()
                                }
                                // Near the route but with no usable direction, raw is null and no
                                // GPS fallback is tried, so the last heading is kept.
                                return@run null
                            }
                        }
                        // Below 8 km/h the GPS bearing is ignored.
                        if (motion.gpsBearing != null && motion.speedKmh > 8.0) motion.gpsBearing else null
                    }
                    // A fresh value is remembered in motion.heading. Otherwise the last heading is
                    // reused, and it may be null.
                    raw?.also { motion.heading = it } ?: motion.heading
                }

                var animating = false
                if (headingTarget != null) {
                    val curRot = renderer.rotation
                    // Shortest signed turn, in [-180, 180). Example: target 10 and current 350
                    // give -340, then 200 after +540 and %360, then 20, so the map turns +20
                    // rather than -340.
                    val deltaRot = (((headingTarget - curRot) % 360f) + 540f) % 360f - 180f
                    if (!(abs(deltaRot) < 0.2f)) {
                        // Frame-rate-independent turn smoothing, limited to 90° per second.
                        val tau = 350f
                        // Exponential approach with a 350 ms time constant. Example: dt 16 gives k
                        // ≈ 0.045.
                        val k = 1f - Math.exp((-dt / tau).toDouble()).toFloat()
                        // Example: dt 16 allows 1.44°. A 20° gap gives k times delta ≈ 0.89°,
                        // which is under the cap.
                        val maxStep = dt * 90f / 1000f
                        val step = (k * deltaRot).coerceIn(-maxStep, maxStep)
                        var nextRot = curRot + step
                        // Wraps the result into [0, 360).
                        nextRot = ((nextRot % 360f) + 360f) % 360f
                        renderer.rotation = nextRot
                        animating = true
                    } else {
                        // Within 0.2° the rotation snaps exactly, and animating stays false, so
                        // rotation alone does not keep frames coming.
                        renderer.rotation = ((headingTarget % 360f) + 360f) % 360f
                    }
                }

                // 3) ANCHOR — eases toward 0.72 while navigating, 0.5 otherwise.
                val targetAnchor = if (motion.navigating) 0.72f else 0.5f
                val curAnchor = renderer.anchorY
                // Below 0.002 the anchor snaps to its target so the ease can end.
                if (abs(targetAnchor - curAnchor) < 0.002f) {
                    renderer.anchorY = targetAnchor
                } else {
                    val tau = 250f
                    // With a 250 ms constant, dt 16 gives a factor ≈ 0.062. Going from 0.5 toward
                    // 0.72, the first step is ≈ +0.014.
                    renderer.anchorY = curAnchor + (targetAnchor - curAnchor) * (1f - Math.exp((-dt / tau).toDouble()).toFloat())
                    animating = true
                }

                // 4) USER LOCATION ICON — map rotation while heading-up, else the GPS bearing.
                renderer.bearing = if (!motion.following || motion.heading == null) motion.gpsBearing else renderer.rotation

                // The map is redrawn on every frame, whether or not a value changed.
                map.invalidate()

                // Keep the frame loop alive only while a glide, rotation or anchor ease is in progress.
                val moving = motion.to != null && motion.from != null && (now - motion.glideStartAt) < motion.glideMs
                if (animating || moving) {
                    motion.scheduled = true
                    // scheduled is set before posting, so it stays true while the frame is
                    // pending.
                    map.postOnAnimationDelayed(motion.frame, motion.frameMs)
                }
            }
            10 -> {
                // Output loop for the decoder. It runs until dec.running is false or the codec
                // throws.
                val dec = payload as com.obtevan.kalaamscar.screen.MirrorPlayer.Decoder
                val info = android.media.MediaCodec.BufferInfo()
                while (dec.running) {
                    try {
                        // The timeout is in microseconds, so each wait is 20 ms. Negative results
                        // include try-again and format or buffer notices, and all of them are
                        // skipped.
                        var out = dec.codec.dequeueOutputBuffer(info, 20_000)
                        if (out < 0) continue // try again; 'running' checked each loop
                        // Catch-up: if we've fallen behind, discard queued frames and show ONLY the newest.
                        var nb: Int
                        while (true) {
                            // A zero timeout polls without waiting. Example: with three buffers
                            // ready, the first two are released unrendered and the third is
                            // rendered.
                            nb = dec.codec.dequeueOutputBuffer(info, 0)
                            if (nb < 0) break
                            dec.codec.releaseOutputBuffer(out, /* render= */ false)
                            out = nb
                        }
                        dec.codec.releaseOutputBuffer(out, /* render= */ true)
                    } catch (_: Exception) {
                        return // codec no longer usable: end the output loop
                    }
                    // On the first rendered frame, onStreamReady is posted to dec.player.main
                    // once.
                    if (!dec.shownFirst) {
                        dec.shownFirst = true
                        dec.player.main.post { dec.player.onStreamReady() }
                    }
                }
            }
            // Shows the next photo.
            11 -> (payload as com.obtevan.kalaamscar.screen.PhotoShow).next()
            12 -> {
                val sound = payload as com.obtevan.myandroidauto.EngineSound
                // The buffer is twice the device minimum, with a floor of 11024 bytes, which is
                // 5512 mono 16-bit samples or about 0.25 s at 22050 Hz.
                val minBuf = android.media.AudioTrack.getMinBufferSize(
                    22050,
                    android.media.AudioFormat.CHANNEL_OUT_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT
                )
                val track = android.media.AudioTrack.Builder()
                    // USAGE_MEDIA: the engine follows the media volume.
                    .setAudioAttributes(
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        android.media.AudioFormat.Builder()
                            .setSampleRate(22050)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).build()
                    )
                    .setBufferSizeInBytes(maxOf(minBuf * 2, 11024))
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM).build()

                // 441 samples at 22050 Hz is 20 ms, so about 50 chunks are written per second.
                // This is why targetRate is multiplied by 50.
                val buf = ShortArray(441) // one 20 ms mono chunk

                // ── Static preparation (redone only when the profile changes) ───────────────
                val rng = java.util.Random()
                // Static noise table, replayed for the intake hiss, the pops and the blow-off.
                val NOISE = 1 shl 14
                // NOISE is 16384, a power of two, so the read index wraps with a bit mask.
                val intakeTab = DoubleArray(NOISE) { rng.nextDouble() * 2 - 1 }
                var engine = sound.engine
                // The pulse table, formant bands and cylinder pattern are rebuilt inside the loop
                // whenever sound.engine changes.
                var pulse = EngineSound.pulseTable(engine)
                var formantBands = engine.formants
                    .map { EngineSound.Band(it.hz, it.q) }
                // cylGain and cylDelay are indexed by the cylinder slot seq.
                var (cylGain, cylDelay) = EngineSound.pattern(engine)
                val intakeBand = EngineSound.Band(2600.0, 0.9)
                val boostBand = EngineSound.Band(4500.0, 1.2)

                // ── Mutable engine state ────────────────────────────────────────────
                val dl = DoubleArray(551) // pipe delay line, up to 550 samples
                // Up to 12 overlapping pulses. A firing that finds no free voice is dropped.
                val active = IntArray(12) { -1 } // per-voice position in the pulse table, -1 = free
                // Amplitude of each voice, fixed when that voice starts.
                val activeAmp = DoubleArray(12)
                var prevTarget = engine.idle
                // -1 means no pop is playing. Otherwise it counts samples since the pop began.
                var bangAge = -1
                var waveState = 0.30
                var wash = 0.0 // turbo spool
                var revEnv = 0.0 // deceleration crackle envelope
                var phase = 0.0
                var bangLevel = 0.0
                var boostEnv = 0.0
                var turboPh = 0.0
                var bangFade = 0.0
                var rumLP = 0.0
                var satPrev = 0.0
                var dcOut = 0.0
                var satLP = 0.0
                // Id of the last stroke fired, so that each stroke fires only once.
                var lastCycle = -1L
                // Counts samples of the start-up fade.
                var fadeIn = 0
                var rpm = prevTarget
                var noiseIdx = 0
                var dlIdx = 0

                try {
                    track.play()
                    while (sound.running) {
                        // Identity comparison, so only a new engine object triggers a rebuild. rpm
                        // is clamped into the new engine's range, and the new Band objects start
                        // with fresh filter state.
                        if (sound.engine !== engine) {
                            engine = sound.engine
                            pulse = EngineSound.pulseTable(engine)
                            formantBands = engine.formants
                                .map { EngineSound.Band(it.hz, it.q) }
                            val shape = EngineSound.pattern(engine)
                            cylGain = shape.first
                            cylDelay = shape.second
                            rpm = rpm.coerceIn(engine.idle, engine.redline)
                        }
                        // Input → dynamics.
                        val target = sound.targetRpm(engine)
                        val span = engine.redline - engine.idle
                        // How fast the target moved since the previous chunk.
                        val targetRate = (target - prevTarget) / span * 50
                        val prevWave = waveState
                        val waveTarget = (5 * targetRate + 0.3).coerceIn(0.05, 1.0)
                        // Moves 20% of the remaining gap on each chunk.
                        waveState += (waveTarget - waveState) * 0.2
                        // Throttle just eased off (a falling target) → blow-off whoosh.
                        if (prevWave > 0.55 && waveTarget < 0.3 && engine.turbo > 0.0) boostEnv = 1.0
                        // Decelerating from high revs → crackle.
                        if (targetRate < -0.02 && (rpm - engine.idle) / span > 0.25)
                            // Each qualifying chunk adds 0.25, capped at 1. The envelope decays by
                            // 0.93 per chunk after the sample loop.
                            revEnv = min(1.0, revEnv + 0.25)
                        // Eases by 5% per chunk toward the load fraction while waveState is above
                        // 0.5, and toward 0 otherwise.
                        wash += ((if (waveState > 0.5) (rpm - engine.idle) / span else 0.0) - wash) * 0.05
                        val load = ((rpm - engine.idle) / span).coerceIn(0.0, 1.0)
                        // Pipe length shrinks as revs rise.
                        val pipeLen = (22050 / ((load * 0.15 + 1.0) * engine.pipeHz)).toInt().coerceIn(20, 550)
                        // Feedback is between 0.75 and 1.0 times pipeEcho.
                        val pipeFb = (0.25 * waveState + 0.75) * engine.pipeEcho
                        // The intake band center moves from 1800 Hz at idle to 4000 Hz at full
                        // load.
                        intakeBand.tune(2200.0 * load + 1800.0, 0.9)

                        for (i in 0 until 441) {
                            // Per-sample ease in which rises are twice as fast as falls. Over one
                            // 441-sample chunk a rise closes about 46% of the gap.
                            rpm += (target - rpm) * if (target > rpm) 0.0014 else 0.0007
                            // Uneven firing at idle.
                            val chop = if (load < 0.05) sin(phase * 0.9) * 0.015 + 1.0 else 1.0
                            // One unit of phase is two revolutions. Example: 3000 rpm gives 25
                            // units per second.
                            phase += chop * rpm / 60.0 / 2.0 / 22050.0
                            // Wrapping keeps precision. Stroke ids then repeat, but lastCycle is
                            // only compared with the previous id.
                            if (phase > 1.0e6) phase -= 1.0e6
                            val ph0 = floor(phase)
                            val frac = phase - ph0
                            // seq is the cylinder slot within the current cycle, and stroke is a
                            // running id across cycles.
                            val seq = (engine.cylinders * frac).toInt().coerceIn(0, engine.cylinders - 1)
                            val stroke = ph0.toLong() * engine.cylinders + seq
                            // Fire each cylinder once per cycle, at its own offset within its slot.
                            if (stroke != lastCycle && frac * engine.cylinders - seq >= cylDelay[seq] + 0.5) {
                                // A random factor of 0.92 to 1.08 is multiplied by the waveState
                                // factor and the cylinder gain.
                                val a = (rng.nextDouble() * 0.16 + 0.92) * ((waveState * 0.75 + 0.45) * cylGain[seq])
                                // Into the first free voice; dropped if all are busy.
                                val slot = active.indexOfFirst { it < 0 }
                                if (slot >= 0) {
                                    active[slot] = 0
                                    activeAmp[slot] = a
                                }
                                // Pops can start only when none is playing. The chance per firing
                                // grows with engine.pops and revEnv.
                                if (revEnv > 0.05 && bangAge < 0 && rng.nextDouble() < engine.pops * 0.12 * revEnv) {
                                    bangLevel = (rng.nextDouble() * 0.6 + 0.6) * engine.pops
                                    bangAge = 0
                                    bangFade = 1.0
                                }
                                lastCycle = stroke
                            }
                            // Raw pressure pulse: all live voices.
                            var psrc = 0.0
                            for (v in active.indices) {
                                val k = active[v]
                                if (k < 0) continue
                                psrc += pulse[k] * activeAmp[v]
                                // Each voice steps one pulse sample per output sample and frees
                                // itself at the end of the table.
                                active[v] = if (k + 1 >= pulse.size) -1 else k + 1
                            }
                            // Pipe resonance through the delay line.
                            val p = dl[(dlIdx - pipeLen + 551) % 551] * pipeFb + psrc
                            dl[dlIdx] = p
                            dlIdx = (dlIdx + 1) % 551
                            var body = p * 0.35
                            for (f in formantBands.indices) {
                                // formantBands and engine.formants share indices, so band f uses
                                // gain f.
                                body += formantBands[f].run(p) * engine.formants[f].gain
                            }
                            // One-pole low-pass of the pipe signal, used for the rumble.
                            rumLP += (p - rumLP) * 0.08
                            val noise = intakeTab[noiseIdx]
                            // The same noise sample feeds the intake hiss, the pop and the
                            // blow-off in this iteration.
                            noiseIdx = (noiseIdx + 1) and (NOISE - 1)
                            var out = (load + 0.2) * ((waveState + 0.15) * (intakeBand.run(noise) * engine.roar)) * 1.6 +
                                (rumLP * 0.9 + body)
                            // Pop burst.
                            if (bangAge >= 0) {
                                // The pop fades geometrically, once per sample.
                                bangFade *= EngineSound.POP_DECAY
                                out += (sin(bangAge * 0.18) * 0.6 + noise * 0.8) * (bangLevel * bangFade) * 1.6
                                bangAge++
                                if (bangAge > 661.5) bangAge = -1
                            }
                            // Turbine whine and blow-off.
                            val turbo = engine.turbo
                            if (turbo > 0.0) {
                                // The whine goes from 2400 Hz to 7600 Hz as wash rises. The phase
                                // step is 2π f / 22050.
                                turboPh += (5200 * wash + 2400) * 6.283185307179586 / 22050.0
                                if (turboPh > 6.283185307179586) turboPh -= 6.283185307179586
                                out += turbo * wash * wash * 0.35 * sin(turboPh)
                                if (boostEnv > 0.001) {
                                    out += engine.turbo * boostEnv * boostBand.run(noise) * 2.5
                                    // The blow-off decays by 0.9997 per sample until it falls
                                    // below 0.001.
                                    boostEnv *= 0.9997
                                }
                            }
                            // Saturation, DC block, soft limiter.
                            satLP += (tanh(((load * 0.4 + waveState * 0.5) * engine.grit + 0.7) * out * 0.55) - satLP) * 0.55
                            // DC blocker: the first difference of satLP fed into a leaky
                            // integrator with pole 0.995.
                            dcOut = dcOut * 0.995 + (satLP - satPrev)
                            // tanh keeps the final sample inside (-1, 1).
                            var sample = tanh((load * 0.2 + (waveState * 0.4 + 0.8)) * dcOut * 2.2)
                            // One-time 0.5 s fade-in.
                            if (fadeIn < 11025) { sample *= fadeIn / 11025.0; fadeIn++ }
                            // Scaled by 31000 and clamped to ±32000, which stays inside the 16-bit
                            // range.
                            buf[i] = (sample * 31000).toInt().coerceIn(-32000, 32000).toShort()
                            satPrev = satLP
                        }
                        revEnv *= 0.93 // crackle burst decay
                        // In stream mode this write blocks until there is room, which paces the
                        // loop to playback speed.
                        track.write(buf, 0, 441)
                        // Kept so the next chunk can measure how fast the target moved.
                        prevTarget = target
                    }
                } catch (_: Exception) {
                } finally {
                    // Runs on any exit. Errors from pausing, flushing or releasing are swallowed.
                    try { track.pause(); track.flush(); track.release() } catch (_: Exception) {}
                }
            }
            else -> {
                // The lambda posted by ObdLink.poll.
                (payload as Function0<*>).invoke()
            }
        }
    }
}
