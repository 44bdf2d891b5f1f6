/*
 * Supervises the tunnel process from a coroutine. After a 10 s wait it polls every 5 s while
 * running is true. A dead process, or zero workers for over 90 s with no captcha pending, leads to
 * the same restart: force a new UA, kill the process, bring WireGuard down, wait 2 s, then call
 * start with isSwitching. Repeated WRAP auth timeouts with no recorded activity call
 * handleCriticalError instead. Every branch that acts returns, which ends this loop.
 */
package com.tallerex.client

import android.content.Context
import com.tallerex.client.TunnelManager.activeWorkers
import com.tallerex.client.TunnelManager.diag
import com.tallerex.client.TunnelManager.forceRegenerateUA
import com.tallerex.client.TunnelManager.handleCriticalError
import com.tallerex.client.TunnelManager.killProcess
import com.tallerex.client.TunnelManager.lastActiveAtMs
import com.tallerex.client.TunnelManager.process
import com.tallerex.client.TunnelManager.processStartedAtMs
import com.tallerex.client.TunnelManager.running
import com.tallerex.client.TunnelManager.safeDownWireGuard
import com.tallerex.client.TunnelManager.start
import com.tallerex.client.TunnelManager.updateLog
import com.tallerex.client.TunnelManager.wrapAuthTimeoutCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watchdog для вотчинга процесса.
 * Запускается в отдельной корутине. Перезапускает при:
 *  - Падении процесса
 *  - Нулевых воркерах в течение 90с (зомби)
 */
internal suspend fun CoroutineScope.startWatchdog(context: Context, params: TunnelParams) {
    // Gives a freshly started process 10 s before the first check.
    delay(10_000)
    // 0 means no zero-worker streak is being timed.
    var zeroWorkersSince = 0L
    while (isActive && running.value) {
        val proc = process
        if (proc == null || !proc.isAlive) {
            diag("watchdog: процесс libclient упал → перезапуск (isSwitching)")
            updateLog("watchdog", "⚠ Процесс упал. Перезапуск...", 50, isError = true)
            activeWorkers.value = 0
            forceRegenerateUA = true
            killProcess()
            safeDownWireGuard()
            // Пауза перед перезапуском.
            delay(2_000)
            // running is checked again because a stop may have happened during the 2 s pause.
            if (running.value) start(context, params, isSwitching = true)
            return
        }
        val workers = activeWorkers.value
        if (workers <= 0) {
            // The first poll that sees no workers only starts the timer, so any zombie or auth
            // verdict needs at least two polls.
            if (zeroWorkersSince == 0L) {
                zeroWorkersSince = System.currentTimeMillis()
            } else {
                // Stops for good, with no restart, only if there were at least 3 WRAP auth
                // timeouts, the process is over 30 s old, activity was never recorded and no
                // captcha is pending. For example, with a count of 3 and a check 35 s after start,
                // this reports the error.
                if (wrapAuthTimeoutCount >= 3 && processStartedAtMs > 0L && (System.currentTimeMillis() - processStartedAtMs) > 30_000L && lastActiveAtMs == 0L && !ManlCaptchaWebViewManager.isCaptchaPending()) {
                    handleCriticalError("🔒 Неверный пароль подключения или несовместимый WRAP. Воркеры остановлены.")
                    return
                }
                // 90с без регистрации воркеров — зомби-защита.
                if (System.currentTimeMillis() - zeroWorkersSince > 90_000L && !ManlCaptchaWebViewManager.isCaptchaPending()) {
                    diag("watchdog: зомби (0 воркеров 90с) → killProcess + перезапуск")
                    updateLog("watchdog", "⚠ Зомби-процесс (0 воркеров 90с). Перезапуск...", 50, isError = true)
                    forceRegenerateUA = true
                    killProcess()
                    safeDownWireGuard()
                    delay(2_000)
                    if (running.value) start(context, params, isSwitching = true)
                    return
                }
            }
        } else {
            // Any positive worker count resets the streak.
            zeroWorkersSince = 0L
        }
        delay(5000)
    }
}
