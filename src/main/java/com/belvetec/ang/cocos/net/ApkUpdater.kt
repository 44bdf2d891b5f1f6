/*
 * Downloads an update package on a background thread and hands it to the system installer,
 * reporting each stage through the caller's Status callback. downloadAndInstall starts one worker
 * thread, kept in the shared job field. The worker clears old APKs, streams the HTTP body to a
 * file and then posts installApk to the UI thread. installApk either opens the unknown-sources
 * settings screen or opens the installer through a FileProvider URI, so its callbacks run on the
 * UI thread and the download's run on the worker.
 */
package com.belvetec.ang.cocos.net

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an APK from a URL to the app's external files directory, then
 * opens the system installer via [FileProvider].
 *
 * Uses java.net.HttpURLConnection and the standard ACTION_VIEW install
 * flow (with `FLAG_GRANT_READ_URI_PERMISSION`).
 *
 * The downloaded APK is named with the version.
 */
object ApkUpdater {

  /**
   * Outcomes passed to onStatus: Progress carries 0–100, Error a short code or exception message,
   * and the objects mark single stages.
   */
  sealed class Status {
    data class Progress(val percent: Int) : Status()
    data class Error(val message: String) : Status()
    object Downloaded : Status()
    object InstallerOpened : Status()
    object NeedPermission : Status()
  }

  /**
   * Volatile so a call from another thread sees the latest worker when checking isAlive.
   */
  @Volatile
  private var job: Thread? = null

  fun downloadAndInstall(
    activity: Activity,
    url: String,
    versionName: String,
    onStatus: (Status) -> Unit,
  ) {
    // A second call while the worker still runs gets an Error instead of a parallel download into
    // the same directory.
    if (job?.isAlive == true) {
      onStatus(Status.Error("already_downloading"))
      return
    }
    val t = Thread {
      try {
        val dir = File(activity.getExternalFilesDir(null), "updates")
        if (!dir.exists()) dir.mkdirs()
        // Remove previously downloaded APKs.
        dir.listFiles()?.forEach { f ->
          if (f.name.endsWith(".apk")) f.delete()
        }
        val out = File(dir, "CocosVPN-${versionName}.apk")

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
          requestMethod = "GET"
          connectTimeout = 15_000
          readTimeout = 30_000
          instanceFollowRedirects = true
          setRequestProperty("User-Agent", "CocosVPN-Updater")
        }
        conn.connect()
        // Any non-2xx code, e.g. 404, becomes Error("HTTP 404") before the output file is opened.
        if (conn.responseCode !in 200..299) {
          onStatus(Status.Error("HTTP ${conn.responseCode}"))
          conn.disconnect()
          return@Thread
        }
        // -1 when the server sends no length; then no progress percent is reported.
        val total = conn.contentLengthLong
        conn.inputStream.use { ins ->
          FileOutputStream(out).use { os ->
            val buf = ByteArray(64 * 1024)
            var read = 0
            var copied = 0L
            var lastTick = 0L
            while (true) {
              read = ins.read(buf)
              if (read < 0) break
              os.write(buf, 0, read)
              copied += read.toLong()
              val nowTick = System.currentTimeMillis()
              // Report progress at most every 200 ms, and always on completion.
              if (total > 0 && (nowTick - lastTick > 200 || copied == total)) {
                lastTick = nowTick
                // The percent is truncated, so 999 of 1000 bytes gives 99, and 100 appears only
                // when copied equals total.
                onStatus(Status.Progress((copied * 100.0 / total).toInt()))
              }
            }
          }
        }
        // Catches a body that produced no bytes, such as an empty 200 response.
        if (!out.exists() || out.length() == 0L) {
          onStatus(Status.Error("empty"))
          return@Thread
        }
        onStatus(Status.Downloaded)
        // Open system installer.
        activity.runOnUiThread { installApk(activity, out, onStatus) }
      } catch (e: Throwable) {
        Log.w("ApkUpdater", "download failed", e)
        onStatus(Status.Error(e.message ?: "unknown"))
      }
    }.apply {
      // Daemon so the worker does not keep the JVM alive on exit.
      isDaemon = true
      name = "cocos-apk-download"
    }
    job = t
    t.start()
  }

  private fun installApk(activity: Activity, file: File, onStatus: (Status) -> Unit) {
    try {
      // API 26+: send the user to settings if this app may not install packages yet.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val pm = activity.packageManager
        if (!pm.canRequestPackageInstalls()) {
          val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
          ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
          activity.startActivity(intent)
          onStatus(Status.NeedPermission)
          return
        }
      }
      // The authority must match a FileProvider declared for a path covering the updates
      // directory, otherwise getUriForFile throws and the catch reports Error.
      val uri = FileProvider.getUriForFile(
        activity,
        "${activity.packageName}.cache",
        file,
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in its
        // own task.
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
      }
      activity.startActivity(intent)
      onStatus(Status.InstallerOpened)
    } catch (e: Throwable) {
      Log.w("ApkUpdater", "install failed", e)
      onStatus(Status.Error(e.message ?: "install_failed"))
    }
  }
}
