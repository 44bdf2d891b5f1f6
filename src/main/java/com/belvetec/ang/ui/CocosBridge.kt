package com.belvetec.ang.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationCompat
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.DiagLog
import com.belvetec.ang.handler.MmkvManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the WebView. Every method marked
 * @JavascriptInterface is reachable from JS on a background thread, so
 * any UI work hops back to the main thread via the activity.
 */
internal class CocosBridge(private val activity: CocosActivity) {

    /**
     * In-flight APK download. A second download is refused while this one is alive.
     */
    @Volatile private var apkDownloadJob: Thread? = null

    /**
     * Pre-built apps list, filled by prewarmAppsList() so that listApps()
     * can return at once if the build has already finished.
     */
    @Volatile private var appsJsonCache: String? = null

    /**
     * Per-package icon cache (data URI). Rendering an icon drawable is not
     * free, so icons are kept across calls.
     */
    private val iconCache = ConcurrentHashMap<String, String>()

    /**
     * Kick off the apps-list build on a background thread. If the cache is
     * ready when listApps() is called, the call returns instantly; if not,
     * listApps() builds the list inline.
     */
    fun prewarmAppsList() {
        if (appsJsonCache != null) return
        Thread {
            // A failed build leaves the cache null, so listApps() falls back to building inline.
            try { appsJsonCache = buildAppsJson() } catch (_: Throwable) {}
        }.run {
            // A daemon thread does not keep the process alive if the build is still running at
            // exit.
            isDaemon = true
            name = "cocos-prewarm-apps"
            start()
        }
    }

    /** Centralized app-list builder — used by both the prewarm path and the
     *  fallback inline path inside listApps(). */
    private fun buildAppsJson(): String {
        val pm = activity.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolvers = pm.queryIntentActivities(intent, 0)
        val seen = HashSet<String>()
        val arr = JSONArray()
        for (r in resolvers) {
            val pkg = r.activityInfo.packageName ?: continue
            // An app with several launcher activities shows up once per activity. Only its first
            // entry is kept.
            if (!seen.add(pkg)) continue
            // The app itself is excluded from the list.
            if (pkg == activity.packageName) continue
            val label = try {
                pm.getApplicationLabel(r.activityInfo.applicationInfo).toString()
            } catch (_: Exception) { pkg }
            arr.put(JSONObject().put("package", pkg).put("label", label))
        }
        return arr.toString()
    }

    @JavascriptInterface fun setNavDepth(depth: Int) {
        activity.setSpaNavDepth(depth)
    }

    @JavascriptInterface fun getPendingDeepLink(): String {
        // Null becomes "" so JS always receives a string. The link is consumed and will not be
        // returned again.
        return activity.consumePendingDeepLink() ?: ""
    }

    @JavascriptInterface fun connect(vlessUrl: String) {
        activity.runOnUiThread { activity.connectVless(vlessUrl) }
    }

    @JavascriptInterface fun disconnect() {
        activity.runOnUiThread { activity.stopVpn() }
    }

    @JavascriptInterface fun readClipboard(): String = activity.readClipboardText()

    @JavascriptInterface fun isTv(): Boolean = false

    @JavascriptInterface fun makeQr(text: String): String = activity.makeQrDataUrl(text)

    @JavascriptInterface fun scanQr() {
        activity.runOnUiThread { activity.startQrScan() }
    }

    @JavascriptInterface fun setVkServer(ip: String?, port: Int, password: String?) {
        activity.runOnUiThread { activity.setVkServer(ip, port, password) }
    }

    @JavascriptInterface fun vkConnect(link: String) {
        activity.runOnUiThread { activity.connectVk(link) }
    }

    @JavascriptInterface fun vkDisconnect() {
        activity.runOnUiThread { activity.disconnectVk() }
    }

    @JavascriptInterface fun vkStatus(): String = activity.vkStatusJson()

    @JavascriptInterface fun isRunning(): Boolean {
        return try {
            // Try the service flag first.
            if (CoreServiceManager.isRunning()) return true
            // Fallback: treat any network with the VPN transport as connected,
            // which covers the case where the tunnel is already up before the
            // service flag reports it.
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // allNetworks is deprecated but is still used to check every network's transport.
            @Suppress("DEPRECATION")
            cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (_: Exception) {
            // Any failure, including a missing system service, reports not running.
            false
        }
    }

    @JavascriptInterface fun getServerName(): String {
        return try {
            // Failures come back as "" rather than as an exception in JS.
            CoreServiceManager.getRunningServerName()
        } catch (_: Exception) {
            ""
        }
    }

    @JavascriptInterface fun getLogs(): String = activity.getLogsJson()

    /**
     * Append a diagnostic line from JS to the persistent diag log, tagged "JS".
     */
    @JavascriptInterface fun appendLog(line: String) {
        // A logging failure is swallowed so it never propagates to the JS caller.
        try { DiagLog.log("JS", line) } catch (_: Throwable) {}
    }

    /** Read the persistent diag log. Returns the file content or empty string. */
    @JavascriptInterface fun readDiagLog(): String {
        return try { DiagLog.readAll() } catch (_: Throwable) { "" }
    }

    /** Clear the persistent diag log. */
    @JavascriptInterface fun clearDiagLog() {
        try { DiagLog.clear() } catch (_: Throwable) {}
    }

    /** Device info header from the diag log, or empty string. */
    @JavascriptInterface fun diagInfo(): String {
        return try { DiagLog.deviceHeader() } catch (_: Throwable) { "" }
    }

    @JavascriptInterface fun openExternal(url: String) {
        activity.runOnUiThread { activity.openExternalUrl(url) }
    }

    @JavascriptInterface fun openNetworkSettings() {
        activity.runOnUiThread { activity.openMobileNetworkSettings() }
    }

    /**
     * Raise a real Android system notification — appears in the notification
     * shade and as a heads-up banner. Self-creates the NotificationChannel on
     * Android O+.
     */
    @JavascriptInterface fun showSystemNotification(title: String, body: String, tag: String) {
        activity.runOnUiThread {
            try {
                val ctx = activity.applicationContext
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "cocos_admin_msgs"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Once a channel exists, the app can no longer change its importance, so edits
                    // to these settings do not reach devices that already have the channel.
                    val existing = nm.getNotificationChannel(channelId)
                    if (existing == null) {
                        val ch = NotificationChannel(
                            channelId,
                            "Сообщения от поддержки",
                            NotificationManager.IMPORTANCE_HIGH,
                        )
                        ch.description = "Уведомления от админа и рассылки"
                        ch.enableLights(true)
                        ch.enableVibration(true)
                        nm.createNotificationChannel(ch)
                    }
                }
                // Tap opens the app. Use FLAG_IMMUTABLE (Android 12+ requires it).
                val openIntent = Intent(ctx, CocosActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP brings an existing CocosActivity forward instead
                    // of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                // tag.hashCode() as request code gives each tag its own PendingIntent. With
                // FLAG_UPDATE_CURRENT, a repeat of the same tag reuses and updates it.
                val pi = PendingIntent.getActivity(
                    ctx,
                    tag.hashCode(),
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notif = NotificationCompat
                    .Builder(ctx, channelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build()
                // Use tag.hashCode() as the notification id so repeated messages
                // with the same tag don't pile up — the latest replaces the previous.
                nm.notify(tag, tag.hashCode(), notif)
            } catch (e: Throwable) {
                Log.w("CocosBridge", "showSystemNotification failed", e)
            }
        }
    }

    /**
     * Open Android's share sheet with the given text.
     */
    @JavascriptInterface fun shareText(text: String) {
        activity.runOnUiThread {
            try {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                val chooser = Intent.createChooser(send, "Cocos VPN")
                // The chooser is started with NEW_TASK regardless of the calling activity's task.
                chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(chooser)
            } catch (e: Throwable) {
                Log.w("CocosBridge", "shareText failed", e)
            }
        }
    }

    /** Returns the running app's versionName, or "0.1.0" if it is unavailable. */
    @JavascriptInterface fun getAppVersion(): String {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // A missing versionName and a lookup failure both yield "0.1.0".
            pi.versionName ?: "0.1.0"
        } catch (_: Exception) { "0.1.0" }
    }

    /** Returns the running app's versionCode (the strictly-increasing
     *  number Android uses to accept or reject APK upgrades). */
    @JavascriptInterface fun getAppVersionCode(): Long {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // longVersionCode includes the major version bits. Older devices only expose the
            // 32-bit versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Exception) { 0L }
    }

    /**
     * Download an APK from `url` into the "updates" folder of the app's external
     * files dir and then trigger Android's package installer. The installer is
     * only launched when the downloaded APK has this app's package name and is
     * signed by the same certificate as the running app. A second call while
     * a download is in flight reports an error instead.
     *
     * Progress is reported via `window.onApkUpdate(json)` in these shapes:
     *   {status:"progress", percent:0..100, downloaded, total}
     *   {status:"downloaded", path:"..."}   — the installer is launched next
     *   {status:"installer_opened"}
     *   {status:"need_permission"}          — Android 8+ needs REQUEST_INSTALL_PACKAGES
     *   {status:"error", message:"..."}
     */
    @JavascriptInterface fun downloadAndInstallApk(url: String, versionName: String) {
        // Only a thread that is still alive blocks a new download. A finished or failed one does
        // not.
        if (apkDownloadJob?.isAlive == true) {
            postApkStatus(JSONObject().put("status", "error").put("message", "Already downloading"))
            return
        }
        val job = Thread {
            try {
                val dir = File(activity.getExternalFilesDir(null), "updates")
                if (!dir.exists()) dir.mkdirs()
                // Drop any older APK so the dir doesn't grow unboundedly.
                dir.listFiles()?.forEach { if (it.name.endsWith(".apk")) it.delete() }
                val out = File(dir, "CocosVPN-" + versionName + ".apk")
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    // HttpURLConnection follows redirects only within the same protocol, so an
                    // http/https switch ends up at the response-code check.
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "CocosVPN-Updater")
                }
                conn.connect()
                if (conn.responseCode !in 200..299) {
                    postApkStatus(JSONObject().put("status", "error").put("message", "HTTP " + conn.responseCode))
                    conn.disconnect()
                    return@Thread
                }
                // contentLengthLong is -1 when the server sends no length; then no percent is
                // reported.
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var downloaded = 0L
                        var lastReport = 0L
                        while (input.read(buf).also { read = it } >= 0) {
                            output.write(buf, 0, read)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            // Throttle progress callbacks to one per 200 ms,
                            // always reporting the final chunk.
                            if (total > 0 && (now - lastReport > 200 || downloaded == total)) {
                                lastReport = now
                                // Example: 5,242,880 of 20,971,520 bytes gives 25.
                                val pct = ((downloaded * 100.0) / total).toInt()
                                postApkStatus(
                                    JSONObject()
                                        .put("status", "progress")
                                        .put("percent", pct)
                                        .put("downloaded", downloaded)
                                        .put("total", total)
                                )
                            }
                        }
                    }
                }
                // A 2xx response with no body leaves a zero-length file, which is reported here
                // rather than as a signature mismatch.
                if (!out.exists() || out.length() == 0L) {
                    postApkStatus(JSONObject().put("status", "error").put("message", "Empty file"))
                    return@Thread
                }
                // The check runs on the finished file, before the installer sees it. A rejected
                // file is deleted so it cannot be installed later.
                if (!isSignedLikeThisApp(out)) {
                    out.delete()
                    postApkStatus(JSONObject().put("status", "error").put("message", "Signature mismatch"))
                    return@Thread
                }
                postApkStatus(JSONObject().put("status", "downloaded").put("path", out.absolutePath))
                activity.runOnUiThread { installApkFile(out) }
            } catch (e: Throwable) {
                Log.w("CocosBridge", "APK download failed", e)
                postApkStatus(JSONObject().put("status", "error").put("message", e.message ?: "unknown"))
            }
        }
        job.isDaemon = true
        job.name = "cocos-apk-download"
        // The field is set before start() so an immediate second call already sees a live thread.
        apkDownloadJob = job
        job.start()
    }

    /** True when the APK at [file] is this app's package, signed by the running app's signer. */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = activity.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val archive: PackageInfo = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        // A valid APK for a different package is rejected before any certificates are compared.
        if (archive.packageName != activity.packageName) return false
        val own = pm.getPackageInfo(activity.packageName, flags)
        // On Android 9+, multiple signers must match the running app's signer set exactly. A
        // single signer passes when its certificate history contains every current signer, so a
        // rotated signing key whose lineage includes ours is accepted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val ownSigners = own.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            val si = archive.signingInfo ?: return false
            if (ownSigners.isEmpty()) false
            else if (si.hasMultipleSigners()) si.apkContentsSigners.toSet() == ownSigners
            else si.signingCertificateHistory.toSet().containsAll(ownSigners)
        } else {
            // Before Android 9 the signature sets must be equal. An empty set on our side never
            // matches.
            @Suppress("DEPRECATION")
            val ownSigs = own.signatures?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val theirs = archive.signatures?.toSet().orEmpty()
            ownSigs.isNotEmpty() && ownSigs == theirs
        }
    }

    private fun postApkStatus(obj: JSONObject) {
        activity.runOnUiThread {
            activity.evalInJs(
                "if(window.onApkUpdate){window.onApkUpdate(" + JSONObject.quote(obj.toString()) + ")}"
            )
        }
    }

    private fun installApkFile(file: File) {
        try {
            // Android 8+ requires REQUEST_INSTALL_PACKAGES per-app. Check it;
            // if missing, send the user to the special settings screen and
            // signal the UI with need_permission. The FileProvider authority
            // is the package name plus ".cache".
            val authority = activity.packageName + ".cache"
            val uri = androidx.core.content.FileProvider.getUriForFile(activity, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without access to our
                // files dir.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without install permission the user is sent to the per-app settings screen and
                // the installer is not launched. JS gets need_permission instead of
                // installer_opened.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    val settingsIntent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName),
                    )
                    settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(settingsIntent)
                    postApkStatus(JSONObject().put("status", "need_permission"))
                    return
                }
            }
            activity.startActivity(intent)
            postApkStatus(JSONObject().put("status", "installer_opened"))
        } catch (e: Throwable) {
            Log.w("CocosBridge", "Install failed", e)
            postApkStatus(JSONObject().put("status", "error").put("message", e.message ?: "install failed"))
        }
    }

    @JavascriptInterface fun listApps(): String {
        // Fast path: the prewarm thread already populated the cache.
        appsJsonCache?.let { return it }
        // Fallback: build inline. Stores the result so the next call is instant.
        val json = buildAppsJson()
        appsJsonCache = json
        return json
    }

    @JavascriptInterface fun getDeviceId(): String = try {
        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (_: Exception) { "" }

    @JavascriptInterface fun getDeviceName(): String {
        val mfr = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // The manufacturer is prefixed only when the model doesn't already start with it.
        // Examples: "Foo" with "Foo X1" gives "Foo X1", and "Foo" with "X1" gives "Foo X1".
        return if (mfr.isEmpty() || model.startsWith(mfr, ignoreCase = true)) model else "$mfr $model"
    }

    @JavascriptInterface fun getAppIcon(pkg: String): String {
        // Only successful renders are cached. A failure returns "" and is retried on the next
        // call.
        iconCache[pkg]?.let { return it }
        return try {
            val pm = activity.packageManager
            val drawable = pm.getApplicationIcon(pkg)
            val size = 72
            // Every icon is drawn into a 72x72 ARGB bitmap, whatever the drawable's own size.
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            val baos = ByteArrayOutputStream()
            // Android 11+ advertises WEBP_LOSSY in the public API; on older
            // devices we fall back to PNG (the data URI mime type tracks).
            val webp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            if (webp) bmp.compress(Bitmap.CompressFormat.WEBP_LOSSY, 85, baos)
            else      bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // The bitmap is recycled only after compress has written all bytes to baos.
            bmp.recycle()
            val mime = if (webp) "image/webp" else "image/png"
            val dataUri = "data:$mime;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            iconCache[pkg] = dataUri
            dataUri
        } catch (_: Exception) { "" }
    }

    @JavascriptInterface fun getVpnApps(): String {
        // A missing setting is returned as "[]".
        val set = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: emptySet()
        val arr = JSONArray(); for (v in set) arr.put(v)
        return arr.toString()
    }

    @JavascriptInterface fun setVpnApps(jsonArray: String) {
        try {
            // Invalid JSON throws here, before any setting is written, so a bad call changes
            // nothing.
            val arr = JSONArray(jsonArray)
            val set = HashSet<String>()
            for (i in 0 until arr.length()) set.add(arr.getString(i))
            // An empty list turns per-app proxy off. The bypass flag is always cleared alongside
            // the set.
            MmkvManager.encodeSettings("pref_per_app_proxy", set.isNotEmpty())
            MmkvManager.encodeSettings("pref_bypass_apps", false)
            MmkvManager.encodeSettings("pref_per_app_proxy_set", set)
        } catch (_: Exception) {}
    }

}
