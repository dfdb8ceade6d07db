/*
 * A Runnable whose assignId chooses between two jobs. Case 0 passes arg1 as a height to the
 * CarActivity held in obj. Any other case treats obj as an audio focus listener and arg1 as the
 * focus change code from AudioManager. It then pauses, ducks, stops or resumes playback through
 * the manager's player control and records a new focus state. When the player control is null,
 * only the state changes.
 */
package com.obtevan.kalaamscar.screen

import android.media.AudioManager
import android.util.Log
import androidx.media3.exoplayer.AudioFocusManager

/**
 * Runnable shared by [CarActivity] (case 0: size an OBD tile) and the
 * audio focus listener (other cases: apply a focus change).
 */
class CarActivityTask(
    private val arg1: Int, private val assignId: Int, private val obj: Any,
) : Runnable {

    override fun run() {
        when (assignId) {
            0 -> {
                val h = arg1
                val activity = obj as CarActivity
                activity.sizeObdTile(h)
            }
            else -> {
                // The listener's enclosing manager holds the attributes, the player control and
                // the focus state used below.
                val manager = (obj as AudioFocusManager.AudioFocusListener).`this$0`
                val focusChange = arg1
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        // Pause on a plain transient loss or for speech
                        // content (content type 1); otherwise duck.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || manager.audioAttributes?.contentType == 1
                        ) {
                            val playerControl = manager.playerControl
                            if (playerControl != null) {
                                val impl = playerControl.`this$0`
                                // Each updatePlayWhenReady call passes the current play-when-ready
                                // value unchanged, so the cases differ only in the first two
                                // arguments.
                                impl.updatePlayWhenReady(0, 1, impl.getPlayWhenReady())
                            }
                            manager.setAudioFocusState(3)
                        } else {
                            manager.setAudioFocusState(4)
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        val playerControl = manager.playerControl
                        if (playerControl != null) {
                            val impl = playerControl.`this$0`
                            impl.updatePlayWhenReady(-1, 2, impl.getPlayWhenReady())
                        }
                        // On a permanent loss, focus is abandoned before the state is recorded.
                        manager.abandonAudioFocusIfHeld()
                        manager.setAudioFocusState(1)
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        // On gain, the state is recorded before playback is asked to resume, the
                        // reverse of the order used in the loss cases.
                        manager.setAudioFocusState(2)
                        val playerControl = manager.playerControl
                        if (playerControl != null) {
                            val impl = playerControl.`this$0`
                            impl.updatePlayWhenReady(1, 1, impl.getPlayWhenReady())
                        }
                    }
                    else -> Log.w(
                        "AudioFocusManager",
                        "Unknown focus change type: $focusChange",
                    )
                }
            }
        }
    }
}
