/*
 * Builds one set of start parameters for the active profile by taking the first value of each
 * per-setting flow over the store's data. TunnelManager keeps the result and uses copy only to
 * replace a blank or forced user agent.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.first

/** What one start of the tunnel client runs with, as the active profile keeps it. */
data class TunnelParams(
    val vkHashes: String,
    val secondaryVkHash: String,
    val peer: String,
    val password: String,
    val workersPerHash: Int,
    val protocol: String,
    val listenPort: Int,
    val sni: String,
    val noDns: Boolean,
    val userAgent: String,
) {
    companion object {
        /**
         * Each field is a separate first() collection, so a settings edit committed in the middle
         * of the read can leave fields from different snapshots.
         */
        suspend fun read(store: SettingsStore): TunnelParams {
            val d = store.data
            return TunnelParams(
                vkHashes = ActiveVkHashesFlow(d).first(),
                secondaryVkHash = SecondaryVkHashFlow(d).first(),
                peer = ActivePeerKeyFlow(d).first(),
                password = ConnectionPasswordFlow(d, store).first(),
                workersPerHash = WorkersPerHashFlow(d).first(),
                protocol = ProtocolFlow(d).first(),
                listenPort = ListenPortFlow(d).first(),
                sni = SniFlow(d).first(),
                noDns = NoDnsFlow(d).first(),
                userAgent = UserAgentFlow(d).first(),
            )
        }
    }
}
