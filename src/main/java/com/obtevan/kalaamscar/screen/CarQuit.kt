package com.obtevan.kalaamscar.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The notification's Stop action: the service closes the car screen and stops. */
class CarQuit : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            context.startService(Intent(context, ScreenService::class.java).setAction(ScreenService.ACTION_QUIT))
        } catch (e: Exception) {
            // not allowed to reach the service: at least stop it
            context.stopService(Intent(context, ScreenService::class.java))
        }
    }
}
