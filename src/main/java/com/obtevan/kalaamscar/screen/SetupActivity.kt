/*
 * Shows a full-screen status text and binds to ScreenService. Once connected, it downloads the APK
 * on Io.executor and returns to the UI thread. There it either opens the package installer through
 * a FileProvider URI or shows why it failed. The bound flag records whether onDestroy must unbind.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.FileProvider
import com.mycarconnect.car.sideload.R
import com.obtevan.myandroidauto.Io
import java.io.File

/**
 * The update notification's target: fetches the newer build from the phone through the service
 * and hands it to the package installer, or says why it could not.
 */
class SetupActivity : Activity() {
    lateinit var status: TextView
    /**
     * True only after bindService succeeds, so onDestroy never unbinds a connection that was never
     * registered.
     */
    var bound = false

    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as ScreenService.LocalBinder).service
            // The download runs off the main thread, and runCatching turns any throwable into a
            // failed Result for downloaded.
            Io.executor.execute {
                val result = runCatching { service.downloadApk() }
                runOnUiThread { downloaded(result) }
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply {
            text = getString(R.string.update_downloading)
            setTextColor(Color.WHITE); setBackgroundColor(Color.BLACK)
            textSize = 22f; gravity = Gravity.CENTER
        }
        setContentView(status)
        bound = bindService(Intent(this, ScreenService::class.java), connection, Context.BIND_AUTO_CREATE)
        if (!bound) status.text = getString(R.string.update_failed)
    }

    fun downloaded(result: Result<File>) {
        // The result may arrive after the activity began closing, in which case nothing is shown
        // or started.
        if (isFinishing || isDestroyed) return
        val file = result.getOrElse {
            // The exception's message is shown as is, or the generic failure text when it is null.
            status.text = it.message ?: getString(R.string.update_failed)
            return
        }
        try {
            val uri = FileProvider.getUriForFile(this, "com.mycarconnect.car.sideload.updates", file)
            // The read-URI grant lets the installer open the content URI without direct access to
            // the file.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            // Finishes only once the installer has started; otherwise the screen stays up with the
            // failure text.
            finish()
        } catch (e: Exception) {
            status.text = getString(R.string.update_failed)
        }
    }

    override fun onDestroy() {
        if (bound) unbindService(connection)
        bound = false
        super.onDestroy()
    }
}
