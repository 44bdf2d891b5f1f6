package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.VkServerResult
import com.belvetec.ang.cocos.vpn.TunnelArbiter
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.cocos.vpn.VpnController
import com.belvetec.ang.handler.DiagLog

/**
 * Вход в ЗАМЕНЯЮЩИЙ режим: ТОЛЬКО ВК-мост (без основного сервера).
 * Гаснет основной VPN и текущий активный дополнительный сервер.
 */
internal suspend fun connectVkExclusive(
    activity: NativeMainActivity,
    link: String,
    vpnStatus: State<VpnController.VpnStatus>,
    activeServerCountry: MutableState<String?>,
) {
    // Runs inside TunnelArbiter.tryExclusive, with every error caught below.
    TunnelArbiter.tryExclusive {
        try {
            DiagLog.log("ARB", "Включение VK: гасим основной VPN/доп.сервер перед стартом")
            // Запомнить прошлое состояние VPN (для возврата при выкл ВК) — ДО остановки; поднимающийся
            // VPN тоже гасится ниже, поэтому тоже считается включённым.
            CocosStore.vkPrevVpnOn = vpnStatus.value.state.let {
                it == VpnController.State.CONNECTED || it == VpnController.State.CONNECTING
            }
            // The extra server is cleared locally before the API call, so a failing
            // deactivateServers() still leaves it off in the store and the UI.
            if (CocosStore.activeServerId != 0) {
                CocosStore.clearActiveServer()
                CocosStore.activeServerId = 0
                CocosStore.serverPrevVpnOn = false
                activeServerCountry.value = null
                try {
                    CocosApi.deactivateServers()
                } catch (e: Throwable) {
                    // Сбой деактивации не мешает включению ВК.
                }
            }
            // Стоп основного VPN, если он поднят или поднимается.
            val vs = VpnController.status.value.state
            if (vs == VpnController.State.CONNECTED || vs == VpnController.State.CONNECTING) {
                VpnController.disconnect(activity)
            }
            // Не поднимаем ВК поверх ещё активного системного VPN: ждём ухода туннеля.
            TunnelArbiter.awaitNoSystemVpn(activity)
            // Данные сервера ВК; при ошибке запроса ВК стартует без них.
            val srv: VkServerResult? = try {
                // Any Throwable, not only a network error, becomes null here.
                CocosApi.fetchVkServer()
            } catch (e: Throwable) {
                null
            }
            // Set only after all earlier steps finished; an exception before this line leaves
            // vkActive unchanged.
            CocosStore.vkActive = true
            // With no server data, peer and password are passed as null.
            VkController.connect(activity, link, srv?.peer, srv?.password)
        } catch (e: Throwable) {
            // Ошибки включения ВК не пробрасываются наружу.
        }
    }
}
