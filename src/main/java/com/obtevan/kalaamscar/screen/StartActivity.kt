package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.mycarconnect.car.sideload.R

import java.io.File

import kotlin.io.writeText

/**
 * The app entry point. Goes straight on to CarActivity, unless a crash is
 * pending or the "show" extra is set: then it shows the error report with
 * buttons to copy, share, save or clear it, or to open the car screen.
 */
class StartActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val pending = CrashGuard.pending(this)
    // Only a clean start with no "show" extra skips the error screen. A pending crash always lands
    // here first.
    if (pending == null && !intent.getBooleanExtra("show", false)) {
      openScreen()
      return
    }
    showErrors(pending)
  }

  /** Builds the error screen. */
  private fun showErrors(pending: String?) {
    val d = resources.displayMetrics.density
    // The title says "crash" only when one is pending. The "show" extra alone gets the plain
    // errors title.
    val heading = getString(if (pending != null) R.string.crash_title else R.string.errors_title)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.BLACK)
      setPadding((24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
    }
    root.addView(TextView(this).apply { text = heading; setTextColor(Color.WHITE); textSize = 22f })
    // The actions swallow their own failures so the error screen itself
    // stays up and the report stays reachable.
    root.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.END
      addButton(this@StartActivity, getString(R.string.crash_copy)) {
        try {
          (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText("myCarConnect errors", CrashGuard.report(this@StartActivity)))
          Toast.makeText(this@StartActivity, R.string.errors_copied, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { }
      }
      addButton(this@StartActivity, getString(R.string.crash_share)) {
        try {
          startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "myCarConnect-Car errors")
            .putExtra(Intent.EXTRA_TEXT, CrashGuard.report(this@StartActivity)), null))
        } catch (e: Exception) { }
      }
      addButton(this@StartActivity, getString(R.string.errors_save)) {
        // Below Android 10 the public Downloads write needs WRITE_EXTERNAL_STORAGE. Request code 9
        // must match onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED) {
          requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9)
        } else saveNow()
      }
      addButton(this@StartActivity, getString(R.string.errors_clear)) {
        // Clear removes both files, then re-reads the report so the text shows what is left.
        try { File(filesDir, "crash.txt").delete() } catch (e: Exception) { /* gone anyway */ }
        try { File(filesDir, "errors.txt").delete() } catch (e: Exception) { /* gone anyway */ }
        body.text = CrashGuard.report(this@StartActivity)
      }
      addButton(this@StartActivity, getString(R.string.crash_open)) {
        // Only crash.txt is removed here. errors.txt stays for a later look.
        try { File(filesDir, "crash.txt").delete() } catch (e: Exception) { /* go anyway */ }
        openScreen()
      }
    })
    // body is set after the button row is built. The clicks only read it once the screen is shown,
    // so the lateinit is filled by then.
    body = TextView(this).apply {
      setTextColor(Color.WHITE)
      typeface = Typeface.MONOSPACE
      textSize = 15f
      setTextIsSelectable(true)
      setPadding(0, (12 * d).toInt(), 0, (12 * d).toInt())
      text = CrashGuard.report(this@StartActivity)
    }
    root.addView(body)
    setContentView(ScrollView(this).apply {
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the column is full width and grows with
      // the report for scrolling.
      setBackgroundColor(Color.BLACK); addView(root, ViewGroup.LayoutParams(-1, -2))
    })
  }

  private fun LinearLayout.addButton(ctx: Activity, text: String, click: () -> Unit) {
    addView(Button(ctx).apply { setText(text); setOnClickListener { click() } })
  }

  lateinit var body: TextView

  /** Writes the report to Downloads (Download/myCarConnect-car-errors.txt):
   *  through MediaStore from Android 10 on, directly into the public
   *  Downloads dir before that (which needs WRITE_EXTERNAL_STORAGE, asked
   *  for by the save button). If writing throws, the app-private external
   *  files dir is the fallback. */
  fun saveNow() {
    val text = CrashGuard.report(this)
    val location = try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        val dir = android.os.Environment.getExternalStoragePublicDirectory(
          android.os.Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        File(dir, "myCarConnect-car-errors.txt").apply { writeText(text) }.absolutePath
      } else {
        val cv = ContentValues().apply {
          put(MediaStore.Downloads.DISPLAY_NAME, "myCarConnect-car-errors.txt")
          put(MediaStore.Downloads.MIME_TYPE, "text/plain")
          put(MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
        }
        // A null from insert or openOutputStream gives a null location and the failed toast. Only
        // an exception reaches the fallback below. "wt" truncates an earlier report.
        contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)?.let { uri ->
          contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(text.toByteArray())
          }?.let { "Download/myCarConnect-car-errors.txt" }
        }
      }
    } catch (t: Exception) {
      try {
        getExternalFilesDir(null)?.let { d ->
          File(d, "myCarConnect-car-errors.txt").apply { writeText(text) }.absolutePath
        }
      } catch (t2: Exception) { null }
    }
    Toast.makeText(this, if (location != null)
      getString(R.string.errors_saved, location) else getString(R.string.errors_save_failed),
      Toast.LENGTH_LONG).show()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Saves whether or not the permission was granted. A refused write throws and lands in the
    // app-private fallback.
    if (requestCode == 9) saveNow()
  }

  /** Starts the car screen in a new task and closes this one. */
  fun openScreen() {
    // If the start throws, it is recorded and this screen still closes.
    try { startActivity(Intent(this, CarActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (t: Throwable) { CrashGuard.record(this, "StartActivity.openScreen", t) }
    finish()
  }
}
