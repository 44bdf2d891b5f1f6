/*
 * Tears down the tunnel under startStopMutex. It stops WireGuard on the main dispatcher and kills
 * the process. It then clears running, the worker count and currentParams, and cancels any
 * captcha.
 */
package com.tallerex.client

import com.tallerex.client.TunnelManager.activeWorkers
import com.tallerex.client.TunnelManager.currentParams
import com.tallerex.client.TunnelManager.killProcess
import com.tallerex.client.TunnelManager.running
import com.tallerex.client.TunnelManager.startStopMutex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Остановка туннеля под [TunnelManager.startStopMutex].
 */
internal suspend fun stopWireGuardTunnel() {
    // The lock keeps these resets from interleaving with other sections guarded by the same mutex.
    startStopMutex.withLock {
        withContext(Dispatchers.Main) { stopWireGuardHelper() }
        killProcess()
        running.value = false
        activeWorkers.value = 0
        currentParams = null
        // Отменяем WebView капчи при остановке туннеля
        ManlCaptchaWebViewManager.cancelCaptcha()
    }
}
