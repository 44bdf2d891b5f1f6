/*
 * Writes the outcome of an update check: when it ran, the latest version found and the error text,
 * all overwritten together.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUpdateState(lastCheckAt: Long, latestVersion: String, error: String) {
    this[SettingsStore.UPDATE_LAST_CHECK_AT] = lastCheckAt
    this[SettingsStore.UPDATE_LATEST_VERSION] = latestVersion
    this[SettingsStore.UPDATE_LAST_ERROR] = error
}
