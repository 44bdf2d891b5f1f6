/*
 * Hosts the app's whole signed-out and signed-in UI in one composable, where a single screen value
 * picks which screen is shown and each screen navigates by reassigning it through lambdas.
 * Authentication state gates everything. When it turns true, four effects keyed on it register a
 * session, keep subscription data fresh about hourly, check once for an app update and poll
 * notifications every 20 seconds. When it turns false, those effects are cancelled.
 * Activity-result launchers for VPN consent, QR scanning and image picking are created once and
 * bridged to one-shot callbacks held in state. The power button picks between stopping the VK
 * tunnel, driving the main VPN through handlePower, or doing nothing.
 */
package com.belvetec.ang.cocos.ui

import com.belvetec.ang.cocos.net.checkUpdate
import com.belvetec.ang.cocos.net.fetchMe
import com.belvetec.ang.cocos.net.registerSession
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import com.belvetec.ang.cocos.CocosFlavor
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.data.NotificationsStore
import com.belvetec.ang.cocos.i18n.defaultLang
import com.belvetec.ang.cocos.i18n.Lang
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.net.ApkUpdater
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.theme.CocosTheme
import com.belvetec.ang.cocos.theme.DarkBgTop
import com.belvetec.ang.cocos.theme.DarkCocosColors
import com.belvetec.ang.cocos.ui.screens.AboutScreen
import com.belvetec.ang.cocos.ui.screens.AccountScreen
import com.belvetec.ang.cocos.ui.screens.AuthScreen
import com.belvetec.ang.cocos.ui.screens.ConnectScreen
import com.belvetec.ang.cocos.ui.screens.LanguageScreen
import com.belvetec.ang.cocos.ui.screens.LiteWelcomeOverlay
import com.belvetec.ang.cocos.ui.screens.LogsScreen
import com.belvetec.ang.cocos.ui.screens.NotificationsScreen
import com.belvetec.ang.cocos.ui.screens.RoutingScreen
import com.belvetec.ang.cocos.ui.screens.ServersScreen
import com.belvetec.ang.cocos.ui.screens.SessionsScreen
import com.belvetec.ang.cocos.ui.screens.SettingsScreen
import com.belvetec.ang.cocos.ui.screens.SpeedTestScreen
import com.belvetec.ang.cocos.ui.screens.SupportScreen
import com.belvetec.ang.cocos.ui.screens.UpdateUi
import com.belvetec.ang.cocos.ui.screens.VkScreen
import com.belvetec.ang.cocos.vpn.AppsRepo
import com.belvetec.ang.cocos.vpn.TunnelArbiter
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.cocos.vpn.VpnController
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.ScannerActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable. Each child screen calls registerBack with a handler that moves one level up and
 * returns true to mark Back as handled. Connect, and every child on dispose, passes null instead,
 * so the activity's Back handling always follows whichever screen is currently composed.
 */
@Composable
fun CocosApp(activity: NativeMainActivity, registerBack: ((() -> Boolean)?) -> Unit) {
    // Lite всегда стартует на RU, полный — язык по умолчанию.
    var lang by remember { mutableStateOf(if (CocosFlavor.LITE) Lang.RU else defaultLang()) }
    // Seeded from the store so an already signed-in user skips AuthScreen. Setting it to false, on
    // logout or revoked access, cancels every authed-keyed effect below and shows AuthScreen
    // again.
    var authed by remember { mutableStateOf(CocosStore.isAuthed) }
    // Navigation lives only in memory and is never saved, so each new composition of CocosApp
    // starts on Connect.
    var screen by remember { mutableStateOf(Screen.CONNECT) }
    var showWelcome by remember { mutableStateOf(CocosFlavor.LITE) }   // lite: one-time modal on open
    // Overwritten by every successful subscription sync. A value of 0 also blocks opening VK from
    // the Servers screen.
    var subDays by remember { mutableStateOf(CocosStore.instantDaysLeft()) }   // мгновенно из кэша, не 0 при старте
    // Refreshed from NotificationsStore after each notification poll and whenever the
    // Notifications screen reports a read. Feeds both the Settings badge and the attention dot on
    // Connect.
    var notifUnread by remember { mutableStateOf(NotificationsStore.unreadCount()) }
    // Routing counts as configured when at least one app is in the VPN app list. While it is false
    // and the VPN is not connected, the power button does nothing.
    var routingConfigured by remember { mutableStateOf(AppsRepo.vpnApps.isNotEmpty()) }
    // страна активного сервера (флаг на Connect-карде); пересчёт при смене экрана
    val activeServerCountryState = remember {
        // Kept as a State object, and not only a delegated var, so connectVkExclusive can read and
        // write the same value from outside this composable. An activeServerId of 0 means no
        // server is selected, so no flag is shown.
        mutableStateOf(if (CocosStore.activeServerId != 0) CocosStore.activeServerCountry else null)
    }
    var activeServerCountry by activeServerCountryState
    // Re-runs on every screen change, which is how edits made on Routing or Servers reach Connect
    // when the user navigates back.
    LaunchedEffect(screen) {
        // маршруты могли измениться на экране Routing — обновить индикатор
        routingConfigured = AppsRepo.vpnApps.isNotEmpty()
        activeServerCountry = if (CocosStore.activeServerId != 0) CocosStore.activeServerCountry else null
    }
    // The three update fields are set together, and only when the server reports an available
    // update with a non-blank URL. Until then updateUrl stays null and tapping update does
    // nothing.
    var updateAvailable by remember { mutableStateOf(false) }
    var updateUrl by remember { mutableStateOf<String?>(null) }
    var updateVersionName by remember { mutableStateOf<String?>(null) }
    // Progress shown on Connect, changed only by the ApkUpdater status callback in onUpdateClick.
    var updateUi by remember { mutableStateOf<UpdateUi>(UpdateUi.Idle) }
    // The State handle is kept alongside the delegated value so connectVkExclusive receives the
    // live status rather than a snapshot taken at launch.
    val vpnStatusState = VpnController.status.collectAsState()
    val vpnStatus by vpnStatusState
    // NullWG-туннель (VK) — отдельный контроллер; power-кнопка гасит и его.
    val vkStatus by VkController.status.collectAsState()
    val vkConnected = vkStatus.state == VkController.State.CONNECTED
    val vkConnecting = vkStatus.state == VkController.State.CONNECTING
    // True in both connected and connecting states, so the power button stops a VK tunnel that is
    // still coming up.
    val vkActive = vkConnected || vkConnecting
    // Marks the transitional states only. For example, DISCONNECTING gives vkActive false but
    // vkBusy true.
    val vkBusy = vkConnecting || vkStatus.state == VkController.State.DISCONNECTING

    // Лончер VPN-consent.
    val vpnPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        VpnController.resumeAfterPermission(activity, res.resultCode == Activity.RESULT_OK)
    }

    // Only one scan can be pending at a time. The callback is stored before ScannerActivity is
    // launched and cleared before it is invoked, so a late or repeated result cannot call it
    // twice.
    var qrScanCallback by remember { mutableStateOf<((String?) -> Unit)?>(null) }
    // A cancelled scan, or a result without a "SCAN_RESULT" extra, is delivered as null.
    val qrScanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val cb = qrScanCallback; qrScanCallback = null
        cb?.invoke(
            if (res.resultCode == Activity.RESULT_OK) res.data?.getStringExtra("SCAN_RESULT") else null
        )
    }
    // «Attach image» (support): системный пикер картинки → base64 data-URL.
    var imagePickCallback by remember { mutableStateOf<((String?) -> Unit)?>(null) }
    // GetContent returns a null uri when the picker is dismissed, and the callback then gets null
    // straight away.
    val imagePickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val cb = imagePickCallback; imagePickCallback = null
        if (uri == null) { cb?.invoke(null); return@rememberLauncherForActivityResult }
        // Reading and base64-encoding the whole file can be slow, so it runs on a separate daemon
        // thread that does not keep the process alive.
        Thread {
            // читаем файл в отдельном треде; MIME из ContentResolver (по умолчанию image/jpeg)
            val dataUrl = try {
                // Produces a string such as "data:image/png;base64," followed by the encoded
                // bytes. A null stream or any exception yields null.
                activity.contentResolver.openInputStream(uri)?.use { s -> s.readBytes() }?.let { bytes ->
                    val mime = activity.contentResolver.getType(uri) ?: "image/jpeg"
                    "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                }
            } catch (_: Throwable) { null }
            // Posts back to the UI thread because the callback may write Compose state.
            activity.runOnUiThread { cb?.invoke(dataUrl) }
        }.apply { isDaemon = true }.start()
    }
    // Handed to SupportScreen. If launching the picker throws, the stored callback is dropped and
    // null is returned at once, so the caller is never left waiting.
    val pickImage: ((String?) -> Unit) -> Unit = { onResult ->
        imagePickCallback = onResult
        try { imagePickLauncher.launch("image/*") } catch (_: Throwable) { imagePickCallback = null; onResult(null) }
    }
    // Handed to AccountScreen. A failure to write the immediate-scan setting is ignored, and the
    // scanner still launches.
    val startScan: ((String?) -> Unit) -> Unit = { onResult ->
        qrScanCallback = onResult
        // сканер сразу запускает камеру
        try { MmkvManager.encodeSettings("pref_start_scan_immediate", true) } catch (_: Throwable) {}
        try {
            qrScanLauncher.launch(Intent(activity, ScannerActivity::class.java))
        } catch (_: Throwable) {
            // Same fallback as pickImage: forget the callback and report null right away.
            qrScanCallback = null; onResult(null)
        }
    }

    // Регистрируем сессию разово после входа.
    LaunchedEffect(authed) {
        // All four authed-keyed effects start with this guard. When authed flips, the running
        // effect is cancelled, and a run with authed false exits immediately.
        if (!authed) return@LaunchedEffect
        try {
            val uid = CocosStore.userId
            // Without a user id there is nothing to register, so no request is sent.
            if (uid.isBlank()) return@LaunchedEffect
            val ver = try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName } catch (_: Throwable) { null }
            val r = CocosApi.registerSession(uid, ver)
            // The session id is stored only on an ok response with a positive id. Any failure,
            // including exceptions, leaves the stored id unchanged.
            if (r.ok && r.sessionId > 0) CocosStore.sessionId = r.sessionId
        } catch (_: Throwable) {}
    }

    // Периодическая (часовая) подписочная sync: дата + vless + expiresAt обновляются пока открыто.
    // unauthorized → разлогин немедленно. Сбой сети ≠ auth-fail.
    LaunchedEffect(authed) {
        if (!authed) return@LaunchedEffect
        // true=ок/сбой сети; false=unauthorized → разлогин.
        suspend fun syncOnce(): Boolean {
            // syncOnce returns false only when the server marks the device unauthorized. A null
            // response or any exception counts as success, so a network outage never signs the
            // user out.
            return try {
                val me = CocosApi.fetchMe(CocosStore.deviceId)
                if (me == null) true
                else if (me.unauthorized) false
                else {
                    subDays = me.daysLeft
                    CocosStore.cachedDays = me.daysLeft
                    if (!me.vless.isNullOrBlank() && me.vless.startsWith("vless://")) CocosStore.vlessUrl = me.vless
                    // A non-positive expiresAt from the server leaves the stored value as it was.
                    if (me.expiresAt > 0) CocosStore.expiresAt = me.expiresAt
                    // The timestamp is recorded only after a successful response, so a failed or
                    // null fetch is retried on the next tick.
                    CocosStore.lastSubSync = System.currentTimeMillis()
                    true
                }
            } catch (_: Throwable) { true }   // сеть сбой → не разлогинивать
        }
        // One hour in milliseconds, the target gap between successful syncs.
        val intervalMs = 3_600_000L
        while (true) {
            try {
                val last = CocosStore.lastSubSync
                // Uses the persisted lastSubSync, so reopening the app within an hour of the last
                // sync sends no request. A value of 0 means it has never synced.
                val fresh = last != 0L && (System.currentTimeMillis() - last) < intervalMs
                if (!fresh) {
                    val ok = syncOnce()
                    if (!ok) {
                        // Ends the loop. Setting authed to false also recomposes into AuthScreen
                        // and cancels the other authed effects.
                        CocosStore.clearAuth(); authed = false   // отзыв доступа → выкинуть
                        return@LaunchedEffect
                    }
                }
            } catch (_: Throwable) {}
            // Ten-minute tick. With a sync 55 minutes ago, this tick skips. The next tick, at 65
            // minutes, finds the data stale and syncs, so while the app stays open the real gap is
            // 60 to 70 minutes.
            delay(10 * 60_000L)   // тикаем чаще интервала — триггер по времени с последней sync
        }
    }

    // Проверка обновлений разово при входе; дальше — по флагу hasUpdate из опроса уведомлений.
    LaunchedEffect(authed) {
        if (!authed) return@LaunchedEffect
        val code = try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // longVersionCode on API 28 and up; older devices use the deprecated versionCode
            // widened to Long. If the lookup fails, 0 is sent as the current version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Throwable) { 0L }
        try {
            val u = CocosApi.checkUpdate(code)
            // Needs both the available flag and a usable URL; otherwise the update state is left
            // untouched.
            if (u.available && !u.url.isNullOrBlank()) {
                // The version name falls back to "new" when the server omits it.
                updateAvailable = true; updateUrl = u.url; updateVersionName = u.versionName ?: "new"
            }
        } catch (_: Throwable) {}
    }

    // Опрос уведомлений: при входе + каждые 20 сек (только пока авторизованы), чтобы бейдж
    // «непрочитано» обновлялся сам. hasUpdate — флаг-подсказка: по нему перепроверяем
    // обновление, если оно ещё не найдено.
    LaunchedEffect(authed) {
        if (!authed) return@LaunchedEffect
        while (true) {
            try {
                // Only hasUpdate is read from the response. The badge value is taken from
                // NotificationsStore after the fetch returns.
                val np = CocosApi.fetchNotifications()
                notifUnread = NotificationsStore.unreadCount()
                // The server is re-asked only while no update is known, so once one is found the
                // poll stops calling checkUpdate.
                if (np.hasUpdate && !updateAvailable) {
                    val code = try {
                        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
                    } catch (_: Throwable) { 0L }
                    try {
                        val u = CocosApi.checkUpdate(code)
                        if (u.available && !u.url.isNullOrBlank()) {
                            updateAvailable = true; updateUrl = u.url; updateVersionName = u.versionName ?: "new"
                        }
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
            // Runs after every iteration, success or failure. Exceptions are swallowed above so
            // one bad poll does not end the loop.
            delay(20_000L)
        }
    }

    // Tied to this composition, so VK connect and disconnect coroutines launched in it are
    // cancelled if CocosApp leaves composition.
    val scope = rememberCoroutineScope()

    // Подключение NullWG-туннеля VK по ссылке: основной VPN и доп. сервер гасятся, сервер VK
    // даёт peer и пароль.
    val connectVk: (String) -> Unit = { link ->
        scope.launch { connectVkExclusive(activity, link, vpnStatusState, activeServerCountryState) }
    }

    // Стоп NullWG-туннеля VK; основной VPN возвращается, если был включён.
    val disconnectVk: () -> Unit = {
        scope.launch { disconnectVkExclusive(activity, vpnPermLauncher) }
    }

    // The theme always receives true.
    CocosTheme(true) {
        // Every screen reads the language from LocalLang, so a change made on the Language screen
        // recomposes all of them.
        CompositionLocalProvider(LocalLang provides lang) {
            // A radial gradient centered at the top middle of the screen forms the background
            // behind every screen.
            Box(Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = listOf(DarkBgTop, DarkCocosColors.bg0),
                    center = Offset(0.5f, 0f),
                    radius = 1600f))) {
                // Padding is applied inside the gradient box, so the background still fills the
                // area under the system bars.
                Box(Modifier.fillMaxSize().windowInsetsPadding(
                    // edge-to-edge: паддинг под системные бары (на Servers — без верха)
                    WindowInsets.systemBars.only(
                        if (authed && screen == Screen.SERVERS && !CocosFlavor.LITE)
                            WindowInsetsSides.Horizontal else WindowInsetsSides.Top + WindowInsetsSides.Horizontal))) {
                    if (!authed) {
                        // After sign-in the user always lands on Connect. registerBackToEmail lets
                        // AuthScreen install its own Back handler.
                        AuthScreen(onAuthed = { authed = true; screen = Screen.CONNECT }, registerBackToEmail = registerBack)
                    } else if (screen == Screen.CONNECT) {
                        // Connect is the root. Clearing the handler lets Back fall through to the
                        // activity, and the Unit key makes this run once each time Connect is
                        // entered.
                        DisposableEffect(Unit) { registerBack(null); onDispose {} }   // на корне свой обработчик Back снимаем
                        ConnectScreen(
                            status = vpnStatus,
                            subDays = subDays,
                            updateAvailable = updateAvailable,
                            updateProgress = updateUi,
                            routingConfigured = routingConfigured,
                            onPowerClick = {
                                // во время переключения туннеля — no-op
                                if (!TunnelArbiter.isSwitching) {
                                    // Priority order: an active VK tunnel is stopped first, and
                                    // the main VPN is touched only when VK is idle.
                                    if (vkActive) {
                                        // активен VK-туннель → power гасит его
                                        disconnectVk()
                                    } else if (routingConfigured || vpnStatus.state == VpnController.State.CONNECTED) {
                                        // Stopping the VPN while a chosen server is active also
                                        // forgets that server. handlePower then disconnects, and
                                        // the next power-on connects with CocosStore.vlessUrl.
                                        if (vpnStatus.state == VpnController.State.CONNECTED && CocosStore.activeServerId != 0) {
                                            // стоп vless выбранного сервера → сбросить активный сервер
                                            CocosStore.clearActiveServer()
                                            CocosStore.activeServerId = 0
                                            CocosStore.serverPrevVpnOn = false
                                            activeServerCountry = null
                                        }
                                        // Reached with a CONNECTED status (stop) or with routing
                                        // configured (start, or no-op while CONNECTING).
                                        handlePower(
                                            activity = activity,
                                            status = vpnStatus,
                                            onNeedPermission = { vpnPermLauncher.launch(it) }
                                        )
                                    }
                                }
                            },
                            onOpenSettings = { screen = Screen.SETTINGS },
                            onOpenAccount = { screen = Screen.ACCOUNT },
                            onUpdateClick = {
                                val url = updateUrl
                                if (url != null) {
                                    // Shows 0% immediately, before the first progress callback
                                    // arrives.
                                    updateUi = UpdateUi.Downloading(0)
                                    ApkUpdater.downloadAndInstall(
                                        activity, url, updateVersionName ?: "new"
                                    ) { st ->
                                        activity.runOnUiThread {
                                            // Status callbacks are switched to the UI thread
                                            // before touching state. NeedPermission returns the
                                            // button to Idle, while both Downloaded and
                                            // InstallerOpened show Installing.
                                            updateUi = when (st) {
                                                is ApkUpdater.Status.Progress -> UpdateUi.Downloading(st.percent)
                                                ApkUpdater.Status.InstallerOpened -> UpdateUi.Installing
                                                ApkUpdater.Status.NeedPermission -> UpdateUi.Idle
                                                is ApkUpdater.Status.Downloaded -> UpdateUi.Installing
                                                is ApkUpdater.Status.Error -> UpdateUi.Error
                                            }
                                        }
                                    }
                                }
                            },
                            vkActive = vkActive,
                            vkConnecting = vkConnecting,
                            activeServerCountry = activeServerCountry,
                            settingsAttention = updateAvailable || notifUnread > 0
                        )
                    } else if (screen == Screen.ACCOUNT) {
                        // Child screens follow one pattern: register Back to the parent on entry
                        // and clear it on dispose. The tree is Connect to Account to Support;
                        // Connect to Settings to Routing, Speed test, Notifications, Sessions,
                        // Servers, Language, About and Logs; and Servers to VK.
                        DisposableEffect(Unit) { registerBack { screen = Screen.CONNECT; true }; onDispose { registerBack(null) } }
                        AccountScreen(
                            subDays = subDays,
                            onBack = { screen = Screen.CONNECT },
                            onScan = startScan,
                            onOpenUrl = { openExternal(activity, it) },
                            onSupport = { screen = Screen.SUPPORT }
                        )
                    } else if (screen == Screen.SUPPORT) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.ACCOUNT; true }; onDispose { registerBack(null) } }
                        SupportScreen(onBack = { screen = Screen.ACCOUNT }, onPickImage = pickImage)
                    } else if (screen == Screen.SETTINGS) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.CONNECT; true }; onDispose { registerBack(null) } }
                        // Logout first stops a connected main VPN, then clears auth. It also
                        // resets the screen to Connect, so the next sign-in starts there.
                        SettingsScreen(
                            lang = lang,
                            routingNeedsAttention = !routingConfigured,
                            notificationsUnread = notifUnread,
                            onBack = { screen = Screen.CONNECT },
                            onOpenRouting = { screen = Screen.ROUTING },
                            onOpenSpeed = { screen = Screen.SPEEDTEST },
                            onOpenNotifications = { screen = Screen.NOTIFICATIONS },
                            onOpenSessions = { screen = Screen.SESSIONS },
                            onOpenServers = { screen = Screen.SERVERS },
                            onOpenLanguage = { screen = Screen.LANGUAGE },
                            onOpenAbout = { screen = Screen.ABOUT },
                            onOpenLogs = { screen = Screen.LOGS },
                            onLogout = {
                                if (vpnStatus.state == VpnController.State.CONNECTED)
                                    VpnController.disconnect(activity)
                                CocosStore.clearAuth(); authed = false; screen = Screen.CONNECT
                            }
                        )
                    } else if (screen == Screen.ROUTING) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        RoutingScreen(
                            onBack = { screen = Screen.SETTINGS },
                            onReconnect = {
                                // перезапуск туннеля с текущим vless-ключом: disconnect, через 900 мс connect
                                val vless = CocosStore.vlessUrl
                                if (vless.startsWith("vless://")) {
                                    VpnController.disconnect(activity)
                                    // Waits 900 ms after disconnect before connecting with the
                                    // same key. The delayed call runs on the main thread through
                                    // the window's view.
                                    activity.window.decorView.postDelayed({
                                        VpnController.connect(activity, vless) { vpnPermLauncher.launch(it) }
                                    }, 900L)
                                }
                            },
                            wasConnected = vpnStatus.state == VpnController.State.CONNECTED
                        )
                    } else if (screen == Screen.SPEEDTEST) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        SpeedTestScreen(onBack = { screen = Screen.SETTINGS })
                    } else if (screen == Screen.NOTIFICATIONS) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        NotificationsScreen(onRead = {
                            // синкаем колокол с локальным store
                            notifUnread = NotificationsStore.unreadCount()
                        })
                    } else if (screen == Screen.SESSIONS) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        SessionsScreen(onOpenUrl = { openExternal(activity, it) })
                    } else if (screen == Screen.SERVERS) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        // Tapping a server connects straight away with that server's key. A
                        // permission request goes through the same consent launcher.
                        ServersScreen(
                            status = vpnStatus,
                            onConnect = { vless ->
                                // тап на сервере → его vless через VpnService
                                VpnController.connect(activity, vless) { intent -> vpnPermLauncher.launch(intent) }
                            },
                            onDisconnect = { VpnController.disconnect(activity) },
                            vkActive = vkActive, vkBusy = vkBusy,
                            onOpenVk = {
                                // нужен вход и ненулевая подписка
                                if (!CocosStore.userId.isBlank() && subDays != 0) {
                                    // Lite: VK сразу по зашитой ссылке; Full — экран VK.
                                    if (CocosFlavor.LITE)
                                        // VK needs a non-blank user id and a subDays value other
                                        // than 0. Lite connects at once with its built-in link and
                                        // never shows VkScreen.
                                        connectVk(CocosFlavor.LITE_VK_LINK)
                                    else screen = Screen.VK
                                }
                            },
                            onVkOff = { disconnectVk() }
                        )
                    } else if (screen == Screen.VK) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SERVERS; true }; onDispose { registerBack(null) } }
                        // After starting the connection the user returns to Servers, where
                        // vkActive and vkBusy reflect the tunnel's progress.
                        VkScreen(status = vkStatus, onConnect = { link -> connectVk(link); screen = Screen.SERVERS })
                    } else if (screen == Screen.LANGUAGE) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        // Only "ru" or "en" is persisted; any language other than RU is stored as
                        // "en".
                        LanguageScreen(current = lang, onSelect = { chosen ->
                            CocosStore.lang = if (chosen == Lang.RU) "ru" else "en"; lang = chosen
                        })
                    } else if (screen == Screen.ABOUT) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        // The version is read once per visit to About. A null value or a failed
                        // lookup gives an empty string.
                        val versionName = remember {
                            try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }
                        }
                        AboutScreen(
                            version = versionName,
                            onOpenUrl = { openExternal(activity, it) }
                        )
                    } else if (screen == Screen.LOGS) {
                        DisposableEffect(Unit) { registerBack { screen = Screen.SETTINGS; true }; onDispose { registerBack(null) } }
                        LogsScreen()
                    }
                }

                // LITE: разовое приветствие поверх экрана. Только flavor lite.
                if (CocosFlavor.LITE && showWelcome) {
                    // showWelcome starts true only in Lite and is not persisted here, so the
                    // overlay appears each time CocosApp enters composition, until onDone hides
                    // it.
                    LiteWelcomeOverlay(onDone = { showWelcome = false })
                }
            }
        }
    }
}

/**
 * Opens the URL in another app. FLAG_ACTIVITY_NEW_TASK is added, and any failure, such as no
 * handler or a bad URI, is silently ignored.
 */
private fun openExternal(activity: NativeMainActivity, url: String) {
    try {
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Throwable) {}
}

/**
 * Three-way decision on the main VPN status: CONNECTED stops it, CONNECTING is ignored to avoid a
 * second start, and any other state connects. When consent is needed, the intent goes to
 * onNeedPermission; the consent launcher's result then reaches
 * VpnController.resumeAfterPermission.
 */
private fun handlePower(
    activity: NativeMainActivity,
    status: VpnController.VpnStatus,
    onNeedPermission: (Intent) -> Unit
) {
    // CONNECTED → стоп туннеля
    if (status.state == VpnController.State.CONNECTED) {
        VpnController.disconnect(activity); return
    }
    // идёт подключение — повторный старт не нужен
    if (status.state == VpnController.State.CONNECTING) return
    // иначе — connect с текущим vless-ключом
    val vless = CocosStore.vlessUrl
    // Connects with whatever key is stored, without checking its format here.
    VpnController.connect(activity, vless, onNeedPermission)
}
