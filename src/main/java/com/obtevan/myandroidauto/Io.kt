package com.obtevan.myandroidauto

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Background work that must not block the screen: downloads and other one-off network calls. */
object Io {
    val executor: Executor = Executors.newCachedThreadPool { r -> Thread(r, "io").apply { isDaemon = true } }
}
