/*
 * Reports the end of playback only once, and ignores completions from players the service no
 * longer holds.
 */
package com.obtevan.kalaamscar.screen

import android.media.MediaPlayer

class ScreenServiceOnCompletionListener(
    val service: ScreenService,
    val player: MediaPlayer
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        if (service.nativePlayer !== player || service.endedReported) {
            return
        }
        service.endedReported = true
        service.report(true)
    }
}
