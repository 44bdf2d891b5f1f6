/*
 * Stores the client id check results JSON under one key that no profile index changes.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveClientIdCheckResults(resultsJson: String) {
    this[SettingsStore.CLIENT_ID_CHECK_RESULTS] = resultsJson
}
