package com.tallerex.client

internal suspend fun reloadWireGuard() {
    // Does nothing when wgHelper is null, because of the safe call.
    TunnelManager.wgHelper?.reloadTunnel()
}
