package com.tallerex.client

/**
 * Returns null when wgHelper is null, otherwise the stopTunnel result.
 */
private suspend fun safeDownWireGuard(): Int? {
    val h = TunnelManager.wgHelper
    return h?.stopTunnel()
}
