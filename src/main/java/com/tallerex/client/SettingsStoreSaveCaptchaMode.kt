/*
 * Stores the captcha mode under the active profile's key, falling back to profile 0.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveCaptchaMode(mode: String) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_MODE, profile)] = mode
}
