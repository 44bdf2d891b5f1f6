/*
 * Stores which version the update dialog was last shown for, together with the time it was shown.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUpdateDialogShown(version: String, shownAt: Long) {
    this[SettingsStore.UPDATE_DIALOG_LAST_SHOWN_VERSION] = version
    this[SettingsStore.UPDATE_DIALOG_LAST_SHOWN_AT] = shownAt
}
