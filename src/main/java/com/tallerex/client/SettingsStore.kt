/*
 * Keeps the tunnel client's settings in one Preferences DataStore and exposes its snapshot flow
 * and its transactional edit. Per-profile values live under names that getProfileKey suffixes with
 * the profile index, while ACTIVE_PROFILE and the app-wide keys keep their bare names. putSecret
 * writes an AES-GCM ciphertext and removes the plain copy; readSecret prefers that ciphertext and
 * falls back to the plain value. The AES key is a random 32-byte file, created on first use and
 * shared by all instances under one lock.
 */
package com.tallerex.client

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.Flow

/**
 * Declared at top level so that every SettingsStore reaches the same DataStore for
 * "tunnel_settings" instead of opening the file twice, even though TunnelManager builds a fresh
 * store on each start.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "tunnel_settings")

/**
 * The tunnel client's settings, on a DataStore of Preferences. Most keys are kept per profile
 * (getProfileKey); secrets are kept encrypted with a key of this install's.
 */
class SettingsStore(context: Context) {
    // Only the application context is kept, so a store built from an Activity does not hold that
    // Activity.
    private val appContext = context.applicationContext
    private val dataStore = appContext.settingsDataStore

    // Every snapshot flow in the package maps this stream. Each collection emits the current
    // Preferences and then one more for each committed change.
    val data: Flow<Preferences> get() = dataStore.data

    // The block runs inside DataStore's edit transaction, so its changes commit together, and the
    // returned Preferences is the state after the commit.
    suspend fun edit(block: suspend (MutablePreferences) -> Unit): Preferences = dataStore.edit { block(it) }

    /** The secret of [profile]: the encrypted key's value decrypted, else the plain key's, else "". */
    fun readSecret(prefs: Preferences, encKey: Preferences.Key<String>, plainKey: Preferences.Key<String>, profile: Int): String {
        // The return inside runCatching leaves readSecret with the decrypted text. If decrypt
        // throws (bad Base64, a replaced key file, altered bytes), the failure is swallowed and
        // the plain key is tried. For profile 2 and DEPLOY_PASSWORD, the names read are
        // deploy_password_enc_p2 and then deploy_password_p2.
        prefs[getProfileKey(encKey, profile)]?.let { enc -> runCatching { return decrypt(enc) } }
        return prefs[getProfileKey(plainKey, profile)] ?: ""
    }

    /** Stores [value] encrypted for [profile], dropping any plain copy. */
    fun putSecret(prefs: MutablePreferences, encKey: Preferences.Key<String>, plainKey: Preferences.Key<String>, value: String, profile: Int) {
        // Both changes go into the same MutablePreferences, so within one edit the ciphertext
        // appears and the plain copy disappears in a single commit.
        prefs[getProfileKey(encKey, profile)] = encrypt(value)
        prefs.remove(getProfileKey(plainKey, profile))
    }

    // The lock is on the companion object, which every instance shares, so two threads can't both
    // find the file missing and write different keys. The file is read again on each call, and its
    // 32 bytes give an AES-256 key. Files in noBackupFilesDir are left out of Android's automatic
    // backup, so restored ciphertext may not decrypt here; readSecret then treats it as absent.
    private fun secretKey(): SecretKeySpec = synchronized(SettingsStore) {
        val f = File(appContext.noBackupFilesDir, "tunnel_settings.key")
        if (!f.exists()) f.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        SecretKeySpec(f.readBytes(), "AES")
    }

    private fun encrypt(value: String): String {
        // GCM needs a new 12-byte nonce for each encryption under the same key. That is why the
        // nonce is random and stored with the ciphertext.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secretKey(), GCMParameterSpec(128, iv)) }
        // The stored layout is the IV, then the ciphertext, then the 16-byte tag that doFinal
        // appends. For example, "abc" gives 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters.
        return Base64.encodeToString(iv + c.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(enc: String): String {
        val raw = Base64.decode(enc, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The first 12 decoded bytes are the IV that encrypt wrote, and the tag length matches
            // the 128 bits used there.
            init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, raw, 0, 12))
        }
        // doFinal checks the tag over the bytes after the IV and throws if the key or the data
        // differ. readSecret catches that failure.
        return String(c.doFinal(raw, 12, raw.size - 12))
    }

    companion object {
        /**
         * This key has no profile suffix. Its value is the index the flows pass to getProfileKey,
         * and each flow falls back to 0 when it is unset.
         */
        val ACTIVE_PROFILE = intPreferencesKey("active_profile")

        // per profile (getProfileKey)
        val PEER = stringPreferencesKey("peer")
        val VK_HASHES = stringPreferencesKey("vk_hashes")
        val SECONDARY_VK_HASH = stringPreferencesKey("secondary_vk_hash")
        val WORKERS_PER_HASH = intPreferencesKey("workers_per_hash")
        val PROTOCOL = stringPreferencesKey("protocol")
        val LISTEN_PORT = intPreferencesKey("listen_port")
        val SNI = stringPreferencesKey("sni")
        val NO_DNS = booleanPreferencesKey("no_dns")
        val EXCLUDED_APPS = stringPreferencesKey("excluded_apps")
        val IS_WHITELIST = booleanPreferencesKey("is_whitelist")
        val SELECTED_FINGERPRINT = stringPreferencesKey("selected_fingerprint")
        val MANUAL_PORTS_ENABLED = booleanPreferencesKey("manual_ports_enabled")
        val SERVER_DTLS_PORT = intPreferencesKey("server_dtls_port")
        val SERVER_WG_PORT = intPreferencesKey("server_wg_port")
        val PROXY_MODE = stringPreferencesKey("proxy_mode")
        val PROXY_HOST = stringPreferencesKey("proxy_host")
        val PROXY_PORT = intPreferencesKey("proxy_port")
        val CAPTCHA_MODE = stringPreferencesKey("captcha_mode")
        val CAPTCHA_SOLVE_METHOD = stringPreferencesKey("captcha_solve_method")
        val CAPTCHA_WBV_SOLVE_METHOD = stringPreferencesKey("captcha_wbv_solve_method")
        val ACTIVE_CLIENT_IDS = stringPreferencesKey("active_client_ids")
        val CONNECTION_PASSWORD = stringPreferencesKey("connection_password")
        /**
         * Paired with CONNECTION_PASSWORD in putSecret and readSecret, which read the _enc name
         * first, as with the other _ENCRYPTED keys below.
         */
        val CONNECTION_PASSWORD_ENCRYPTED = stringPreferencesKey("connection_password_enc")
        val DETAILED_LOGS = booleanPreferencesKey("detailed_logs")
        val USER_AGENT = stringPreferencesKey("user_agent")
        val VK_AUTH_MODE = stringPreferencesKey("vk_auth_mode")
        val WDTT_LINK = stringPreferencesKey("wdtt_link")
        val WDTT_LINK_MODE = booleanPreferencesKey("wdtt_link_mode")
        val DEPLOY_IP = stringPreferencesKey("deploy_ip")
        val DEPLOY_LOGIN = stringPreferencesKey("deploy_login")
        val DEPLOY_PASSWORD = stringPreferencesKey("deploy_password")
        val DEPLOY_PASSWORD_ENCRYPTED = stringPreferencesKey("deploy_password_enc")
        /**
         * Stored as a string, unlike the Int ports above, so its readers get "" instead of a
         * numeric default.
         */
        val DEPLOY_SSH_PORT = stringPreferencesKey("deploy_ssh_port")
        val DEPLOY_DNS1 = stringPreferencesKey("deploy_dns1")
        val DEPLOY_DNS2 = stringPreferencesKey("deploy_dns2")
        val DEPLOY_ADMIN_ID = stringPreferencesKey("deploy_admin_id")
        val DEPLOY_ADMIN_ID_ENCRYPTED = stringPreferencesKey("deploy_admin_id_enc")
        val DEPLOY_BOT_TOKEN = stringPreferencesKey("deploy_bot_token")
        val DEPLOY_BOT_TOKEN_ENCRYPTED = stringPreferencesKey("deploy_bot_token_enc")
        val DEPLOY_MAIN_PASSWORD = stringPreferencesKey("deploy_main_password")
        val DEPLOY_MAIN_PASSWORD_ENCRYPTED = stringPreferencesKey("deploy_main_password_enc")

        // app-wide
        val LOGGING_ENABLED = booleanPreferencesKey("logging_enabled")
        /**
         * Read by its bare name with no profile suffix, and taken as true when unset.
         */
        val SHOW_SYSTEM_APPS = booleanPreferencesKey("show_system_apps")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val THEME_PALETTE = stringPreferencesKey("theme_palette")
        val IS_DYNAMIC_COLOR = booleanPreferencesKey("is_dynamic_color")
        val CLIENT_ID_CHECK_RESULTS = stringPreferencesKey("client_id_check_results")
        val UPDATE_CHECK_INTERVAL_HOURS = intPreferencesKey("update_check_interval_hours")
        val UPDATE_LAST_CHECK_AT = longPreferencesKey("update_last_check_at")
        val UPDATE_LAST_ERROR = stringPreferencesKey("update_last_error")
        val UPDATE_LATEST_VERSION = stringPreferencesKey("update_latest_version")
        val UPDATE_POSTPONE_UNTIL = longPreferencesKey("update_postpone_until")
        val UPDATE_POSTPONE_VERSION = stringPreferencesKey("update_postpone_version")
        val UPDATE_DIALOG_LAST_SHOWN_AT = longPreferencesKey("update_dialog_last_shown_at")
        val UPDATE_DIALOG_LAST_SHOWN_VERSION = stringPreferencesKey("update_dialog_last_shown_version")
        val UPDATE_DIALOG_LAST_ACTION = stringPreferencesKey("update_dialog_last_action")
        val UPDATE_DIALOG_LAST_ACTION_AT = longPreferencesKey("update_dialog_last_action_at")
        val UPDATE_DIALOG_LAST_ACTION_VERSION = stringPreferencesKey("update_dialog_last_action_version")

        /**
         * [key] as kept for [profile]. Keys compare by name alone and the value keeps its own
         * type, so the suffixed name stands for a key of any type.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> getProfileKey(key: Preferences.Key<T>, profile: Int): Preferences.Key<T> =
            stringPreferencesKey("${key.name}_p$profile") as Preferences.Key<T>
    }
}
