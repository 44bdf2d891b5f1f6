package com.tallerex.client

import com.belvetec.ang.handler.DiagLog
import com.tallerex.client.TunnelManager.diag
import com.tallerex.client.TunnelManager.nativeHandlerRearmed
import com.tallerex.client.TunnelManager.readableMessage
import com.tallerex.client.TunnelManager.updateLog
import com.tallerex.client.TunnelManager.wgHelper
import com.tallerex.client.TunnelManager.wgTunnelUp

/**
 * wgTunnelUp becomes true only after startTunnel returns without throwing; a missing backend or any
 * exception clears it and reports the error at progress 99.
 */
internal suspend fun startWireGuardTunnel(configStr: String) {
    try {
        (wgHelper ?: throw IllegalStateException("no WireGuard backend")).startTunnel(configStr)
        wgTunnelUp = true
        diag("WireGuard tun поднят ✓")
        // Нативный обработчик перевзводится только один раз; его ошибки игнорируются.
        if (!nativeHandlerRearmed) {
            nativeHandlerRearmed = true
            try { DiagLog.rearmNativeHandler() } catch (_: Throwable) {}
        }
    } catch (e: Exception) {
        wgTunnelUp = false
        diag("ОШИБКА старта WireGuard: ${readableMessage(e)}")
        updateLog("vpn_start_error", "Ошибка запуска VPN: ${readableMessage(e)}", 99, isError = true)
    }
}
