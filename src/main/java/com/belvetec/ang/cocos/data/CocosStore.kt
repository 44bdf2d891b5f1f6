/*
 * Keeps session, account, subscription timing, server choice, VK call state and device identity in
 * one private SharedPreferences file. Each property reads or writes its own key, and every write
 * goes through apply(), so it is saved in the background. init must run before anything else,
 * because every accessor uses the lateinit sp or appContext. saveAccount writes the account fields
 * in a single edit. clearAuth removes the keys tied to the session and keeps lang, vk_link and the
 * server cache.
 */
package com.belvetec.ang.cocos.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

object CocosStore {
    private const val PREFS = "cocos_native_v1"
    /**
     * Both lateinit fields are set only by init; reading any property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Only the application context is stored, so a short-lived context passed to init is not
        // held by this object.
        appContext = context.applicationContext
        sp = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Токен сессии; null — нет. */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply() }

    /**
     * A token that is null, empty or only whitespace counts as not signed in.
     */
    val isAuthed: Boolean get() = !token.isNullOrBlank()

    var userId: String
        get() = sp.getString("user_id", "") ?: ""
        set(v) { sp.edit().putString("user_id", v).apply() }

    var email: String
        get() = sp.getString("email", "") ?: ""
        set(v) { sp.edit().putString("email", v).apply() }

    var vlessUrl: String
        get() = sp.getString("vless", "") ?: ""
        set(v) { sp.edit().putString("vless", v).apply() }

    /** Время окончания доступа для мгновенного расчёта дней. 0 — не задано. */
    var expiresAt: Long
        get() = sp.getLong("expires_at", 0L)
        set(v) { sp.edit().putLong("expires_at", v).apply() }

    /** Последнее известное значение дней доступа (-1 — не знаем). */
    var cachedDays: Int
        get() = sp.getInt("cached_days", -1)
        set(v) { sp.edit().putInt("cached_days", v).apply() }

    /** Время последней сверки подписки. */
    var lastSubSync: Long
        get() = sp.getLong("last_sub_sync", 0L)
        set(v) { sp.edit().putLong("last_sub_sync", v).apply() }

    /** Дней доступа мгновенно из кэша (по expires_at, иначе по cachedDays), либо null. */
    fun instantDaysLeft(): Int? {
        val exp = expiresAt
        // expiresAt is compared with currentTimeMillis, so it is in milliseconds; any value of 0
        // or below skips to the cachedDays fallback.
        if (exp > 0L) {
            val now = System.currentTimeMillis()
            // Partial days round up: 1.5 days left (129600000 ms) gives ceil(1.5) = 2; a time
            // already past gives a negative number, which is clamped to 0.
            return Math.ceil((exp - now) / 86400000.0).toInt().coerceAtLeast(0)
        }
        // The default of -1 means unknown and returns null, while a stored 0 is returned as 0
        // days.
        val c = cachedDays
        return if (c >= 0) c else null
    }

    var lang: String
        get() = sp.getString("lang", "") ?: ""
        set(v) { sp.edit().putString("lang", v).apply() }

    /** Id сессии. 0 — нет. */
    var sessionId: Int
        get() = sp.getInt("session_id", 0)
        set(v) { sp.edit().putInt("session_id", v).apply() }

    /** Активный выбранный сервер (0/пустые поля = не выбран). */
    var activeServerId: Int
        get() = sp.getInt("srv_active_id", 0)
        set(v) { sp.edit().putInt("srv_active_id", v).apply() }
    var activeServerName: String
        get() = sp.getString("srv_active_name", "") ?: ""
        set(v) { sp.edit().putString("srv_active_name", v).apply() }
    var activeServerCountry: String
        get() = sp.getString("srv_active_country", "") ?: ""
        set(v) { sp.edit().putString("srv_active_country", v).apply() }

    /** Был ли VPN включён до выбора сервера. */
    var serverPrevVpnOn: Boolean
        get() = sp.getBoolean("srv_prev_vpn", false)
        set(v) { sp.edit().putBoolean("srv_prev_vpn", v).apply() }

    /** Кэш JSON списка серверов. */
    var serversCache: String
        get() = sp.getString("srv_cache", "") ?: ""
        set(v) { sp.edit().putString("srv_cache", v).apply() }

    /**
     * Removes only the three active-server keys and leaves srv_prev_vpn and the server cache in
     * place.
     */
    fun clearActiveServer() {
        sp.edit().remove("srv_active_id").remove("srv_active_name")
            .remove("srv_active_country").apply()
    }

    /** Ссылка-приглашение звонка VK (не сбрасывается при выходе). */
    var vkLink: String
        get() = sp.getString("vk_link", "") ?: ""
        set(v) { sp.edit().putString("vk_link", v).apply() }

    /** Активен ли режим VK-звонка. */
    var vkActive: Boolean
        get() = sp.getBoolean("vk_active", false)
        set(v) { sp.edit().putBoolean("vk_active", v).apply() }

    /** Был ли VPN включён до VK-звонка. */
    var vkPrevVpnOn: Boolean
        get() = sp.getBoolean("vk_prev_vpn", false)
        set(v) { sp.edit().putBoolean("vk_prev_vpn", v).apply() }

    /** Имя устройства: "Производитель Модель". */
    val deviceName: String get() {
        // trim plus ifBlank falls back to the default label when both Build fields are empty.
        return try { "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Устройство" } } catch (_: Exception) { "Устройство" }
    }

    /** Стабильный id устройства (ANDROID_ID); пустая строка, если недоступен. */
    val deviceId: String get() {
        return try {
            // A null ANDROID_ID, or any exception from the lookup, becomes an empty string.
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
    }

    /**
     * The four values go into one edit, so they are written together; cached_days and
     * last_sub_sync are left as they were.
     */
    fun saveAccount(userId: String, email: String, vless: String, expiresAt: Long) {
        sp.edit().putString("user_id", userId).putString("email", email).putString("vless", vless)
            .putLong("expires_at", expiresAt).apply()
    }

    /**
     * Unlike clearActiveServer, this also removes srv_prev_vpn and both VK state flags.
     */
    fun clearAuth() {
        // lang, vk_link и кэш серверов сохраняются.
        sp.edit().remove("token").remove("user_id").remove("email").remove("vless")
            .remove("expires_at").remove("cached_days").remove("last_sub_sync")
            .remove("session_id")
            .remove("srv_active_id").remove("srv_active_name").remove("srv_active_country")
            .remove("srv_prev_vpn")
            .remove("vk_active").remove("vk_prev_vpn")
            .apply()
    }
}
