package com.belvetec.ang.cocos.ui.screens

import android.content.Context
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.ExtraServer
import com.belvetec.ang.cocos.vpn.TunnelArbiter
import com.belvetec.ang.cocos.vpn.VpnController

/**
 * Tap on a server row: turning ON activates that server's VLESS; turning OFF drops it and restores
 * the pre-server tunnel if one was up. Never two tunnels at once — [TunnelArbiter.awaitNoSystemVpn]
 * waits the prior tunnel out.
 */
internal class ServersToggleAction(
    private val turningOn: Boolean,
    private val onDisconnect: () -> Unit,
    private val ctx: Context,
    private val onConnect: (String) -> Unit,
    private val s: ExtraServer,
    private val status: VpnController.VpnStatus,
    private val setActive: (Int) -> Unit,
    private val setError: (String?) -> Unit,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        if (!turningOn) {
            // Deselect: tear the server tunnel down, then bring the earlier tunnel back if it was up.
            setActive(0)
            CocosStore.clearActiveServer()
            CocosStore.activeServerId = 0
            onDisconnect()
            CocosApi.deactivateServers()
            // The flag is cleared right after reading, so one deselect restores the earlier tunnel
            // at most once.
            val wasOn = CocosStore.serverPrevVpnOn
            CocosStore.serverPrevVpnOn = false
            if (wasOn) {
                val url = CocosStore.vlessUrl
                if (!url.startsWith("vless://")) return
                TunnelArbiter.awaitNoSystemVpn(ctx)
                onConnect(url)
            }
            return
        }
        val hasAccount = CocosStore.userId.isNotBlank()
        if (!hasAccount) {
            setError(trDefault("srv_err_login_first"))
            return
        }
        setActive(s.id)
        CocosStore.activeServerId = s.id
        CocosStore.activeServerName = s.name
        CocosStore.activeServerCountry = s.country
        // The status passed in decides whether a later deselect brings the earlier tunnel back.
        CocosStore.serverPrevVpnOn = status.state == VpnController.State.CONNECTED
        onDisconnect()
        // Activation waits until the old tunnel is gone, so two tunnels never overlap.
        TunnelArbiter.awaitNoSystemVpn(ctx)
        val res = CocosApi.activateServer(s.id)
        val vless = res.vless
        // An ok response with a blank link counts as a failure.
        if (res.ok && !vless.isNullOrBlank()) {
            onConnect(vless)
        } else {
            setError(errText(res.error))
            // Every stored selection is rolled back so no server appears active after a failed
            // activation, and the tunnel torn down above comes back if it was up.
            setActive(0)
            CocosStore.clearActiveServer()
            CocosStore.activeServerId = 0
            val wasOn = CocosStore.serverPrevVpnOn
            CocosStore.serverPrevVpnOn = false
            CocosApi.deactivateServers()
            val url = CocosStore.vlessUrl
            if (wasOn && url.startsWith("vless://")) onConnect(url)
        }
    }
}
