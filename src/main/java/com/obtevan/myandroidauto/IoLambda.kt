package com.obtevan.myandroidauto

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.os.RemoteException
import android.os.ResultReceiver
import android.view.View
import android.widget.ImageButton

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Log
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.PlaybackInfo
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.exoplayer.PlaylistTimeline
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaPeriod
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.ts.NalUnitTargetBuffer
import androidx.media3.session.IMediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionImpl
import androidx.media3.session.MediaSessionStub
import androidx.media3.session.PlayerWrapper
import androidx.media3.session.SessionResult

import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.DashGrid
import com.obtevan.kalaamscar.screen.MirrorPlayer
import com.obtevan.kalaamscar.screen.PhoneAudioPlayer
import com.obtevan.kalaamscar.screen.ScreenService
import com.obtevan.myandroidauto.obd.ObdLink
import com.google.common.base.`Splitter$1`
import com.google.common.util.concurrent.ImmediateFuture
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * One Runnable serves many tasks. classId selects the branch, and the meaning and type of arg0 and
 * arg1 depend on it. Any id without its own branch runs the OBD reconnect loop.
 */
class IoLambda(val arg0: Any?, val arg1: Any?, val classId : Int) : Runnable {

    constructor(button: ImageButton, function: () -> Any?) : this(button, function, 17)

    /**
     * The controller info is not kept; only the runnable is stored, as arg1.
     */
    constructor(impl: MediaSessionImpl, info: MediaSession.ControllerInfo, runnable: Runnable) : this(impl, runnable, 12)

    /**
     * The future is stored as arg0 and the session as arg1, the reverse of the parameter order, to
     * match branch 11.
     */
    constructor(impl: MediaSessionImpl, future: SettableFuture<*>) : this(future, impl, 11)

    override fun run() : Unit {
        when (classId) {

            9 -> {
                val dispatcher = arg0 as AudioRendererEventListener.EventDispatcher
                val impl = dispatcher.listener.`this$0`
                val size = arg1 as VideoSize
                impl.videoSize = size
                impl.listeners.sendEvent(
                    Player.EVENT_VIDEO_SIZE_CHANGED,
                    ListenerSet.Event<Player.Listener> { listener -> listener.onVideoSizeChanged(size) }
                )
            }

            10 -> {
                val dispatcher = arg0 as AudioRendererEventListener.EventDispatcher
                val counters = arg1 as DecoderCounters
                synchronized (counters) {}
                val analyticsCollector = dispatcher.listener.`this$0`.analyticsCollector
                val eventTime = analyticsCollector.generateEventTime(
                    analyticsCollector.mediaPeriodQueueTracker.playingMediaPeriod
                )
                analyticsCollector.sendEvent(
                    eventTime,
                    AnalyticsListener.EVENT_VIDEO_DISABLED,
                    ListenerSet.Event<AnalyticsListener> { listener -> listener.onVideoDisabled(eventTime, counters) }
                )
            }

            8 -> {
                val period = arg0 as ProgressiveMediaPeriod
                val seekMap = arg1 as SeekMap
                // With ICY headers present the period is treated as unseekable, but durationUs
                // below is still taken from the given seek map.
                period.seekMap = if (period.icyHeaders == null) seekMap else SeekMap.Unseekable(C.TIME_UNSET)
                period.durationUs = seekMap.durationUs
                // A stream counts as live only when both the byte length and the duration are
                // unknown.
                val isLive = !period.isLengthKnown && seekMap.durationUs == C.TIME_UNSET
                period.isLive = isLive
                // 7: progressive live media, 1: plain media
                period.dataType = if (isLive) 7 else 1
                // A period that is already prepared only reports refreshed info; otherwise this
                // may complete preparation.
                if (period.prepared) {
                    period.listener.onSourceInfoRefreshed(period.durationUs, seekMap.isSeekable, period.isLive)
                } else {
                    period.maybeFinishPrepare()
                }
            }

            7 -> {
                val reference = arg0 as DefaultDrmSessionManager.PreacquiredSessionReference
                val manager = reference.`this$0`
                // A session is acquired only while the manager is still prepared and the reference
                // has not been released.
                if (manager.prepareCallsCount != 0 && !reference.isReleased) {
                    val playbackLooper = manager.playbackLooper!!
                    reference.session = manager.acquireSession(
                        playbackLooper,
                        reference.eventDispatcher,
                        arg1 as Format,
                        false
                    )
                    manager.preacquiredSessionReferences.add(reference)
                }
            }
            6 -> {
                val config = arg1 as AudioSink.AudioTrackConfig
                val eventDispatcher =
                    ((arg0 as `Splitter$1`).`val$separatorMatcher` as MediaCodecAudioRenderer).eventDispatcher
                val handler = eventDispatcher.handler
                if (handler != null) {
                    // The callback runs on the dispatcher's handler thread. With no handler the
                    // event is dropped.
                    handler.post { eventDispatcher.listener.onAudioTrackInitialized(config) }
                }
            }
            5 -> {
                val dispatcher = arg0 as AudioRendererEventListener.EventDispatcher
                val counters = arg1 as DecoderCounters
                synchronized (counters) {}
                val analyticsCollector = dispatcher.listener.`this$0`.analyticsCollector
                analyticsCollector.sendEvent(
                    analyticsCollector.generateEventTime(analyticsCollector.mediaPeriodQueueTracker.playingMediaPeriod),
                    AnalyticsListener.EVENT_AUDIO_DISABLED,
                    ListenerSet.Event<AnalyticsListener> { }
                )
            }

            4 -> {
                val message = arg1 as PlayerMessage
                try {
                    synchronized (message) {}
                    try {
                        // The message is marked processed in finally, so a thread waiting on it is
                        // released even when the handler throws.
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        message.markAsProcessed(true)
                    }
                } catch (e: ExoPlaybackException) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }

            3 -> {
                val impl = arg0 as ExoPlayerImpl
                val update = arg1 as NalUnitTargetBuffer

                // Acks are subtracted first and the playback info is applied only when none
                // remain. With 3 pending and a targetType of 2, 1 remains and this update changes
                // nothing else.
                impl.pendingOperationAcks -= update.targetType
                val remainingAcks = impl.pendingOperationAcks
                if (update.isCompleted) {
                    impl.pendingDiscontinuityReason = update.nalLength
                    val pendingDiscontinuity = true
                    impl.pendingDiscontinuity = pendingDiscontinuity
                }
                if (remainingAcks == 0) {
                    val newPlaybackInfo = update.nalData as PlaybackInfo
                    val newTimeline = newPlaybackInfo.timeline
                    // When the timeline turns empty, the masked window index and position are
                    // reset so no stale seek target survives.
                    if (!impl.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        impl.maskingWindowIndex = -1
                        impl.maskingWindowPositionMs = 0
                    }
                    if (!newTimeline.isEmpty()) {
                        val timelines = (newTimeline as PlaylistTimeline).timelines.asList()
                        // There must be exactly one holder snapshot per child timeline, because
                        // snapshots are matched to timelines by index.
                        Assertions.checkState(timelines.size == impl.mediaSourceHolderSnapshots.size)
                        for (index in timelines.indices) {
                            (impl.mediaSourceHolderSnapshots.get(index) as ExoPlayerImpl.MediaSourceHolderSnapshot).timeline =
                                timelines.get(index)
                        }
                    }
                    var positionDiscontinuity = false
                    val discontinuityWindowStartPositionUs: Long
                    if (impl.pendingDiscontinuity) {
                        // A discontinuity is reported only when the period or the start position
                        // differs from the current playback info.
                        val samePosition: Boolean = newPlaybackInfo.periodId.equals(
                            impl.playbackInfo.periodId
                        )
                                && newPlaybackInfo.discontinuityStartPositionUs == impl.playbackInfo.positionUs
                        positionDiscontinuity = !samePosition
                        if (positionDiscontinuity) {
                            // For an ad or an empty timeline the period position is used as is;
                            // otherwise the period's offset in its window is added. A start of
                            // 5_000_000 µs with positionInWindowUs 1_000_000 gives 6_000_000 µs.
                            discontinuityWindowStartPositionUs =
                                if (newTimeline.isEmpty() || newPlaybackInfo.periodId.isAd()) {
                                    newPlaybackInfo.discontinuityStartPositionUs
                                } else {
                                    val discontinuityStartPositionUs: Long =
                                        newPlaybackInfo.discontinuityStartPositionUs
                                    val id: MediaSource.MediaPeriodId = newPlaybackInfo.periodId
                                    newTimeline.getPeriodByUid(id.periodUid, impl.period)
                                    discontinuityStartPositionUs + impl.period.positionInWindowUs
                                }
                        } else {
                            discontinuityWindowStartPositionUs = C.TIME_UNSET
                        }
                    } else {
                        discontinuityWindowStartPositionUs = C.TIME_UNSET
                    }
                    // This is cleared before updatePlaybackInfo, so a later update starts without
                    // a pending discontinuity.
                    impl.pendingDiscontinuity = false
                    impl.updatePlaybackInfo(
                        newPlaybackInfo,
                        Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE,
                        positionDiscontinuity,
                        impl.pendingDiscontinuityReason,
                        discontinuityWindowStartPositionUs,
                        -1,
                        false
                    )
                }
            }

            2 -> {
                // Cancellation flows one way only, and cancel(false) does not interrupt running
                // work.
                if ((arg0 as SettableFuture<*>).isCancelled) {
                    (arg1 as ListenableFuture<*>).cancel(false)
                }
            }

            1 -> {
                val networkType = (arg0 as NetworkTypeObserver).getNetworkType()
                (arg1 as NetworkTypeObserver.Listener).onNetworkTypeChanged(networkType)
            }

            11 -> {
                @Suppress("UNCHECKED_CAST")
                arg0 as SettableFuture<Boolean>
                arg1 as MediaSessionImpl
                // The future completes with whatever onPlayRequested returns.
                arg0.set(arg1.onPlayRequested())
            }

            12 -> {
                (arg1 as Runnable).run()
            }

            13 -> {
                val impl = arg0 as MediaSessionImpl
                val sessionLegacyStub = impl.sessionLegacyStub
                val wrapper = arg1 as PlayerWrapper
                impl.playerWrapper = wrapper
                val listener = MediaSessionImpl.PlayerListener(impl, wrapper)
                wrapper.addListener(listener)
                impl.playerListener = listener
                try {
                    sessionLegacyStub.controllerLegacyCbForBroadcast.onPlayerChanged(0, wrapper)
                } catch (e: RemoteException) {
                    Log.e("MediaSessionImpl", "Exception in using media1 API", e)
                }
                val sessionCompat = sessionLegacyStub.sessionCompat
                sessionCompat.mImpl.mSessionFwk.setActive(true)
                val activeListeners = sessionCompat.mActiveListeners.iterator()
                if (activeListeners.hasNext()) {
                    // active-state listeners are not supported
                    activeListeners.next()!!
                    throw ClassCastException()
                }
                impl.playerInfo = wrapper.createPlayerInfoForBundling()
                impl.handleAvailablePlayerCommandsChanged(wrapper.availableCommands)
            }

            14 -> {
                val future = arg0 as ImmediateFuture<*>
                // A cancelled command reports RESULT_INFO_SKIPPED and a failed or interrupted one
                // RESULT_ERROR_UNKNOWN. A null result throws instead of sending anything.
                val sessionResult: SessionResult = try {
                    (future.value as SessionResult?)
                        ?: throw NullPointerException("SessionResult must not be null")
                } catch (e: CancellationException) {
                    Log.w("MediaSessionLegacyStub", "Custom command cancelled", e)
                    SessionResult(SessionResult.RESULT_INFO_SKIPPED)
                } catch (e: ExecutionException) {
                    Log.w("MediaSessionLegacyStub", "Custom command failed", e)
                    SessionResult(SessionResult.RESULT_ERROR_UNKNOWN)
                } catch (e: InterruptedException) {
                    Log.w("MediaSessionLegacyStub", "Custom command failed", e)
                    SessionResult(SessionResult.RESULT_ERROR_UNKNOWN)
                }
                (arg1 as ResultReceiver).send(sessionResult.resultCode, sessionResult.extras)
            }

            15 -> {
                val stub = arg0 as MediaSessionStub
                val remote = (arg1 as IMediaController.Stub.Proxy).mRemote
                val connectedControllersManager = stub.connectedControllersManager
                val controller = connectedControllersManager.getController(remote)
                // A remote that is not registered is ignored.
                if (controller != null) {
                    connectedControllersManager.removeController(controller)
                }
            }

            16 -> {
                (arg0 as androidx.media3.session.MediaSessionStub)
                    .connectedControllersManager.flushCommandQueue(
                    arg1 as androidx.media3.session.MediaSession.ControllerInfo
                )
            }

            17 -> {
                CarActivity.cardPlayButtonLook(arg0 as ImageButton, arg1 as () -> Unit)
            }

            18 -> {
                (arg0 as () -> Unit)()
                // Alpha is restored only when the view is partly transparent.
                if ((arg1 as android.view.View).alpha < 1f && (arg1).animate() != null)
                    (arg1).alpha = 1f
            }

            19 -> {
                // The status is hidden only if it still shows this text, so a newer message stays
                // visible.
                if ((arg0 as com.obtevan.kalaamscar.screen.CarActivity).mirrorStatus.text.equals(arg1 as String))
                    (arg0 as com.obtevan.kalaamscar.screen.CarActivity).mirrorStatus.visibility = View.GONE
            }

            20 -> {
                // A failed scan is reported as an empty list. The result is posted to the activity
                // handler as id 21 so the UI is touched on that thread.
                val phones = try {
                    (arg0 as ScreenService).link.scan()
                } catch (e: Exception) { emptyList() }
                (arg1 as CarActivity).handler.post(IoLambda(arg1, phones, 21))
            }

            21 -> {
                (arg0 as CarActivity).scanRunning = false
                // Results are shown only if the user is still scanning.
                if ((arg0 as CarActivity).phoneScanning)
                    (arg0 as CarActivity).showPhones(arg1 as List<Nothing>)
            }

            22 -> {
                if ((arg0 as DashGrid).onSection != null)
                    (arg0 as DashGrid).onSection?.invoke(arg1 as View)
            }

            23 -> {
                if ((arg0 as MirrorPlayer).wanted) (arg0 as MirrorPlayer).onStatus.invoke(arg1 as String)
            }

            24 -> {
                try { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) } catch (_: Exception) {}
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
                // 3_840 bytes is 960 stereo 16-bit frames, or 20 ms at 48 kHz.
                val buf = ByteArray(120 * 2 * 16)
                var cushion  = arg1 as PhoneAudioPlayer.Cushion
                var primed = true
                // -1 never matches a real volume, so the first pass always sets it.
                var lastVol = -1f
                try {
                    while (!cushion.closed && !Thread.currentThread().isInterrupted) {
                        val v = (arg0 as PhoneAudioPlayer).volume
                        if (v != lastVol) { track.setVolume(v); lastVol = v }
                        if (primed) {
                            // Playback starts only once data is available. A false result loops
                            // back so closing or an interrupt is still noticed.
                            if (!cushion.awaitAvailable()) continue
                            track.play(); primed = false
                        }
                        val count = cushion.read(buf)
                        // An empty read pauses and re-primes, so playback resumes only after fresh
                        // data arrives.
                        if (count <= 0) { track.pause(); primed = true; continue }
                        track.write(buf, 0, count)
                    }
                } catch (_: InterruptedException) {
                } finally {
                    // The track is always stopped and released, even after an error; failures
                    // there are ignored.
                    try { track.stop() } catch (_: Exception) {}
                    try { track.release() } catch (_: Exception) {}
                }
            }

            25 -> {
                // The local web list is replaced only in OBD-only mode.
                if ((arg0 as ScreenService).obdOnly)
                    (arg0 as ScreenService).localWeb = arg1 as List<Nothing>
            }

            26 -> {
                // A failed post is only logged; the position is not retried.
                try { (arg0 as ScreenService).link.post("/carfix", arg1 as JSONObject) }
                catch (e: Exception) { android.util.Log.w("ScreenService", "Position not sent: ${e.message}") }
            }

            27 -> {
                (arg1 as Socket).use { socket ->
                    try {
                        // A client that stops sending times out after 5 s instead of holding this
                        // thread.
                        socket.soTimeout = 5000
                        val reader = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
                        // A connection closed before the request line gets no reply.
                        val start = reader.readLine() ?: return@use
                        // Headers are read up to the blank line and discarded.
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (line.isEmpty()) break
                        }
                        val parts  = start.split(" ")
                        val method = parts.getOrNull(0) ?: ""
                        // The query string is dropped before routing.
                        val path   = (parts.getOrNull(1) ?: "").substringBefore("?")
                        val out    = socket.getOutputStream()
                        // Only GET and HEAD are answered; the last reply argument is true only for
                        // HEAD.
                        if (method != "GET" && method != "HEAD") {
                            WebShare.reply(out, 405, "text/plain", "Read-only".toByteArray(), false)
                        } else {
                            when (path) {
                                "/", "/index.html" ->
                                    WebShare.reply(out, 200, "text/html; charset=utf-8",
                                        (arg0 as WebShare).page(), method == "HEAD")
                                "/data.json" ->
                                    WebShare.reply(out, 200, "application/json; charset=utf-8",
                                        (arg0 as WebShare).json().toByteArray(), method == "HEAD")
                                "/events" -> (arg0 as WebShare).events(socket, out)
                                else -> WebShare.reply(out, 404, "text/plain", "Not found".toByteArray(), false)
                            }
                        }
                    } catch (_: Exception) {}
                }
            }

            0 -> {
                @Suppress("UNCHECKED_CAST")
                val future = arg0 as SettableFuture<Any?>
                try {
                    // Any Throwable, including errors, completes the future, so waiters never stay
                    // blocked.
                    future.set((arg1 as () -> Any?).invoke())
                } catch (t: Throwable) {
                    future.setException(t)
                }
            }
            else -> {
                // This loop reconnects while link.running is true.
                val link = arg0 as com.obtevan.myandroidauto.obd.ObdLink
                val target = arg1 as String
                link.linkTarget = target
                // The first retry waits 2 s, and the wait is reset to 2 s after each successful
                // open.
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
                        (com.obtevan.myandroidauto.obd.ObdLink.extras)?.log(link.context, "Connected")
                        wait = 2000
                        link.poll(com.obtevan.myandroidauto.obd.ObdLink.Elm(input, output, {
                            // init runs only while mileage is null. Mileage is cleared after every
                            // drop, so each new connection initialises again.
                            if (link.mileage == null) link.init(it)
                        }))
                        link.note("reading stopped after ${
                            (android.os.SystemClock.elapsedRealtime() - started) / 1000} s, ${link.rounds} rounds")
                        wait = 2000
                    } catch (e: InterruptedException) {
                        // An interrupt ends the loop at once, without the retry steps below.
                        link.note("stopped"); return
                    } catch (e: Exception) {
                        android.util.Log.w("ObdLink", "OBD link: ${e.message}")
                        link.note("DROPPED after ${
                            (android.os.SystemClock.elapsedRealtime() - started) / 1000} s, ${
                            link.rounds} rounds: $e")
                        link.setStatus("not connected (${e.message ?: e.javaClass.simpleName}), retrying")
                        (com.obtevan.myandroidauto.obd.ObdLink.extras)?.log(link.context,
                            "Not connected: ${e.message ?: e.javaClass.simpleName}")
                    }
                    // The state from this connection is cleared before any retry.
                    link.mileage = null
                    try { link.socket?.close() } catch (_: Exception) { }
                    if (!link.running) break
                    link.note("trying again in ${wait / 1000} s")
                    // back off, with a lower cap for USB links
                    try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
                    // Waits double from 2 s up to 30 s (2, 4, 8, 16, 30). For usb: targets they
                    // stop at 4 s.
                    wait = (wait * 2).coerceAtMost(if (target.startsWith("usb:")) 4000L else 30000L)
                }
            }
        }
    }
}
