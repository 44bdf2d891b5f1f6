/*
 * Robolectric tests of VpnController's start and stop. ShadowVpnService.setPrepareResult decides
 * whether VPN consent is needed, and null means none is needed. The lambda given to connect
 * receives the consent intent when one is needed. A key is checked in two steps, a synchronous one
 * on its scheme and a later import. The last test checks that the app set stored through AppsRepo
 * is what CocosVpnService.perAppRule reads back.
 */
package com.belvetec.ang.cocos.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.Host
import com.belvetec.ang.service.CocosVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnControllerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun connectReachesConnectedAndDisconnectDisconnected() {
        ShadowVpnService.setPrepareResult(null)
        // Only this test relays the service's broadcasts on this action, handing their int extra
        // key to onServiceMessage.
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = VpnController.onServiceMessage(i.getIntExtra("key", -1))
        }, IntentFilter("ru.cocosbot.app.lite.action.activity"), Context.RECEIVER_NOT_EXPORTED)
        // The #Frankfurt fragment becomes the status name asserted below, and error() fails the
        // test if consent is asked for.
        VpnController.connect(ctx, "vless://0f3c@127.0.0.1:443?security=none#Frankfurt") { error("no consent needed") }
        Host.runServices { VpnController.status.value.state == VpnController.State.CONNECTED }
        assertEquals(VpnController.VpnStatus(VpnController.State.CONNECTED, "Frankfurt"), VpnController.status.value)
        VpnController.disconnect(ctx)
        Host.runServices { VpnController.status.value.state == VpnController.State.DISCONNECTED }
        assertEquals(VpnController.State.DISCONNECTED, VpnController.status.value.state)
    }

    @Test
    fun aDisconnectWhileTheKeyIsImportedCancelsTheStart() {
        ShadowVpnService.setPrepareResult(null)
        VpnController.connect(ctx, "vless://0f3c@127.0.0.1:443?security=none#Paris") { error("no consent needed") }
        VpnController.disconnect(ctx)
        // The disconnect comes while the key is still being imported, so the core must still be
        // off after up to 2 seconds.
        Host.runServices(2_000) { com.belvetec.ang.core.CoreServiceManager.isRunning() }
        assertEquals(false, com.belvetec.ang.core.CoreServiceManager.isRunning())
    }

    @Test
    fun aKeyThatIsNotVlessOrDoesNotImportEndsInError() {
        ShadowVpnService.setPrepareResult(null)
        VpnController.connect(ctx, "ss://abc@1.2.3.4:8388") { }
        assertEquals(VpnController.VpnStatus(VpnController.State.ERROR, error = "bad_key"), VpnController.status.value)
        VpnController.connect(ctx, "vless://no-host") { }
        Host.runServices { VpnController.status.value.state == VpnController.State.ERROR }
        assertEquals("import_failed", VpnController.status.value.error)
    }

    @Test
    fun consentIsAskedAndADenialClearsTheStart() {
        val consent = Intent("consent")
        ShadowVpnService.setPrepareResult(consent)
        var asked: Intent? = null
        VpnController.connect(ctx, "vless://0f3c@127.0.0.1:443#A") { asked = it }
        assertSame(consent, asked)
        assertEquals(VpnController.State.CONNECTING, VpnController.status.value.state)
        // false means consent was denied, which ends the pending start with vpn_denied; the next
        // connect is then handled afresh and gets its own bad_key.
        VpnController.resumeAfterPermission(ctx, false)
        assertEquals("vpn_denied", VpnController.status.value.error)
        VpnController.connect(ctx, "ss://again") { }
        assertEquals("bad_key", VpnController.status.value.error)
    }

    @Test
    fun vpnAppsAreReadBackByTheServicePerAppRule() {
        AppsRepo.setVpnApps(setOf("org.example.browser"))
        assertEquals(setOf("org.example.browser"), AppsRepo.vpnApps)
        assertEquals(true to setOf("org.example.browser"), CocosVpnService.perAppRule())
        AppsRepo.setVpnApps(emptySet())
        assertEquals(false to emptySet<String>(), CocosVpnService.perAppRule())
    }
}
