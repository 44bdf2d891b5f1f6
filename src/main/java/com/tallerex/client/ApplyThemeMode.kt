/*
 * Stores the theme mode string globally, not per profile.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyThemeMode(prefs: MutablePreferences, mode: String) {
    prefs[SettingsStore.THEME_MODE] = mode
}
