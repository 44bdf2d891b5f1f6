/*
 * Robolectric tests that start CocosActivity through ActivityScenario and call its CocosBridge
 * object as the page's JavaScript would. The object is taken from the WebView's shadow under the
 * name CocosBridge. Replies that the native side pushes to the page are read back through pushed()
 * from the last script evaluated on the WebView. Host.runServices waits until the wanted reply is
 * that last script. VPN consent is set to null before every launch, so connecting never waits for
 * a permission dialog.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.Backend
import com.belvetec.ang.Host
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.cocos.vpn.VpnController
import com.belvetec.ang.handler.DiagLog
import com.tallerex.client.TunnelManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The page's calls made on CocosActivity's CocosBridge, with CocosActivity started as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class CocosActivityTest {
    private lateinit var scenario: ActivityScenario<CocosActivity>
    private lateinit var activity: CocosActivity
    private lateinit var web: WebView
    private lateinit var bridge: CocosBridge

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null)
        launch(Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), CocosActivity::class.java))
    }

    private fun launch(intent: Intent) {
        scenario = ActivityScenario.launch(intent)
        scenario.onActivity { activity = it }
        web = find(activity.window.decorView)!!
        bridge = shadowOf(web).getJavascriptInterface("CocosBridge") as CocosBridge
    }

    /**
     * Returns the view itself when it is a WebView; otherwise it searches each child in order,
     * depth first, and gives the first match, or null when there is none.
     */
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @After
    fun tearDown() = scenario.close()

    /** The last call the native side made to the page's [callback], with its argument. */
    private fun pushed(callback: String): String? {
        // Only the latest evaluated script counts: if a later call went to another callback, this
        // gives null even though the wanted one was pushed before. The argument text is wrapped in
        // brackets and parsed as a JSON array. window.onCocosQrScan("COCOSQR:XYZ") yields
        // COCOSQR:XYZ, and an object argument yields its JSON text for JSONObject to parse.
        val js = shadowOf(web).lastEvaluatedJavascript ?: return null
        if (!js.contains("window.$callback(")) return null
        return JSONArray("[" + js.substringAfter("window.$callback(").substringBeforeLast(")") + "]").getString(0)
    }

    @Test
    fun pageLoadsAndAVlessKeyConnectsAndDisconnects() {
        assertEquals("file:///android_asset/cocos/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.assets.open("cocos/index.html").bufferedReader().readText().contains("window.onCocosStatus"))
        bridge.connect("vless://0f3c@127.0.0.1:443?security=none#Frankfurt")
        // running turns true in the pushed status once the tunnel is up, and the name comes from
        // the key's #Frankfurt fragment.
        Host.runServices { pushed("onCocosStatus")?.let { JSONObject(it).optBoolean("running") } == true }
        assertEquals("Frankfurt", JSONObject(pushed("onCocosStatus")!!).getString("name"))
        assertEquals("Frankfurt", bridge.getServerName())
        bridge.disconnect()
        Host.runServices { pushed("onCocosStatus")?.let { JSONObject(it).optBoolean("running") } == false }
        assertFalse(bridge.isRunning())
    }

    @Test
    fun aBadKeyPushesItsError() {
        bridge.connect("ss://nope")
        Host.runServices { pushed("onCocosStatus")?.contains("error") == true }
        assertTrue(JSONObject(pushed("onCocosStatus")!!).getString("error").contains("vless://"))
    }

    @Test
    fun vkConnectsDisconnectsAndPushesItsStatus() {
        Host.installNativeLibraries()
        bridge.setVkServer("127.0.0.1", 56000, "pw")
        bridge.vkConnect("https://vk.com/call/join/page123")
        Host.runServices(10_000) { VkController.status.value.state == VkController.State.CONNECTED }
        // The pushed VK status carries the states on and off. The stop is awaited until
        // TunnelManager also reports it is no longer running.
        Host.runServices { pushed("onVkStatus")?.contains("\"on\"") == true }
        assertEquals("on", JSONObject(bridge.vkStatus()).getString("state"))
        bridge.vkDisconnect()
        Host.runServices { !TunnelManager.running.value && pushed("onVkStatus")?.contains("\"off\"") == true }
        assertEquals("off", JSONObject(bridge.vkStatus()).getString("state"))
    }

    @Test
    fun qrIsMadeAndAScanReturnsToThePage() {
        assertTrue(bridge.makeQr("COCOSQR:ABC").startsWith("data:image/png;base64,"))
        bridge.scanQr()
        Host.runServices()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, started.intent.component!!.className)
        // The scanner's answer is faked as an OK result carrying SCAN_RESULT, which has to reach
        // the page through onCocosQrScan.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "COCOSQR:XYZ"))
        Host.runServices { pushed("onCocosQrScan") != null }
        assertEquals("COCOSQR:XYZ", pushed("onCocosQrScan"))
    }

    @Test
    fun logsAndTheDiagnosticsLogAreReadAndCleared() {
        // getLogs serves the app log, which already holds the start message after launch;
        // appendLog writes into the diagnostics log under the JS tag.
        assertTrue(bridge.getLogs().contains("Cocos VPN запущен"))
        bridge.appendLog("from the page")
        assertTrue(bridge.readDiagLog().contains("[JS] from the page"))
        DiagLog.log("T", "diag line")
        assertTrue(bridge.readDiagLog().contains("diag line"))
        bridge.clearDiagLog()
        assertFalse(bridge.readDiagLog().contains("diag line"))
        assertTrue(bridge.diagInfo().contains("app="))
    }

    @Test
    fun aDeepLinkReachesThePage() {
        // The default launch is closed and the activity is launched again with a VIEW intent;
        // launch also replaces activity, web and bridge.
        scenario.close()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("cocosvpn://connect?k=1")).setClass(activity, CocosActivity::class.java))
        Host.runServices { pushed("onCocosDeepLink") != null }
        // The link either was pushed to the page or is still held for getPendingDeepLink.
        assertEquals("cocosvpn://connect?k=1", pushed("onCocosDeepLink") ?: bridge.getPendingDeepLink())
    }

    @Test
    fun vpnAppsAreListedSavedAndReadBack() {
        assertTrue(bridge.listApps().startsWith("["))
        bridge.setVpnApps("[\"org.example.browser\"]")
        // Lets the save run before the set is read back as a JSON array.
        Host.runServices()
        assertEquals(listOf("org.example.browser"), JSONArray(bridge.getVpnApps()).let { a -> (0 until a.length()).map { a.getString(it) } })
        assertTrue(bridge.getDeviceName().isNotBlank())
    }

    @Test
    fun anApkWhoseSignatureDoesNotMatchIsRefused() {
        // Backend.start gives the base URL; the APK served there must fail the signature check,
        // and the refusal reaches the page through onApkUpdate.
        val url = Backend.start() + "/download/cocos-9.apk"
        bridge.downloadAndInstallApk(url, "9")
        Host.runServices(10_000) { pushed("onApkUpdate")?.contains("error") == true }
        assertEquals("Signature mismatch", JSONObject(pushed("onApkUpdate")!!).getString("message"))
    }
}
