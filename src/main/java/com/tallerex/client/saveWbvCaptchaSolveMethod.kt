/*
 * Saves the Wbv captcha solve method for the active profile and, when that profile's captcha mode
 * is "wv", also copies it into the general solve method key.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveWbvCaptchaSolveMethod(method: String) {
    val profileId = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_WBV_SOLVE_METHOD, profileId)] = method
    val captchaMode = this[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_MODE, profileId)]
    // An unset mode reads as null and fails this check, leaving CAPTCHA_SOLVE_METHOD unchanged.
    if (captchaMode == "wv") {
        this[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_SOLVE_METHOD, profileId)] = method
    }
}
