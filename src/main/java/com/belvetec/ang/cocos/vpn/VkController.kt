package com.belvetec.ang.cocos.vpn

import android.content.Context
import android.content.Intent
import com.tallerex.client.SettingsStore
import com.tallerex.client.TunnelManager
import com.tallerex.client.TunnelParams
import com.tallerex.client.save
import com.tallerex.client.stopWireGuardTunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The app's side of the VK tunnel: starts and stops TunnelManager and tells its state. */
object VkController {

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, FAILED }

    data class VkStatus(
        val state: State = State.DISCONNECTED,
        val message: String? = null,
        val workers: Int = 0,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val wanted = MutableStateFlow(false)
    private val _status = MutableStateFlow(VkStatus())
    val status: StateFlow<VkStatus> = _status.asStateFlow()

    init {
        scope.launch {
            combine(wanted, TunnelManager.running, TunnelManager.activeWorkers, TunnelManager.log, TunnelManager.criticalError) { want, running, workers, log, critical ->
                when {
                    critical != null -> VkStatus(State.FAILED, critical)
                    want && !running && log?.isError == true -> VkStatus(State.FAILED, log.message)
                    running && !want -> VkStatus(State.DISCONNECTING, log?.message, workers)
                    running && workers > 0 && TunnelManager.wgTunnelUp -> VkStatus(State.CONNECTED, log?.message, workers)
                    want -> VkStatus(State.CONNECTING, log?.message, workers)
                    else -> VkStatus(State.DISCONNECTED)
                }
            }.collect { _status.value = it }
        }
    }

    /**
     * Connects through the VK call [link] to [peer] ("ip:port") with [password]; the ones not
     * given keep what the active profile has. They are saved to the profile first.
     */
    fun connect(context: Context, link: String, peer: String? = null, password: String? = null) {
        val ctx = context.applicationContext
        TunnelManager.criticalError.value = null
        TunnelManager.log.value = null
        wanted.value = true
        scope.launch {
            val store = SettingsStore(ctx)
            val old = TunnelParams.read(store)
            store.edit { prefs ->
                val hash = link.trim().substringBefore('?').trimEnd('/').substringAfterLast('/')
                prefs.save(peer ?: old.peer, hash, old.secondaryVkHash, old.workersPerHash, old.protocol, old.listenPort, old.sni, old.noDns)
                if (password != null) {
                    store.putSecret(prefs, SettingsStore.CONNECTION_PASSWORD_ENCRYPTED, SettingsStore.CONNECTION_PASSWORD,
                        password, prefs[SettingsStore.ACTIVE_PROFILE] ?: 0)
                }
            }
            TunnelManager.start(ctx, TunnelParams.read(store))
        }
    }

    fun disconnect(context: Context, onNeedPermission: (Intent) -> Unit = {}) {
        wanted.value = false
        TunnelManager.stop()
    }

    /** Stops the tunnel and returns once it is down. */
    suspend fun stopAndWait(context: Context) {
        wanted.value = false
        stopWireGuardTunnel()
    }
}
