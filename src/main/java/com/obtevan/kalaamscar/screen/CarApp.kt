package com.obtevan.kalaamscar.screen

import android.app.Application
import android.os.Handler
import android.os.Looper

/**
 * The application: an uncaught crash is recorded through CrashGuard (the next start shows it), and
 * the main thread runs its loop inside SharedTask 8, which survives up to 5 throwables in 10 s.
 */
class CarApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val system = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            CrashGuard.record(this, "thread ${thread.name}", e)
            system?.uncaughtException(thread, e)
        }
        Handler(Looper.getMainLooper()).post(SharedTask(8, this))
    }
}
