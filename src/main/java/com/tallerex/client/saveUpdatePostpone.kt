/*
 * Postpones the update prompt by storing the version concerned and the time until which it stays
 * postponed.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUpdatePostpone(version: String, until: Long) {
    this[SettingsStore.UPDATE_POSTPONE_VERSION] = version
    this[SettingsStore.UPDATE_POSTPONE_UNTIL] = until
}
