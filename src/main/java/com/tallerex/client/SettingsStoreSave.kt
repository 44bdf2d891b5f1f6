/*
 * Writes one connection profile's settings into a set of preferences. It reads the active profile
 * index, then stores each argument under that profile's key from SettingsStore.getProfileKey. It
 * changes only the MutablePreferences it is called on, and saving them is left to the caller.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.save(
    peer: String,
    vkHashes: String,
    secondaryVkHash: String,
    workersPerHash: Int,
    protocol: String,
    listenPort: Int,
    sni: String,
    noDns: Boolean
) {
    // With no active profile stored, every write goes to profile 0, so a fresh store fills profile
    // 0.
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.PEER, profile)] = peer
    this[SettingsStore.getProfileKey(SettingsStore.VK_HASHES, profile)] = vkHashes
    this[SettingsStore.getProfileKey(SettingsStore.SECONDARY_VK_HASH, profile)] = secondaryVkHash
    this[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, profile)] = workersPerHash
    this[SettingsStore.getProfileKey(SettingsStore.PROTOCOL, profile)] = protocol
    this[SettingsStore.getProfileKey(SettingsStore.LISTEN_PORT, profile)] = listenPort
    this[SettingsStore.getProfileKey(SettingsStore.SNI, profile)] = sni
    this[SettingsStore.getProfileKey(SettingsStore.NO_DNS, profile)] = noDns
}
