package com.obtevan.kalaamscar.screen

import androidx.core.app.NotificationCompat
import android.app.PendingIntent
import android.content.Intent
import com.mycarconnect.car.sideload.R
import com.obtevan.myandroidauto.music.LiveTrack
import com.obtevan.myandroidauto.music.RadioStation

/** Runs one of two small jobs for [service]; [action] picks which. */
class ServiceActionTask(
    private val service: ScreenService,
    private val id: Int,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            // Read the radio's current track, then show it on the main thread.
            0 -> {
                var song: LiveTrack? = null
                try {
                    song = RadioStation.nowPlaying(service)
                } catch (e: Exception) {
                    CrashGuard.append(service, "WARN", "radio with no phone: $e")
                }
                // This is posted even when the radio read failed, so PhotoShowTask can get a null
                // song.
                service.main.post(PhotoShowTask(id, service, song))
            }
            // Record the update version, announce it and refresh.
            else -> {
                // Every action other than 0 treats id as the update version.
                service.updateVersion = id
                // a tap opens SetupActivity, which downloads and installs it
                service.notify(id + 500, NotificationCompat.Builder(service, "status")
                    .setSmallIcon(R.drawable.ic_transfer)
                    .setContentTitle(service.getString(R.string.update_available, id))
                    .setContentText(service.getString(R.string.update_tap_to_install))
                    .setContentIntent(PendingIntent.getActivity(service, 0, Intent(service, SetupActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build())
                service.notifyChanged()
            }
        }
    }
}
