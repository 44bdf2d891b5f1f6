package com.tallerex.client

import android.content.Context

internal suspend fun handleHashError(context: Context, p: TunnelParams) {
    // WireGuard is stopped first; the stop result is ignored here.
    TunnelManager.safeDownWireGuard()
    
    // Reconnect by running the normal start path with the reconnect flag
    TunnelManager.start(context, p, isReconnect = true)
}
