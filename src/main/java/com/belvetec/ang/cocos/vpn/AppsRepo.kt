/*
 * Lists the installed apps that have a launcher entry and keeps that list for the life of the
 * process. prewarm fills the same cache on a background thread so a later listApps call can return
 * at once. The set of per-app VPN packages is read from and written to MMKV settings. App icons
 * are drawn into 96x96 bitmaps and cached by package name.
 */
package com.belvetec.ang.cocos.vpn

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.belvetec.ang.handler.MmkvManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AppsRepo {
    data class AppInfo(val pkg: String, val label: String)

    // Installed-apps list and icons are cached for the process lifetime.
    @Volatile private var appsCache: List<AppInfo>? = null
    private val iconCache = ConcurrentHashMap<String, ImageBitmap>()

    fun listApps(context: Context): List<AppInfo> {
        // The cache check takes no lock, so two first calls at the same time may both run the
        // query and both store a list.
        appsCache?.let { return it }
        val pm = context.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = pm.queryIntentActivities(main, 0)
        val seen = HashSet<String>()
        val out = ArrayList<AppInfo>()
        for (ri in resolved) {
            val pkg = ri.activityInfo.packageName ?: continue
            // Packages with several launcher activities appear once, and this app's own package is
            // left out; two launcher entries for one package give a single AppInfo.
            if (!seen.add(pkg) || pkg == context.packageName) continue
            val label = try {
                pm.getApplicationLabel(ri.activityInfo.applicationInfo).toString()
            } catch (_: Exception) { pkg }
            out.add(AppInfo(pkg, label))
        }
        // Lowercasing with Locale.ROOT keeps the case-insensitive order the same whatever the
        // device locale is.
        out.sortBy { it.label.lowercase(Locale.ROOT) }
        appsCache = out
        return out
    }

    fun prewarm(context: Context) {
        // Loads the app list on a background daemon thread.
        if (appsCache != null) return
        val app = context.applicationContext
        // Errors are swallowed and leave appsCache null, so the next listApps call queries again.
        Thread { try { listApps(app) } catch (_: Throwable) {} }.apply {
            isDaemon = true; name = "cocos-prewarm-apps"; start()
        }
    }

    val vpnApps: Set<String> get() = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: emptySet()

    fun setVpnApps(pkgs: Set<String>) {
        // Per-app proxy is switched on only when the set is not empty, and the bypass flag is
        // always cleared.
        MmkvManager.encodeSettings("pref_per_app_proxy", pkgs.isNotEmpty())
        MmkvManager.encodeSettings("pref_bypass_apps", false)
        // The set is copied before it is stored.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", HashSet(pkgs))
    }

    fun appIcon(context: Context, pkg: String): ImageBitmap? {
        iconCache[pkg]?.let { return it }
        val bmp = try {
            val drawable = context.packageManager.getApplicationIcon(pkg)
            // Every icon is drawn at a fixed 96 by 96 pixels.
            val w = 96; val h = 96
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, w, h)
            drawable.draw(canvas)
            bitmap.asImageBitmap()
        } catch (_: Throwable) { null }
        // Failed icon loads are not cached, so they are tried again on the next call.
        bmp?.let { iconCache[pkg] = it }
        return bmp
    }
}
