/*
 * Stores the theme palette string globally, not per profile.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyThemePalette(prefs: MutablePreferences, palette: String) {
    prefs[SettingsStore.THEME_PALETTE] = palette
}
