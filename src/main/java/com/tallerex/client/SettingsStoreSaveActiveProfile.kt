/*
 * Sets which profile index the later per-profile save functions write to.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveActiveProfile(profile: Int) {
    this[SettingsStore.ACTIVE_PROFILE] = profile
}
