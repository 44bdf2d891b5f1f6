package com.tallerex.client

private suspend fun reloadWireGuard() {
    // Does nothing when wgHelper is null, because of the safe call.
    TunnelManager.wgHelper?.reloadTunnel()
}
