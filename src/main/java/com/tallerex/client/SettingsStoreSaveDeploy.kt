/*
 * Saves the deploy settings for the active profile, or for profile 0 when unset. Plain values are
 * written straight into prefs, and the password is handed to putSecret.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun SettingsStore.saveDeploy(
    prefs: MutablePreferences,
    ip: String,
    login: String,
    pass: String,
    sshPort: String,
    dns1: String,
    dns2: String
) {
    val profile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.DEPLOY_IP, profile)] = ip
    prefs[SettingsStore.getProfileKey(SettingsStore.DEPLOY_LOGIN, profile)] = login
    // Unlike the other fields, the password goes to putSecret with two key names and the profile,
    // so how it is stored is decided there.
    putSecret(prefs, SettingsStore.DEPLOY_PASSWORD_ENCRYPTED, SettingsStore.DEPLOY_PASSWORD, pass, profile)
    prefs[SettingsStore.getProfileKey(SettingsStore.DEPLOY_SSH_PORT, profile)] = sshPort
    prefs[SettingsStore.getProfileKey(SettingsStore.DEPLOY_DNS1, profile)] = dns1
    prefs[SettingsStore.getProfileKey(SettingsStore.DEPLOY_DNS2, profile)] = dns2
}
