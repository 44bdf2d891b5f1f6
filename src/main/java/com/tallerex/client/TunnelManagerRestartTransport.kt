package com.tallerex.client

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun restartTransport(context: Context, p: TunnelParams) {
    TunnelManager.safeDownWireGuard()
    // Waits 1.5 seconds after stopping WireGuard before starting again.
    delay(1500)
    TunnelManager.start(context, p, isReconnect = true)
}
