/*
 * Stores the captcha solve method for the active profile, defaulting to profile 0 when unset.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveCaptchaSolveMethod(method: String) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_SOLVE_METHOD, profile)] = method
}
