/*
 * Serializes tunnel switches with a single mutex and exposes a switching flag that other code can
 * poll. runExclusive waits for the lock, while tryExclusive gives up at once if the lock is held.
 * awaitNoSystemVpn polls ConnectivityManager until no network reports VPN transport or the timeout
 * ends.
 */
package com.belvetec.ang.cocos.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TunnelArbiter {

    private val mutex = Mutex()
    @Volatile private var switching = false

    val isSwitching: Boolean get() = switching

    suspend fun runExclusive(block: suspend () -> Unit) {
        mutex.withLock {
            switching = true
            // finally clears the flag even if block throws or is cancelled.
            try { block() } finally { switching = false }
        }
    }

    suspend fun tryExclusive(block: suspend () -> Unit): Boolean {
        // Returns false without running block when another switch holds the lock.
        if (!mutex.tryLock()) return false
        try {
            switching = true
            block()
        } finally {
            switching = false
            mutex.unlock()
        }
        return true
    }

    suspend fun awaitNoSystemVpn(context: Context, timeoutMs: Long = 4500): Boolean {
        val appCtx = context.applicationContext
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!isSystemVpnActive(appCtx)) {
                // Adds a further 350 ms pause after the VPN is gone before returning true.
                delay(350)
                return true
            }
            delay(150)
        }
        // One last check is made after the deadline; with the default 4500 ms and 150 ms polls,
        // that comes to about 30 checks.
        return !isSystemVpnActive(appCtx)
    }

    fun isSystemVpnActive(context: Context): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    } catch (_: Throwable) { false }
}
