/*
 * Records the user's last action on the update dialog in one preferences edit: the version it
 * concerned, the action taken and when.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUpdateDialogAction(version: String, action: String, actedAt: Long) {
    this[SettingsStore.UPDATE_DIALOG_LAST_ACTION_VERSION] = version
    this[SettingsStore.UPDATE_DIALOG_LAST_ACTION] = action
    this[SettingsStore.UPDATE_DIALOG_LAST_ACTION_AT] = actedAt
}
