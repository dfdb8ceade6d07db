/*
 * Handles a MediaPlayer error by recording the failed stream, stopping the native player and
 * showing the unplayable-audio message.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer

import com.mycarconnect.car.sideload.R

class ScreenServiceOnErrorListener(
    val service: ScreenService,
    val player: MediaPlayer,
    val stream: String
) : MediaPlayer.OnErrorListener {
    /**
     * Returning true marks the error as handled, which keeps MediaPlayer from also calling the
     * completion listener, even for a stale player.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (service.nativePlayer !== player) {
            return true
        }
        service.log("warn", "the unit's own player cannot play it either ($what/$extra)")
        service.nativeFailed = stream
        service.stopNative()
        service.lastProblem = service.getString(R.string.audio_unplayable)
        service.notifyChanged()
        return true
    }
}
