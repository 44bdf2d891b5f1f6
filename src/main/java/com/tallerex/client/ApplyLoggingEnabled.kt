/*
 * Sets the logging flag under a single key that does not depend on the profile.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyLoggingEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsStore.LOGGING_ENABLED] = enabled
}
