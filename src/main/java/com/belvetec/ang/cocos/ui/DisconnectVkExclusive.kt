package com.belvetec.ang.cocos.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.vpn.TunnelArbiter
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.cocos.vpn.VpnController
import com.belvetec.ang.handler.DiagLog

internal suspend fun disconnectVkExclusive(
    activity: NativeMainActivity,
    vpnPermLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    TunnelArbiter.tryExclusive {
        try {
            DiagLog.log("ARB", "Выключение VK; возврат основного VPN если был включён")
            CocosStore.vkActive = false
            VkController.stopAndWait(activity)
            // Вернуть основной VPN, если он был включён до замены.
            val wasOn = CocosStore.vkPrevVpnOn
            // The flag is cleared before the early returns, so a later disconnect never restores
            // the main VPN again.
            CocosStore.vkPrevVpnOn = false
            if (!wasOn) return@tryExclusive
            val vl = CocosStore.vlessUrl
            if (!vl.startsWith("vless://")) return@tryExclusive
            // Ждём фактического ухода системного VPN ВК перед возвратом основного.
            TunnelArbiter.awaitNoSystemVpn(activity)
            // When system VPN permission is needed, the intent goes to the launcher.
            VpnController.connect(activity, vl) {
                intent -> vpnPermLauncher.launch(intent) }
        } catch (e: Throwable) {
            // Ошибки выключения ВК не пробрасываются наружу.
        }
    }
}
