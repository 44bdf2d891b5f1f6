package com.tallerex.client

/**
 * Returns null when wgHelper is null, otherwise the stopTunnel result.
 */
internal suspend fun safeDownWireGuard(): Int? {
    val h = TunnelManager.wgHelper
    return h?.stopTunnel()
}
