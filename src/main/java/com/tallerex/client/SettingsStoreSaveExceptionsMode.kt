/*
 * Saves the package list together with whether it acts as a whitelist, both under the active
 * profile's keys, or under profile 0 when unset.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveExceptionsMode(packages: String, isWhitelist: Boolean) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, profile)] = packages
    this[SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, profile)] = isWhitelist
}
