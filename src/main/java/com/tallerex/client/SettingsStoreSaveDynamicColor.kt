/*
 * Stores the dynamic color flag in one app-wide key, not per profile.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveDynamicColor(enabled: Boolean) {
    this[SettingsStore.IS_DYNAMIC_COLOR] = enabled
}
