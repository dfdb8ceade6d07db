/*
 * Relays media player events to ScreenService, and every state change ends with notifyChanged so
 * the service can refresh. Each handler takes one of two paths. When service.obdOnly is set, it
 * only restarts a wanted local station and reports nothing. Otherwise buffering or ready reports
 * false, an end reports true once, and a failure first hands the stream to nativeStart, then falls
 * back to one delayed job guarded by retryPending. The listener keeps no state of its own, and
 * every flag it reads or writes lives on the service.
 */
package com.obtevan.kalaamscar.screen

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Player events for [ScreenService]: state changes refresh it through [ScreenService.notifyChanged],
 * failures are logged, handed to the unit's own player, and retried.
 */
internal class ScreenServicePlayerListener(private val service: ScreenService) : Player.Listener {

    /**
     * This runs on both start and stop of playback, and reads nothing before asking the service to
     * refresh.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        service.notifyChanged()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (service.obdOnly) {                         // OBD-only: a wanted local station that ended is started again
            if (playbackState == Player.STATE_ENDED && service.localWanted) service.playRadio()
            // The return skips the report calls below, so in OBD-only mode no buffering, ready or
            // ended report is ever sent.
            service.notifyChanged(); return
        }
        // A stream that rebuffers while playing passes through BUFFERING and READY again, and each
        // of those transitions sends another report(false).
        if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) service.report(false)
        // The listener sets endedReported but never clears it, so a repeated STATE_ENDED here adds
        // no second report(true).
        if (playbackState == Player.STATE_ENDED) {
            if (!service.endedReported) {              // the end is reported only once
                service.endedReported = true; service.report(true)
            }
        }
        service.notifyChanged()
    }

    /** Playback failed — log the error code's name and retry after a short delay. */
    override fun onPlayerError(error: PlaybackException) {
        Log.w("ScreenService", "Playback failed: ${error.message}")
        // The Logcat line keeps only the message. The service log puts the Media3 error-code
        // constant name first, labels codes at or above 1000000 as custom, and labels any other
        // unmatched code as invalid.
        service.log("error", "playback failed: ${when (error.errorCode) {
            -100 -> "ERROR_CODE_DISCONNECTED"
            -6 -> "ERROR_CODE_NOT_SUPPORTED"
            -4 -> "ERROR_CODE_PERMISSION_DENIED"
            -3 -> "ERROR_CODE_BAD_VALUE"
            -2 -> "ERROR_CODE_INVALID_STATE"
            7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
            7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
            -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
            -109 -> "ERROR_CODE_END_OF_PLAYLIST"
            -108 -> "ERROR_CODE_SETUP_REQUIRED"
            -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED"
            -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
            -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
            -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
            -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
            -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
            1000 -> "ERROR_CODE_UNSPECIFIED"
            1001 -> "ERROR_CODE_REMOTE_ERROR"
            1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
            1003 -> "ERROR_CODE_TIMEOUT"
            1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
            2000 -> "ERROR_CODE_IO_UNSPECIFIED"
            2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
            2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            2006 -> "ERROR_CODE_IO_NO_PERMISSION"
            2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
            2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
            3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
            3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
            3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
            4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
            4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
            4003 -> "ERROR_CODE_DECODING_FAILED"
            4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
            4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
            4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
            5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
            5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
            5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
            5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
            6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
            6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
            6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
            6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
            6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
            6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
            6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
            6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
            6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
            else -> when {
                error.errorCode >= 1000000 -> "custom error code"
                else -> "invalid error code"
            }
        }} ${error.message}")

        // OBD-only retries a wanted local station; otherwise the unit's own player tries the stream
        // once, and after that only one retry of the phone's stream is pending at a time.
        val stream = service.currentStream
        if (service.obdOnly) {
            // Each error in this mode posts another playRadio call after 3000 ms, and this branch
            // does not consult retryPending.
            if (service.localWanted) service.main.postDelayed({ service.playRadio() }, 3000)
        } else if (stream != null && stream != service.nativeFailed && stream != service.nativeStream) {
            // The stream moves to nativeStart only if it has neither failed there nor is already
            // running there. It resumes from the current position and plays only when
            // lastWantPlaying is exactly true, so a null value counts as paused.
            service.nativeStart(stream, service.player.currentPosition, service.lastWantPlaying == true)
        } else if (!service.retryPending) {
            // The flag is set before posting, so a further error within the 3 seconds skips this
            // branch and queues no second job; nothing in this listener clears it.
            service.retryPending = true
            service.main.postDelayed(ScreenServiceJob(service, 17), 3000)
        }
    }
}
