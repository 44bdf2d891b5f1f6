package com.tallerex.client

internal fun resume() {
    // Throws NullPointerException if lastContext or currentParams is still null.
    val ctx = TunnelManager.lastContext!!
    val params = TunnelManager.currentParams!!
    TunnelManager.start(ctx, params, isReconnect = true)
}
