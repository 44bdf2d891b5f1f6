/*
 * Runs the real NativeMainActivity under Robolectric and drives its Compose screens as a user
 * would, with the backend from Backend behind it. The app's started services run only when
 * Host.runServices is called, so waits for the main VPN or the VK tunnel call it inside
 * rule.waitUntil, and ShadowVpnBuilder records which packages each tunnel let through. State kept
 * outside the activity, such as CocosStore, AppsRepo's routed set and the backend's published
 * version, is set before launch, and several tests put it back afterwards.
 */
package com.belvetec.ang.cocos.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.Backend
import com.belvetec.ang.Host
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.createExtendPayment
import com.belvetec.ang.cocos.net.qrApprove
import com.belvetec.ang.cocos.net.qrCreate
import com.belvetec.ang.cocos.net.supportList
import com.belvetec.ang.cocos.vpn.AppsRepo
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.cocos.vpn.VpnController
import com.tallerex.client.TunnelManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** CocosApp as NativeMainActivity sets it up, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CocosAppTest {
    /**
     * An empty rule, as ActivityScenario rather than the rule launches the activity; the rule
     * still finds that activity's Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Every test assigns it by launching, and tearDown closes it, so a test must launch before it
     * ends.
     */
    private lateinit var scenario: ActivityScenario<NativeMainActivity>
    /**
     * A new address per test instance, so backend rate limits, sessions and support messages from
     * other tests do not reach this one.
     */
    private val email = "app${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        // Starting the backend first sets cocos.backend before the store and the activity are set
        // up.
        Backend.start()
        CocosStore.init(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        scenario.close()
        // Lets the closed app's late main-thread posts run before Robolectric resets the looper for the next test.
        Host.runServices(500) { false }
    }

    private fun launch(signedIn: Boolean) {
        // A signed-out launch clears any account an earlier test left in the store.
        if (signedIn) Backend.signIn(email) else CocosStore.clearAuth()
        scenario = ActivityScenario.launch(NativeMainActivity::class.java)
        // Waits for the account button or the sign-in title, whichever this launch should show.
        shows(if (signedIn) "Личный кабинет" else "Вход в Cocos VPN")
    }

    /** Signs in, pays 30 days by a test's own call to the stand-in, and starts the app, which syncs them. */
    private fun launchWithPaidDays() {
        Backend.signIn(email)
        // The payment is made with the token signIn just stored, then marked paid on the backend
        // straight away.
        val order = kotlinx.coroutines.runBlocking { CocosApi.createExtendPayment(30) }.orderId!!
        Backend.post("/_test/pay", """{"order":"$order"}""")
        // Zeroed so the launch does not count as just synced and fetches the paid days.
        CocosStore.lastSubSync = 0L
        scenario = ActivityScenario.launch(NativeMainActivity::class.java)
        shows("30 дней")
    }

    /** Starts the app signed in, with one app routed, and turns the main VPN on by the power button. */
    private fun launchConnected() {
        // A null prepare result means VpnService.prepare asks for no consent, so the power button
        // can start the service at once.
        ShadowVpnService.setPrepareResult(null)
        AppsRepo.setVpnApps(setOf("org.example.browser"))
        launch(signedIn = true)
        rule.onNodeWithContentDescription("Включить/выключить VPN").performClick()
        vpnReaches(VpnController.State.CONNECTED)
    }

    /**
     * Waits until some node shows text, then returns the node for it; waitUntil fails the test
     * once timeoutMs passes.
     */
    private fun shows(text: String, timeoutMs: Long = 5_000): SemanticsNodeInteraction {
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(text)
    }

    /**
     * The reverse wait: passes once no node shows text.
     */
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls the item into view first, as it may sit below the visible part of a list.
     */
    private fun open(text: String) = shows(text).performScrollTo().performClick()

    /** Answers the request that [matches] among those the app started for a result (another may ask for a permission). */
    private fun answer(result: android.content.Intent, matches: (android.content.Intent) -> Boolean) = scenario.onActivity {
        // Takes started-for-result requests in order, dropping those that do not match; if none
        // matches, first throws and the test fails.
        val req = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { r -> matches(r.intent) }
        // Hands result with RESULT_OK back to the activity as if the started screen had returned
        // it.
        shadowOf(it).receiveResult(req.intent, android.app.Activity.RESULT_OK, result)
    }

    /**
     * Goes through the back dispatcher, so the app's own back handling runs.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun signInByEmailCodeShowsAWrongCode() {
        launch(signedIn = false)
        rule.onNode(hasSetTextAction()).performTextInput(email)
        shows("Получить код").performClick()
        shows("Введите 4-значный код из письма")
        val code = Backend.code(email)
        // Enters a code sure to differ from the one the backend logged.
        rule.onNode(hasSetTextAction()).performTextInput(if (code == "0000") "1111" else "0000")
        shows("Войти").performClick()
        shows("Неверный код")
        // Replaces the wrong code rather than appending to it, so the field holds only the real
        // one.
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        shows("Войти").performClick()
        // The connect screen's routing prompt shows once sign-in succeeds.
        shows("Настройте маршрутизацию")
        assert(CocosStore.isAuthed)
    }

    @Test
    fun powerButtonConnectsAndDisconnectsTheMainVpn() {
        ShadowVpnService.setPrepareResult(null)
        AppsRepo.setVpnApps(setOf("org.example.browser"))
        launch(signedIn = true)
        shows("Не подключено")
        rule.onNodeWithContentDescription("Включить/выключить VPN").performClick()
        // The click only asks for the service; runServices runs it and returns once the status
        // reaches CONNECTED or 5 seconds pass.
        Host.runServices { VpnController.status.value.state == VpnController.State.CONNECTED }
        shows("Подключено")
        rule.onNodeWithContentDescription("Включить/выключить VPN").performClick()
        Host.runServices { VpnController.status.value.state == VpnController.State.DISCONNECTED }
        shows("Не подключено")
        // Puts the routed set back to empty for later tests.
        AppsRepo.setVpnApps(emptySet())
    }

    @Test
    fun routingListsSearchesAndSavesAToggleThenReconnects() {
        val pm = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
        // Installs two launcher apps through the shadow package manager, so the routing list has
        // entries to show and search.
        for ((pkg, label) in listOf("org.example.browser" to "Browser", "org.example.maps" to "Maps")) {
            val main = android.content.ComponentName(pkg, "$pkg.Main")
            pm.installPackage(android.content.pm.PackageInfo().apply {
                packageName = pkg
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, android.content.IntentFilter(android.content.Intent.ACTION_MAIN)
                .apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
        }
        // The list is cached per process: this test stands for a fresh start with these apps installed.
        AppsRepo::class.java.getDeclaredField("appsCache").apply { isAccessible = true }.set(null, null)
        launchConnected()
        rule.onNodeWithContentDescription("Настройки").performClick()
        open("Маршрутизация")
        shows("Maps")
        // Typing map filters the list down to Maps, hiding Browser.
        rule.onNode(hasSetTextAction()).performTextInput("map")
        gone("Browser")
        // Cleared so the wait below sees only what the reconnect's builder lets through.
        com.belvetec.ang.ShadowVpnBuilder.allowed.clear()
        rule.onNodeWithText("Maps").performClick()
        // Toggling Maps adds it beside the browser that launchConnected routed.
        assertEquals(setOf("org.example.browser", "org.example.maps"), AppsRepo.vpnApps)
        // Each round moves the held main looper on by 100 ms and runs started services, until the
        // new tunnel lets Maps through and the VPN is connected again.
        rule.waitUntil(15_000) {
            // the reconnect is posted for later on the main looper, whose clock Robolectric holds
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Host.runServices(50) { false }
            "org.example.maps" in com.belvetec.ang.ShadowVpnBuilder.allowed && VpnController.status.value.state == VpnController.State.CONNECTED
        }
        // Puts the routed set back to empty for later tests.
        AppsRepo.setVpnApps(emptySet())
    }

    @Test
    fun settingsOpensEachScreenAndLogoutReturnsToSignIn() {
        launch(signedIn = true)
        rule.onNodeWithContentDescription("Настройки").performClick()
        // Each pair is a settings card and a text its screen shows; for cards titled like their
        // screen, the gone check on Настройки is what proves the screen changed.
        for ((card, opened) in listOf(
            "Маршрутизация" to "Поиск приложения...",
            "Уведомления" to "Пока нет новых уведомлений", "Активные сессии" to "Активные сессии",
            "Серверы" to "Серверы", "Информация" to "Версия приложения",
        )) {
            open(card)
            gone("Настройки")
            shows(opened)
            back()
            shows("Настройки")
        }
        rule.onNodeWithContentDescription("Выйти из аккаунта").performClick()
        // The icon opens a confirmation; hasText ignores content descriptions, so index 0 is the
        // first node showing that text, and clicking it confirms.
        rule.onAllNodes(hasText("Выйти из аккаунта"))[0].performClick()
        shows("Вход в Cocos VPN")
        assertFalse(CocosStore.isAuthed)
    }

    @Test
    fun aboutShowsTheVersion() {
        launch(signedIn = true)
        rule.onNodeWithContentDescription("Настройки").performClick()
        open("Информация")
        shows("Cocos VPN v4.0.100")
    }

    @Test
    fun backFromAScreenReturnsToConnect() {
        launch(signedIn = true)
        // Back from the account screen returns to the connect screen.
        shows("Личный кабинет").performClick()
        shows("Почта")
        back()
        shows("Настройте маршрутизацию")
    }

    @Test
    fun subscriptionDaysFollowFetchMeAndTheSessionIsRegistered() {
        launchWithPaidDays()
        // The session is registered after launch, off the test thread, so the test waits for an id
        // before listing.
        rule.waitUntil(5_000) { CocosStore.sessionId > 0 }
        val listed = kotlinx.coroutines.runBlocking { CocosApi.listSessions(CocosStore.userId) }
        assert(listed.sessions.any { it.id == CocosStore.sessionId })
    }

    @Test
    fun anUnauthorizedAnswerSignsOut() {
        Backend.signIn(email)
        // A token the backend rejects, with lastSubSync zeroed so the launch checks it with the
        // backend.
        CocosStore.token = "ck_0_revoked"
        CocosStore.lastSubSync = 0L
        scenario = ActivityScenario.launch(NativeMainActivity::class.java)
        // The unauthorized answer clears the account and brings back the sign-in screen.
        shows("Вход в Cocos VPN")
        assertFalse(CocosStore.isAuthed)
    }

    @Test
    fun accountPaymentOpensThePaymentPageAndStaysUnpaid() {
        launch(signedIn = true)
        shows("Личный кабинет").performClick()
        // Entering 5 as the day count shows the price line for 5 days, 100 ₽.
        rule.onNode(hasSetTextAction()).performTextInput("5")
        shows("5 дней · 100 ₽")
        open("Оплатить")
        shows("Ждём подтверждения оплаты…")
        var started: android.content.Intent? = null
        // The payment page opens as a separate activity whose URL carries the order path; nobody
        // pays, so the waiting text stays.
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        assert(started!!.data.toString().contains("/pay/page/ord"))
    }

    @Test
    fun accountLinksADeviceByItsQrAndAnswersAnExpiredCodeAndTheDeviceLimit() {
        launch(signedIn = true)
        rule.waitUntil(5_000) { CocosStore.sessionId > 0 }
        shows("Личный кабинет").performClick()
        // Four scans in order: text that is no payload, a payload with a code the backend does not
        // know, a fresh code and a second fresh code. Both codes are created when this list is
        // built, before the first scan.
        for ((scanned, answer) in listOf("hello" to "acc_qr_invalid", CocosApi.qrPayload("0BSOLETE") to "acc_code_expired",
            CocosApi.qrPayload(kotlinx.coroutines.runBlocking { CocosApi.qrCreate("TV") }.code!!) to "acc_device_linked",
            CocosApi.qrPayload(kotlinx.coroutines.runBlocking { CocosApi.qrCreate("TV 2") }.code!!) to "acc_device_limit")) {
            // Registering two devices directly fills the account, so the last scan meets the
            // device limit.
            if (answer == "acc_device_limit") for (id in listOf("tv-1", "tab-1")) Backend.post("/api/sessions/register.php",
                """{"user_id":"${CocosStore.userId}","device_id":"$id","device_name":"$id","platform":"android"}""")
            open("Подключить устройство")
            // Returns scanned as the scanner's SCAN_RESULT, skipping any other request such as a
            // permission.
            answer(android.content.Intent().putExtra("SCAN_RESULT", scanned)) { it.component?.className == com.belvetec.ang.ui.ScannerActivity::class.java.name }
            // Each expected message is the Russian text for its key, the language the app shows
            // here.
            shows(com.belvetec.ang.cocos.i18n.tr(com.belvetec.ang.cocos.i18n.Lang.RU, answer))
        }
    }

    @Test
    fun qrSignInCompletesWhenAnotherDeviceApproves() {
        launch(signedIn = false)
        shows("Вход по QR-коду").performClick()
        // Waits until the QR image is shown before asking the backend for its code.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("QR")).fetchSemanticsNodes().isNotEmpty() }
        // The /_test/qr call returns the code of the pending QR sign-in.
        val code = org.json.JSONObject(Backend.post("/_test/qr", "{}")).getString("code")
        // Signing another account in gives the token the approval needs.
        val approver = Backend.signIn("other$email")
        assert(kotlinx.coroutines.runBlocking { CocosApi.qrApprove(code) }.ok)
        // The longer wait leaves time for the app's poll to pick up the approval.
        shows("Личный кабинет", timeoutMs = 10_000)
        assertEquals(approver.userId, CocosStore.userId)
    }

    @Test
    fun aNewerVersionShowsTheUpdateButtonThatOpensTheInstaller() {
        Backend.post("/_test/version", """{"version_code":4000200,"version_name":"4.0.200"}""")
        try {
            launch(signedIn = true)
            // Lets the app request package installs, so the update can go on to the installer.
            scenario.onActivity { shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
            shows("Доступно обновление").performClick()
            shows("Открываем установщик…", timeoutMs = 10_000)
            var started: android.content.Intent? = null
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            // The installer is started with the APK MIME type.
            assertEquals("application/vnd.android.package-archive", started!!.type)
        } finally {
            // Runs even when the test fails, putting the low version back so later tests see no
            // update.
            Backend.post("/_test/version", """{"version_code":100,"version_name":"4.0.100"}""")
        }
    }

    @Test
    fun aFailedUpdateDownloadShowsAnError() {
        // The update URL points at a path the backend has no file for, so the download fails.
        Backend.post("/_test/version", """{"version_code":4000200,"version_name":"4.0.200","url":"${Backend.url}/download/missing"}""")
        try {
            launch(signedIn = true)
            shows("Доступно обновление").performClick()
            shows("Ошибка загрузки. Попробуйте ещё раз.", timeoutMs = 10_000)
        } finally {
            // Also resets the URL along with the version.
            Backend.post("/_test/version", """{"version_code":100,"version_name":"4.0.100","url":""}""")
        }
    }

    @Test
    fun supportCountsAReplyLoadsItAndSendsATextAndAnImage() {
        launch(signedIn = true)
        // The reply is posted before the account screen opens, so its unread count shows there.
        Backend.post("/_test/reply", """{"email":"$email","body":"Здравствуйте!"}""")
        shows("Личный кабинет").performClick()
        open("Новые сообщения: 1")
        shows("Здравствуйте!")
        rule.onNode(hasSetTextAction()).performTextInput("не работает")
        rule.onNodeWithText("➤").performClick()
        shows("не работает")
        val picture = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        // A few bytes written to a temporary .png file, handed back as the picked content.
        val picked = android.net.Uri.fromFile(java.io.File.createTempFile("shot", ".png").apply { writeBytes(picture) })
        rule.onNodeWithText("📎").performClick()
        // Answers the app's ACTION_GET_CONTENT request with that file's Uri.
        answer(android.content.Intent().setData(picked)) { it.action == android.content.Intent.ACTION_GET_CONTENT }
        // The upload finishes off the test thread; each round idles the main looper and asks the
        // backend until the reply, the text and the image make three messages.
        rule.waitUntil(5_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); kotlinx.coroutines.runBlocking { CocosApi.supportList(0) }.size == 3 }
        val sent = kotlinx.coroutines.runBlocking { CocosApi.supportList(0) }.last()
        // The image URL serves back exactly the bytes picked.
        assert(java.net.URL(sent.imageUrl).readBytes().contentEquals(picture))
    }

    @Test
    fun serversRefuseActivationWithoutDaysThenSwitchOnAndOff() {
        ShadowVpnService.setPrepareResult(null)
        launch(signedIn = true)
        // Without paid days the switch is refused, in the app's default language, and no server
        // becomes active.
        val frankfurt = openServersAndTap("Frankfurt")
        shows(com.belvetec.ang.cocos.i18n.tr(com.belvetec.ang.cocos.i18n.defaultLang(), "srv_no_sub"))
        assertEquals(0, CocosStore.activeServerId)

        val order = kotlinx.coroutines.runBlocking { CocosApi.createExtendPayment(30) }.orderId!!
        // Pays 30 days directly on the backend; the same switch then turns the server on, and the
        // VPN reports its name.
        Backend.post("/_test/pay", """{"order":"$order"}""")
        Thread.sleep(1_500)
        rule.onNode(frankfurt).performScrollTo().performClick()
        vpnReaches(VpnController.State.CONNECTED)
        assertEquals("Frankfurt", VpnController.status.value.serverName)
        Thread.sleep(1_500)
        rule.onNode(frankfurt).performScrollTo().performClick()
        // A second tap turns it off and clears the active server id.
        vpnReaches(VpnController.State.DISCONNECTED)
        assertEquals(0, CocosStore.activeServerId)
    }

    @Test
    fun aRefusedServerBringsBackTheMainVpnItTookDown() {
        launchConnected()
        openServersAndTap("Frankfurt")
        shows(com.belvetec.ang.cocos.i18n.tr(com.belvetec.ang.cocos.i18n.defaultLang(), "srv_no_sub"))
        // The server was refused, yet the main VPN that was connected before must come back to
        // CONNECTED.
        vpnReaches(VpnController.State.CONNECTED)
        AppsRepo.setVpnApps(emptySet())
    }

    @Test
    fun theVkCardConnectsAndDisconnectsTheVkTunnel() {
        // Copies the VK client as libclient.so into the app's native library folder before the
        // tunnel needs it.
        Host.installNativeLibraries()
        launchWithPaidDays()
        val vk = openServersAndTap("Сервер VK")
        // The VK tunnel runs in a started service, so each round runs services until the status is
        // CONNECTED; the peer checked next is the one the backend hands out.
        rule.waitUntil(15_000) { Host.runServices(50) { false }; VkController.status.value.state == VkController.State.CONNECTED }
        assertEquals("127.0.0.1:56000", TunnelManager.currentParams!!.peer)
        // Two backs lead from Servers to Settings and from Settings to the connect screen.
        back()
        shows("Маршрутизация")
        back()
        shows("Личный кабинет")
        rule.onNodeWithText("Настройте маршрутизацию").assertDoesNotExist() // VK counts as connected on Connect
        rule.onNodeWithContentDescription("Настройки").performClick()
        open("Серверы")
        Thread.sleep(1_500)
        // A second tap on the same switch disconnects, after which the tunnel manager no longer
        // runs.
        rule.onNode(vk).performScrollTo().performClick()
        rule.waitUntil(15_000) { Host.runServices(50) { false }; VkController.status.value.state == VkController.State.DISCONNECTED }
        assertFalse(TunnelManager.running.value)
    }

    @Test
    fun notificationsArriveByThePollAndAreReadAndDeleted() {
        launch(signedIn = true)
        // Waits for the first sync, so the notice posted next comes after it.
        rule.waitUntil(5_000) { com.belvetec.ang.cocos.data.NotificationsStore.lastSync() != null }
        Backend.post("/_test/notify", """{"body":"news for $email"}""")
        // Allows up to 30 seconds, as the notice arrives only by the app's own poll.
        rule.waitUntil(30_000) { com.belvetec.ang.cocos.data.NotificationsStore.unreadCount() == 1 }
        rule.onNodeWithContentDescription("Настройки").performClick()
        shows("Новых: 1")
        open("Уведомления")
        shows("news for $email")
        // Opening the list marks every notice read.
        assertEquals(0, com.belvetec.ang.cocos.data.NotificationsStore.unreadCount())
        rule.onNodeWithText("🗑").performClick()
        // Deleting the only notice leaves the empty-list text.
        shows("Пока нет новых уведомлений")
    }

    @Test
    fun sessionsListThisDeviceAddDeviceStaysUnpaidAndAnotherIsDeleted() {
        launch(signedIn = true)
        rule.waitUntil(5_000) { CocosStore.sessionId > 0 }
        // Two more devices registered directly, beside this device's own session.
        for ((id, name) in listOf("tv-1" to "Living room TV", "tab-1" to "Tablet")) Backend.post("/api/sessions/register.php",
            """{"user_id":"${CocosStore.userId}","device_id":"$id","device_name":"$name","platform":"android"}""")
        rule.onNodeWithContentDescription("Настройки").performClick()
        open("Активные сессии")
        shows("Living room TV")
        // The add-device button shows the 150 ₽ price that fetchPrices gives in CocosApiTest;
        // tapping it opens the payment page, which the next wait looks for.
        open("Добавить устройство · 150 ₽")
        // Takes the next started activity each round, so the wait passes once any started page
        // carries the order path.
        rule.waitUntil(5_000) { var page = ""; scenario.onActivity { page = shadowOf(it).nextStartedActivity?.dataString.orEmpty() }; "/pay/page/ord" in page }
        // Deletes the first listed device that has a delete button, after confirming.
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Удалить"))[0].performClick()
        shows("Удалить сессию?")
        rule.onNodeWithText("Удалить").performClick()
        gone("Living room TV")
        // With one device fewer, the paid add-device button is hidden again.
        gone("Добавить устройство · 150 ₽")
        val left = kotlinx.coroutines.runBlocking { CocosApi.listSessions(CocosStore.userId) }.sessions
        // Only Tablet is left besides this device's own session.
        assertEquals(listOf("Tablet"), left.filter { it.id != CocosStore.sessionId }.map { it.deviceName })
    }

    /** Opens Servers from Settings and taps the switch on the row [name]; gives that switch. */
    private fun openServersAndTap(name: String) = switchBeside(name).also { switch ->
        rule.onNodeWithContentDescription("Настройки").performClick()
        open("Серверы")
        // The rows load from the backend, so the wait lets them appear before the tap.
        rule.waitUntil(5_000) { rule.onAllNodes(switch).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(switch).performScrollTo().performClick()
    }

    /** The switch on a Servers row: the clickable node level with the row's [name]. */
    private fun switchBeside(name: String) = androidx.compose.ui.test.hasClickAction() and
        /**
         * Matches a clickable node whose parent also holds a text node equal to name with a top
         * edge under 40 px away: a row title at 300 and a switch at 320 differ by 20 and match.
         */
        androidx.compose.ui.test.SemanticsMatcher("switch beside $name") { n ->
            n.parent?.children.orEmpty().any { t ->
                t.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.any { it.text == name } == true &&
                    kotlin.math.abs(t.boundsInRoot.top - n.boundsInRoot.top) < 40f
            }
        }

    /** Lets both Compose and the started services run until the main VPN reaches [state]. */
    private fun vpnReaches(state: VpnController.State) = rule.waitUntil(15_000) {
        // Runs services for at most 50 ms per round and returns early once state is reached, so
        // Compose keeps being checked in between.
        Host.runServices(50) { VpnController.status.value.state == state }
        // waitUntil needs the state itself, as runServices returns nothing.
        VpnController.status.value.state == state
    }
}
