/*
 * Sets the show-system-apps flag under one key that does not depend on the profile.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyShowSystemApps(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsStore.SHOW_SYSTEM_APPS] = enabled
}
