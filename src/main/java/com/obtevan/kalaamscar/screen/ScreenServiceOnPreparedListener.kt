/*
 * Handles a MediaPlayer's prepared event for ScreenService: marks the player ready, seeks, applies
 * volume and may start playback.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer

class ScreenServiceOnPreparedListener(
    val service: ScreenService,
    val player: MediaPlayer,
    val seekPosition: Long,
    val startPlayback: Boolean
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // A player the service has since replaced is ignored, so a stale preparation changes
        // nothing.
        if (service.nativePlayer !== player) {
            return
        }
        service.nativeReady = true
        // Only a positive position seeks, and a failed seek is ignored.
        if (seekPosition > 0) {
            try {
                player.seekTo(seekPosition.toInt())
            } catch (ignored: Exception) {
            }
        }
        service.applyVolume()
        if (startPlayback) {
            player.start()
        }
        service.notifyChanged()
    }
}
