/*
 * Hosts the whole interface in one WebView loaded from bundled assets and pushes state back to the
 * page by evaluating JavaScript callbacks: onCocosStatus, onVkStatus, onCocosDeepLink and
 * onCocosQrScan. VPN state arrives as broadcasts on CoreServiceManager.ACTION_STATE and from a
 * self-rescheduling poller that runs only while resumed, and both paths end in broadcastStatus. A
 * vless connect goes from connectVless to either a permission prompt, a wait for an existing VPN
 * to disappear, or a direct start, and startVpnWithUrl then imports the key on a worker thread.
 * vpnStarting guards against overlapping attempts, and a stop clears it. The VkController path
 * runs beside this and reports through its own status flow. Deep links that arrive before
 * contentReady wait in pendingDeepLink until page load or resume delivers them.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.DiagLog
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.helper.QRCodeScannerHelper
import com.belvetec.ang.util.QRCodeDecoder
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Весь UI — один WebView с assets/cocos/index.html, связанный с нативной
 * частью через CocosBridge.
 */
class CocosActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CocosActivity"
        /**
         * Внутренний лог приложения: потокобезопасный список последних
         * [MAX_LOGS] событий. Каждая запись дублируется в logcat и в DiagLog.
         */
        private val logs: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * HH:mm:ss with Locale.US keeps the timestamp digits ASCII whatever the device locale.
         */
        private val ts = SimpleDateFormat("HH:mm:ss", Locale.US)
        /**
         * Cap on retained entries; once it is exceeded, log drops the oldest entries from the
         * front.
         */
        private const val MAX_LOGS = 200

        /**
         * Callable from any thread: the list and the formatter are used only under the logs
         * monitor, while the logcat and DiagLog writes happen outside the lock.
         */
        fun log(msg: String) {
            synchronized(logs) {
                // The shared formatter is not thread-safe, so it is used under the lock too.
                logs.add("${ts.format(Date())}  $msg")
                // Trimming from index 0 keeps insertion order, and with the cap at 200 the 201st
                // add removes exactly one entry.
                while (logs.size > MAX_LOGS) logs.removeAt(0)
            }
            Log.i(TAG, msg)
            try { DiagLog.log("NATIVE", msg) } catch (_: Throwable) { /* paper-trail never breaks UI */ }
        }
    }

    /**
     * Nullable because onRenderProcessGone and onDestroy clear it; every method that pushes to JS
     * returns early when it is null.
     */
    private var webView: WebView? = null
    /**
     * Main-thread handler that drives the poller, the splash timeout, the delayed deep-link
     * dispatch, recreation after renderer loss, and handoff callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only by serviceStateReceiver. broadcastStatus ORs it with a system VPN check, so on its
     * own it does not decide the running flag.
     */
    @Volatile private var vpnConnected: Boolean = false
    /**
     * Remarks of the selected server, cleared on stop; broadcastStatus shows a default name when
     * it is blank or NONE.
     */
    @Volatile private var currentServerName: String = ""
    /**
     * Holds a cocosvpn link until the page can take it. Whichever of onPageFinished's delayed
     * task, onResume or consumePendingDeepLink reads it first clears it.
     */
    @Volatile private var pendingDeepLink: String? = null
    /**
     * Only a positive value routes Back into the page's history.
     */
    @Volatile private var spaNavDepth: Int = 0
    /**
     * Gates the splash screen and deep-link delivery. It is set true 400 ms after page load or 4 s
     * after WebView setup, whichever comes first, and nothing here resets it.
     */
    @Volatile private var contentReady: Boolean = false

    /** Глубина SPA-навигации; от неё зависит поведение кнопки «Назад». */
    fun setSpaNavDepth(depth: Int) { spaNavDepth = depth }

    /**
     * Posted in onResume and removed in onPause. Each run reschedules itself, so one post starts
     * the loop, and removeCallbacks in onPause stops it without stacking loops across resumes.
     */
    private val poller = object : Runnable {
        override fun run() {
            broadcastStatus()
            // Polls faster while connected: every 3 s instead of 5 s.
            val delay = if (vpnConnected) 3000L else 5000L
            mainHandler.postDelayed(this, delay)
        }
    }

    /** Принимает broadcast-события о состоянии VPN-сервиса. */
    private val serviceStateReceiver = object : BroadcastReceiver() {
        // A missing intent or extra gives key -1, which matches no branch, so only the final
        // status push runs.
        override fun onReceive(ctx: Context, intent: Intent?) {
            val key = intent?.getIntExtra("key", -1) ?: -1
            when (key) {
                // Key 11 and MSG_STATE_START_SUCCESS both mark the VPN connected and reload the
                // name from the current selection; they differ only in the log line.
                11 -> {
                    vpnConnected = true
                    // An unset selection becomes an empty guid, and a missing config or remarks
                    // leaves the name empty.
                    currentServerName = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty())?.remarks ?: ""
                    log("✓ VPN сервис запущен")
                }
                CoreServiceManager.MSG_STATE_START_SUCCESS -> {
                    vpnConnected = true
                    currentServerName = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty())?.remarks ?: ""
                    log("✓ Подключено: $currentServerName")
                }
                CoreServiceManager.MSG_STATE_START_FAILURE -> { vpnConnected = false; log("✗ Не удалось подключиться") }
                12 -> { vpnConnected = false; log("VPN сервис не активен") }
                // Only a stop clears the server name; a failure or key 12 keeps the last one.
                CoreServiceManager.MSG_STATE_STOP_SUCCESS -> { vpnConnected = false; currentServerName = ""; log("Отключено") }
            }
            // Runs for every broadcast, including unrecognized keys, so the page always sees the
            // latest merged state.
            broadcastStatus()
        }
    }

    /**
     * Declared as a property initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val pending = pendingVlessUrl
        // Cleared before branching so a later prompt cannot reuse a stale key.
        pendingVlessUrl = null
        if (result.resultCode == RESULT_OK) {
            log("Разрешение VPN получено")
            // On approval, startVpnWithUrl's finally clears vpnStarting later. Without a pending
            // key the flag is cleared here instead.
            if (pending != null) startVpnWithUrl(pending) else vpnStarting = false
        } else {
            log("Разрешение VPN отклонено пользователем")
            vpnStarting = false
            broadcastError("Разрешение VPN отклонено")
        }
    }
    /**
     * Written by connectVless just before it may prompt, and read once by the requestVpnPermission
     * callback.
     */
    private var pendingVlessUrl: String? = null

    /**
     * Same pattern for the VkController path. A denial or a missing link only refreshes the VK
     * status in the page.
     */
    private val requestVkVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val link = pendingVkLink
        pendingVkLink = null
        if (result.resultCode == RESULT_OK && link != null) {
            log("Разрешение VPN получено (VK)")
            startVkTunnel(link)
        } else {
            log("Разрешение VPN отклонено (VK)")
            broadcastVkStatus()
        }
    }
    /**
     * Set only when connectVk needs a permission prompt.
     */
    private var pendingVkLink: String? = null
    /**
     * Guards connectVless against overlapping attempts. A denial, a failure, startVpnWithUrl's
     * finally, stopVpn and connectVk all clear it.
     */
    @Volatile private var vpnStarting: Boolean = false

    /**
     * Peer stored as ip:port, or null when no ip was given. It goes to VkController.connect as is,
     * together with the password.
     */
    @Volatile private var vkServerPeer: String? = null
    @Volatile private var vkServerPassword: String? = null

    /**
     * WebView's pending file-chooser callback. It must get exactly one onReceiveValue, so every
     * path that drops it answers it first.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private val qrScannerHelper = QRCodeScannerHelper(this)

    /**
     * installSplashScreen must come before super.onCreate. The WebView is then built and shown,
     * the state receiver is registered, and the launch intent's deep link is parsed last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash держится, пока страница не загрузилась (или не истёк таймаут ниже).
        val splash = installSplashScreen()
        // The splash library evaluates this condition before each draw, so the splash lifts as
        // soon as contentReady turns true.
        splash.setKeepOnScreenCondition { !contentReady }
        super.onCreate(savedInstanceState)
        // Android 13+: runtime-разрешение на уведомления.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // A fire-and-forget request: the result is not handled, and 4242 is only the
                // request code.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    4242
                )
            } catch (_: Throwable) { /* ignore */ }
        }
        // Hardware/OS back-button → JS history.back если SPA-стек не пуст,
        // иначе — уводим Activity в бэкграунд, не убивая её.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The depth changes only through setSpaNavDepth; this handler reads it but does
                // not decrement it.
                if (spaNavDepth > 0) webView?.evaluateJavascript("window.history.back()", null)
                else moveTaskToBack(true)
            }
        })

        // A failure in asset setup is only logged, so the UI still loads.
        try {
            // Инициализация ассетов ядра из assets/.
            SettingsManager.initAssets(
                this, assets
            )
        } catch (e: Exception) {
            Log.w(TAG, "initAssets failed", e)
        }

        log("Cocos VPN запущен")

        try {
            // Remote debugging is on only when the FLAG_DEBUGGABLE bit is set in applicationInfo.
            WebView.setWebContentsDebuggingEnabled(
                (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )
            val wv = WebView(this)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.allowFileAccess = true
            wv.settings.allowContentAccess = true
            wv.settings.allowFileAccessFromFileURLs = false
            wv.settings.allowUniversalAccessFromFileURLs = false
            wv.settings.mediaPlaybackRequiresUserGesture = false
            wv.settings.cacheMode = WebSettings.LOAD_DEFAULT

            // Performance: высокий приоритет рендер-потока и аппаратный слой.
            wv.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            wv.settings.blockNetworkImage = false
            // Без плавающих кнопок масштабирования.
            wv.settings.builtInZoomControls = false
            wv.settings.displayZoomControls = false
            // Не сохраняем данные форм.
            wv.settings.saveFormData = false

            // Background dark to avoid flash while HTML loads.
            wv.setBackgroundColor(0xFF0B0D12.toInt())

            // The bridge gets this activity, and its methods become reachable from page scripts as
            // window.CocosBridge. prewarmAppsList runs before the page loads.
            val bridge = CocosBridge(this)
            wv.addJavascriptInterface(bridge, "CocosBridge")
            bridge.prewarmAppsList()

            wv.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                    // Сообщения JS-консоли — в logcat.
                    val line = "${msg.messageLevel()} ${msg.sourceId()}:${msg.lineNumber()} ${msg.message()}"
                    Log.d("CocosJS", line)
                    // Returning true marks the message as handled, which suppresses WebView's own
                    // console logging.
                    return true
                }

                // <input type="file"> → системный выбор файла.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Any earlier unanswered request is cancelled with null, since each callback
                    // must be answered before the next one is used.
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = filePathCallback
                    val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }?.toTypedArray()
                        ?: arrayOf("image/*")
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        if (acceptTypes.size == 1) type = acceptTypes[0]
                        else { type = "*/*"; putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes) }
                        if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                    }
                    val chooser = Intent.createChooser(intent, "Выберите файл")
                    // Returning true tells WebView that pickFileLauncher will answer later. If the
                    // launch throws, the callback is answered with null now and false is returned.
                    return try {
                        pickFileLauncher.launch(chooser)
                        true
                    } catch (t: Throwable) {
                        Log.w(TAG, "file chooser launch failed", t)
                        fileChooserCallback = null
                        filePathCallback?.onReceiveValue(null)
                        false
                    }
                }
            }
            wv.webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Errors are only logged; no error page replaces the content.
                    Log.e("CocosJS", "Resource error: ${request?.url} → ${error?.errorCode} ${error?.description}")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Небольшая задержка после загрузки, затем снимаем splash
                    // и отдаём отложенный deep-link.
                    mainHandler.postDelayed({
                        // From here on, handleDeepLinkIntent dispatches directly instead of
                        // queuing.
                        contentReady = true
                        val pendingDL = pendingDeepLink
                        if (pendingDL != null) {
                            pendingDeepLink = null
                            dispatchDeepLinkToJs(pendingDL)
                        }
                    }, 400)
                }

                /**
                 * Возврат true не даёт гибели render-процесса WebView уронить
                 * процесс приложения; Activity затем пересоздаётся.
                 */
                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    // didCrash is read only on API 26+; older versions count as false.
                    val didCrash = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        detail?.didCrash() == true
                    } else false
                    Log.e(TAG, "WebView renderer gone (didCrash=$didCrash) — восстанавливаемся без падения приложения")
                    // didCrash=false → вероятно OOM, didCrash=true → авария рендерера.
                    runCatching {
                        DiagLog.log(
                            "CRASH",
                            "‼ ВЫЛЕТ: рендерер WebView убит (didCrash=$didCrash, " +
                            "${if (didCrash) "аварийное завершение рендерера" else "вероятно нехватка памяти/OOM"}) · ${DiagLog.deviceHeader()}"
                        )
                    }
                    // 1) Отцепляем мёртвый view от родителя, уничтожаем его и
                    //    обнуляем ссылку, чтобы больше не обращаться к нему.
                    runCatching {
                        (view?.parent as? ViewGroup)?.removeView(view)
                        view?.destroy()
                    }
                    // Only the activity's own WebView clears the field, so later push methods see
                    // null and return.
                    if (view === webView) webView = null
                    // 2) Пересоздаём Activity; если не вышло — закрываем её.
                    mainHandler.post {
                        // Posted instead of called inline so recreation happens after this
                        // callback has returned true.
                        try { recreate() } catch (t: Throwable) { finish() }
                    }
                    return true
                }
            }
            // Страховка: через 4 s снимаем splash, даже если страница
            // так и не сообщила о загрузке.
            mainHandler.postDelayed({ contentReady = true }, 4000)

            // Если versionCode изменился с прошлого запуска — разово чистим
            // кэш WebView, чтобы не подхватить ресурсы предыдущей версии.
            try {
                // On first launch the stored value is -1, which no real version equals, so the
                // cache is cleared once then too. For example, a stored 41 and an installed 42
                // clear the cache and store 42.
                val prefs = getSharedPreferences("cocos_prefs", MODE_PRIVATE)
                val curVc = try {
                    val pi = packageManager.getPackageInfo(packageName, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
                } catch (_: Exception) { 0L }
                val lastVc = prefs.getLong("last_version_code", -1L)
                if (curVc != lastVc) {
                    wv.clearCache(true)
                    prefs.edit().putLong("last_version_code", curVc).apply()
                    log("Версия изменилась ($lastVc → $curVc) — кэш WebView очищен")
                }
            } catch (_: Exception) { /* cache clear is best-effort */ }
            // WebView callbacks arrive later on the main thread, so webView is assigned before
            // onPageFinished can dispatch a deep link.
            wv.loadUrl("file:///android_asset/cocos/index.html")
            webView = wv
            setContentView(wv)
        } catch (t: Throwable) {
            Log.e(TAG, "init failed", t)
            // Any setup failure finishes the activity, but the receiver registration and deep-link
            // parsing below still run in this onCreate.
            finish()
        }

        // The receiver stays registered until onDestroy, including while the activity is paused,
        // so vpnConnected keeps tracking service events.
        val filter = IntentFilter(CoreServiceManager.ACTION_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ the receiver is registered as not exported, so other apps cannot
            // deliver to it.
            ContextCompat.registerReceiver(
                this,
                serviceStateReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } else {
            // Older versions get no export flag, hence the suppressed lint.
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(serviceStateReceiver, filter)
        }

        // Разбираем deep-link из стартового Intent.
        handleDeepLinkIntent(intent)
    }

    /**
     * deepLink для уже работающей Activity: Android доставляет новый
     * ACTION_VIEW через onNewIntent — этот метод его и ловит.
     */
    override fun onNewIntent(intent: Intent) {
        // setIntent keeps getIntent() pointing at the newest link.
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLinkIntent(intent)
    }

    /**
     * Only cocosvpn URIs pass; other schemes, or an intent without data, are ignored.
     */
    private fun handleDeepLinkIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "cocosvpn") return
        val url = data.toString()
        Log.d("CocosJS", "deepLink received: $url")
        // A link that arrives before the page is ready is queued and replaces any earlier queued
        // link, so only the latest survives.
        if (!contentReady) {
            pendingDeepLink = url
        } else {
            dispatchDeepLinkToJs(url)
        }
    }

    /** Забирает отложенный deep-link (однократно). */
    fun consumePendingDeepLink(): String? {
        // Read-and-clear; after this call, onResume and the page-load task find nothing to send.
        val v = pendingDeepLink
        pendingDeepLink = null
        return v
    }

    private fun dispatchDeepLinkToJs(url: String) {
        // The link is dropped silently when the WebView is gone.
        val wv = webView ?: return
        // Экранируем строку как JSON-литерал для вставки в JS.
        val quoted = JSONObject.quote(url)
        // post defers the evaluation to the WebView's UI thread.
        wv.post {
            wv.evaluateJavascript(
                "if (typeof window.onCocosDeepLink === 'function') { window.onCocosDeepLink($quoted); }",
                null
            )
        }
    }

    override fun onResume() {
        super.onResume()
        try { DiagLog.log("LIFE", "onResume · ${DiagLog.deviceHeader()}") } catch (_: Throwable) {}
        // Pushes status immediately and starts the polling loop.
        mainHandler.post(poller)
        // При возврате в foreground проверяем, не накопилась ли
        // отложенная deepLink-ссылка.
        if (contentReady) {
            val pendingDL = pendingDeepLink
            if (pendingDL != null) {
                pendingDeepLink = null
                dispatchDeepLinkToJs(pendingDL)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        try { DiagLog.log("LIFE", "onPause") } catch (_: Throwable) {}
        // removeCallbacks drops every pending run, which ends the self-rescheduling loop.
        mainHandler.removeCallbacks(poller)
    }

    /**
     * onTrimMemory: Android просит освободить память.
     * Записываем уровень в DiagLog.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Maps the known trim constants to names; any other value is logged as a number.
        val lvl = when (level) {
            TRIM_MEMORY_COMPLETE -> "COMPLETE"
            TRIM_MEMORY_MODERATE -> "MODERATE"
            TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
            TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            else -> "level=$level"
        }
        try { DiagLog.log("MEMORY", "onTrimMemory $lvl · ${DiagLog.deviceHeader()}") } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        try { DiagLog.log("LIFE", "onDestroy") } catch (_: Throwable) {}
        // Unregistering throws if the receiver was never registered, and that is ignored.
        try { unregisterReceiver(serviceStateReceiver) } catch (_: Exception) {}
        // Полный teardown WebView до super.onDestroy():
        // detach → removeJavascriptInterface → stopLoading → destroy.
        runCatching {
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView?.run {
                // Wrapped on its own so a failure here still lets stopLoading and destroy run.
                runCatching { removeJavascriptInterface("CocosBridge") }
                stopLoading()
                destroy()
            }
        }
        // Cleared before super.onDestroy so any late status push finds null.
        webView = null
        super.onDestroy()
    }

    /**
     * Entry point for a vless key. It checks the prefix, stores the key for the permission
     * callback, then prompts, waits for an existing VPN to go, or starts the import directly.
     */
    fun connectVless(vlessUrl: String) {
        try {
            // Повторный запрос, пока предыдущий ещё стартует, пропускаем.
            if (vpnStarting) {
                log("Подключение уже выполняется — пропускаю повторный запрос")
                return
            }
            log("Начинаю подключение...")
            log("Длина ключа: ${vlessUrl.length} символов")
            log("Ключ: vless://***@${vlessUrl.substringAfter('@', "").take(80)}…")
            // The prefix check comes before vpnStarting is set, so a rejected key leaves the flag
            // clear.
            if (!vlessUrl.startsWith("vless://")) {
                broadcastError("Неверный формат ключа (ожидается vless://...)")
                return
            }
            vpnStarting = true
            pendingVlessUrl = vlessUrl
            // Handoff: если какой-то VPN ещё поднят (включая наш прошлый),
            // ждём его снятия перед стартом своего.
            val handoffWait = hasActiveVpnTransport()
            val intent = VpnService.prepare(this)
            // A non-null prepare intent means consent is missing. The handoff check is then
            // skipped, and approval starts the import at once.
            if (intent != null) {
                log("Запрашиваю у системы разрешение VPN")
                requestVpnPermission.launch(intent)
            } else if (handoffWait) {
                log("Жду снятия предыдущего VPN перед стартом…")
                // The import starts once no VPN transport is seen or 4 s have passed, whichever is
                // first, plus the 0.5 s gap in awaitNoVpnThenRun.
                awaitNoVpnThenRun(4_000) { startVpnWithUrl(vlessUrl) }
            } else {
                log("Разрешение VPN уже есть, запускаю...")
                startVpnWithUrl(vlessUrl)
            }
        } catch (e: Exception) {
            vpnStarting = false
            log("✗ Ошибка: ${e.message}")
            Log.e(TAG, "connect failed", e)
            broadcastError(e.message ?: "connect failed")
        }
    }

    /**
     * Imports on a new thread and returns to the main thread through runOnUiThread for error
     * pushes and the service start.
     */
    private fun startVpnWithUrl(vlessUrl: String) {
        Thread {
            try {
                log("Импортирую конфиг...")
                // Snapshot of guids before the import; the difference against the list afterwards
                // finds the new server.
                val before = MmkvManager.decodeServerList(AngConfigManager.DEFAULT_SUBSCRIPTION).toSet()
                val result = AngConfigManager.importBatchConfig(
                    vlessUrl,
                    "",
                    append = true
                )
                log("Импортировано серверов: ${result.first}")

                // result.first is used as the count of imported servers; zero or less aborts with
                // an error to the page.
                if (result.first <= 0) {
                    log("✗ VLESS ключ не прошёл валидацию (importBatchConfig вернул 0)")
                    runOnUiThread { broadcastError("Ключ повреждён или не поддерживается") }
                    return@Thread
                }

                // Находим guid свежего импорта по разнице списков до и после
                // и сами выбираем его сервером.
                val after = MmkvManager.decodeServerList(AngConfigManager.DEFAULT_SUBSCRIPTION)
                // First guid missing from the snapshot. For example, a snapshot of {a,b} and a
                // list of [a,b,c] selects c.
                val freshGuid = after.firstOrNull { it !in before }
                if (freshGuid == null) {
                    // Новых записей нет (скорее всего дубль) — берём первый
                    // сервер из списка.
                    val fallback = after.firstOrNull()
                    if (fallback == null) {
                        log("✗ Список серверов пуст после импорта")
                        runOnUiThread { broadcastError("Не удалось импортировать ключ") }
                        return@Thread
                    }
                    log("Ключ уже был импортирован, использую: ${fallback.take(8)}…")
                    MmkvManager.setSelectServer(fallback)
                } else {
                    val cfg = MmkvManager.decodeServerConfig(freshGuid)
                    log(
                        "Сервер выбран: ${freshGuid.take(8)}… " +
                            "remarks='${cfg?.remarks.orEmpty()}'"
                    )
                    MmkvManager.setSelectServer(freshGuid)
                }

                // A stop during the import has cleared the flag: the VPN is not started then.
                if (!vpnStarting) return@Thread
                runOnUiThread {
                    log("Запускаю VPN сервис...")
                    // The service is started on the main thread; the connected state comes back
                    // later through serviceStateReceiver.
                    CoreServiceManager.startVService(this)
                    broadcastStatus()
                }
            } catch (e: Exception) {
                log("✗ Ошибка запуска: ${e.message}")
                Log.e(TAG, "start failed", e)
                runOnUiThread { broadcastError(e.message ?: "start failed") }
            } finally {
                // Всегда сбрасываем флаг, иначе любой сбой навсегда
                // заблокирует повторное подключение.
                vpnStarting = false
            }
        }.start()
    }

    /**
     * Clears vpnStarting first, so an import still running in startVpnWithUrl skips the service
     * start.
     */
    fun stopVpn() {
        try {
            vpnStarting = false
            log("Останавливаю VPN...")
            // The stopped state reaches the page through the stop broadcast. This immediate push
            // can still show running while a VPN transport exists.
            CoreServiceManager.stopVService(this)
            broadcastStatus()
        } catch (e: Exception) {
            log("✗ Ошибка остановки: ${e.message}")
            Log.e(TAG, "stop failed", e)
        }
    }

    /**
     * Есть ли сейчас ЛЮБОЙ активный транспорт с VPN-флагом — в т.ч. наш
     * собственный предыдущий туннель. Нужен для handoff перед стартом нового туннеля.
     */
    private fun hasActiveVpnTransport(): Boolean {
        // Any failure counts as no VPN, so an error never causes a handoff wait.
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any network with TRANSPORT_VPN counts, whether this app or another one owns it.
            cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
        } catch (_: Exception) { false }
    }

    /** Polls until no TRANSPORT_VPN remains (or [timeoutMs]), then runs [action] on the main thread. */
    private fun awaitNoVpnThenRun(timeoutMs: Long, action: () -> Unit) {
        // The thread is a daemon and sleeps off the main thread; action runs on the main thread
        // through mainHandler.
        Thread {
            val deadline = System.currentTimeMillis() + timeoutMs
            // Checks every 150 ms, so a 4000 ms timeout allows about 27 checks.
            while (System.currentTimeMillis() < deadline && hasActiveVpnTransport()) {
                try { Thread.sleep(150) } catch (_: InterruptedException) { /* keep polling */ }
            }
            // Финальный зазор, чтобы предыдущий туннель успел отпустить TUN.
            try { Thread.sleep(500) } catch (_: InterruptedException) { /* proceed */ }
            // The action runs even when the timeout expired with a VPN still present.
            mainHandler.post { action() }
        }.apply { isDaemon = true; name = "cocos-vpn-handoff" }.start()
    }

    /**
     * Буфер обмена читаем на главном потоке. При вызове с другого потока
     * проксируем чтение на главный и ждём результат до 1 s.
     */
    fun readClipboardText(): String {
        // On the main thread the read is direct, since waiting on the latch there would block the
        // very thread that must release it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return readClipboardDirect()
        }
        val latch = CountDownLatch(1)
        // Written on the main thread and returned after the wait; stays empty when the read never
        // ran.
        var result = ""
        runOnUiThread {
            result = readClipboardDirect()
            latch.countDown()
        }
        return try {
            // The boolean from await is ignored, so after a 1 s timeout the current value of
            // result is returned.
            latch.await(1, TimeUnit.SECONDS)
            result
        } catch (_: Exception) { "" }
    }

    private fun readClipboardDirect(): String {
        return try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip
            // Only the first clip item is read; coerceToText turns a URI or intent item into text
            // where it can.
            if (clip == null || clip.itemCount <= 0) return ""
            clip.getItemAt(0).coerceToText(this)?.toString().orEmpty()
        } catch (_: Exception) { "" }
    }

    /** Выполняет скрипт в WebView, ошибки игнорируются. */
    fun evalInJs(script: String) {
        // Does nothing without a WebView, and exceptions from evaluateJavascript are swallowed.
        val wv = webView ?: return
        runCatching { wv.evaluateJavascript(script, null) }
    }

    /**
     * Запускает QR-сканер через [QRCodeScannerHelper]. Результат отдаётся
     * в JS: `window.onCocosQrScan(value)`, где `value` — строка или пустая
     * (отмена или ошибка запуска).
     */
    fun startQrScan() {
        // Просим сканер сразу открыть камеру.
        runCatching {
            // The setting is written before the launch, and a failed write does not stop the scan.
            MmkvManager.encodeSettings("pref_start_scan_immediate", true)
        }
        runCatching {
            qrScannerHelper.launch { result ->
                val esc = JSONObject.quote(result ?: "")
                evalInJs("if(window.onCocosQrScan){window.onCocosQrScan($esc)}")
            }
        }.onFailure {
            Log.w(TAG, "startQrScan failed", it)
            evalInJs("if(window.onCocosQrScan){window.onCocosQrScan(\"\")}")
        }
    }

    /**
     * Рендерим строку ключа как QR-PNG; возвращаем `data:image/png;base64,...`,
     * которую JS может напрямую подставить в `<img src>`. Пустая строка при
     * ошибке рендера.
     */
    fun makeQrDataUrl(text: String): String {
        return try {
            val size = 480
            // A null bitmap gives an empty string, the same as an exception.
            val bmp: Bitmap = QRCodeDecoder.createQRCode(text, size) ?: return ""
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // Recycled right after compression, since only the encoded bytes are used.
            bmp.recycle()
            // NO_WRAP keeps line breaks out of the data URL.
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            "data:image/png;base64,$b64"
        } catch (t: Throwable) {
            Log.w(TAG, "makeQr failed", t)
            ""
        }
    }

    // --- Status broadcasting ---------------------------------------------

    fun broadcastStatus() {
        // Pushes {running, name} to window.onCocosStatus. The poller, the receiver and the VPN
        // actions call it.
        val wv = webView ?: return

        try {
            // Считаем VPN запущенным по нашим событиям или по наличию
            // VPN-транспорта в системе.
            val systemHasVpn = isSystemVpnActive()
            // A VPN from another app also shows as running here, since any VPN transport counts.
            val running = vpnConnected || systemHasVpn

            // Без имени сервера (или с «NONE») показываем «Cocos VPN».
            val rawName = currentServerName.trim()
            val shownName = if (rawName.isNotEmpty() &&
                !rawName.equals("NONE", ignoreCase = true)
            ) rawName else "Cocos VPN"
            val json = JSONObject().apply {
                put("running", running)
                put("name", shownName)
            }.toString()
            // Quoted a second time, so the page receives a JSON string to parse rather than an
            // object literal.
            val jsonQuoted = JSONObject.quote(json)
            wv.evaluateJavascript("if(window.onCocosStatus){window.onCocosStatus($jsonQuoted)}", null)
        } catch (e: Exception) {
            Log.w(TAG, "broadcast failed", e)
        }
    }

    /** Есть ли сейчас хоть какой-то system-wide VPN-транспорт (наш или чужой). */
    private fun isSystemVpnActive(): Boolean {
        // Same test as hasActiveVpnTransport.
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (_: Exception) { false }
    }

    /**
     * Uses the same onCocosStatus callback, always with running false and an error field in place
     * of name.
     */
    private fun broadcastError(msg: String) {
        val wv = webView ?: return
        try {
            val json = JSONObject().apply {
                put("running", false)
                put("error", msg)
            }.toString()
            val jsonQuoted = JSONObject.quote(json)
            wv.evaluateJavascript("if(window.onCocosStatus){window.onCocosStatus($jsonQuoted)}", null)
        } catch (_: Exception) {}
    }

    // ========================================================================
    // Сервер VK: подключение через VkController.
    // ========================================================================

    fun setVkServer(ip: String?, port: Int, password: String?) {
        // An ip with port 443 becomes ip:443; a blank ip drops the peer whatever the port.
        vkServerPeer = if (ip.isNullOrBlank()) null else "$ip:$port"
        // Blank passwords are stored as null.
        vkServerPassword = if (password.isNullOrBlank()) null else password
    }

    fun connectVk(vkLink: String) {
        try {
            // Starts collecting VkController.status on the first VK connect request.
            ensureVkObserving()

            log("Сервер VK: запрос подключения")

            // Останавливаем текущий VPN-сервис перед запуском VK-туннеля.
            runCatching { CoreServiceManager.stopVService(this) }

            // Clears the vless guard so a later connectVless is not rejected as already in
            // progress.
            vpnStarting = false

            // Unlike connectVless, the handoff wait runs whenever consent already exists. With no
            // VPN present it costs only the 0.5 s gap.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                log("Запрашиваю у системы разрешение VPN (VK)")
                pendingVkLink = vkLink
                requestVkVpnPermission.launch(prepareIntent)
            } else {
                // Ждём снятия предыдущего VPN перед стартом туннеля.
                awaitNoVpnThenRun(4_000) { startVkTunnel(vkLink) }
            }
        } catch (t: Throwable) {
            log("✗ Сервер VK: ошибка запуска — ${t.message}")
            broadcastVkStatus()
        }
    }

    private fun startVkTunnel(vkLink: String) {
        // Errors are logged, and the page gets the current VK status either way.
        try {
            VkController.connect(this, vkLink, vkServerPeer, vkServerPassword)
        } catch (t: Throwable) {
            log("✗ Сервер VK: старт не удался — ${t.message}")
        }
        broadcastVkStatus()
    }

    fun disconnectVk() {
        try {
            VkController.disconnect(this)
        } catch (t: Throwable) {
            log("✗ Сервер VK: ошибка остановки — ${t.message}")
        }
        broadcastVkStatus()
    }

    /** JSON статуса VK-туннеля: `{"running": …, "state": "on"|"connecting"|"off"}`. */
    fun vkStatusJson(): String {
        // Only CONNECTED counts as running. Any other state, or any exception, maps to off, except
        // CONNECTING, which gives running false and state connecting.
        return try {
            val state = VkController.status.value.state
            val running = state == VkController.State.CONNECTED
            val mapped = when (state) {
                VkController.State.CONNECTED -> "on"
                VkController.State.CONNECTING -> "connecting"
                else -> "off"
            }
            JSONObject().apply {
                put("running", running)
                put("state", mapped)
            }.toString()
        } catch (_: Throwable) { JSONObject().apply { put("running", false); put("state", "off") }.toString() }
    }

    /** Однократно подписываемся на VkController.status и пересылаем каждое изменение в JS. */
    @Volatile private var vkObserving = false

    private fun ensureVkObserving() {
        // The flag is set before the launch and never reset, so only the first call subscribes.
        // Collection is tied to lifecycleScope and ends when the activity is destroyed.
        if (vkObserving) return
        vkObserving = true
        try {
            lifecycleScope.launch {
                // Each emission triggers a push, and vkStatusJson reads the current value again.
                VkController.status.collect {
                    broadcastVkStatus()
                }
            }
        } catch (_: Throwable) { /* ignore */ }
    }

    fun broadcastVkStatus() {
        val wv = webView ?: return
        try {
            val json = vkStatusJson()
            wv.evaluateJavascript("if(window.onVkStatus){window.onVkStatus(${JSONObject.quote(json)})}", null)
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Copied under the logs lock, which iteration over a synchronized list requires; oldest entry
     * first.
     */
    fun getLogsJson(): String = synchronized(logs) { JSONArray().apply { logs.forEach { put(it) } }.toString() }

    fun openExternalUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets the target activity open in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "openExternal failed", e)
        }
    }

    /**
     * Открывает настройки выбора мобильного оператора (для SIM с известным
     * subscription id — сразу для неё). Fallback — WIRELESS_SETTINGS.
     */
    fun openMobileNetworkSettings() {
        try {
            val intent = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val sub = defaultSubId()
            // The subscription extra targets one SIM when defaultSubId finds it; negative ids are
            // left out.
            if (sub >= 0) intent.putExtra("android.provider.extra.SUB_ID", sub)
            startActivity(intent)
        } catch (e: Exception) {
            // Fallback used when the operator screen cannot be launched.
            try {
                startActivity(
                    Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e2: Exception) {
                Log.w(TAG, "openMobileNetworkSettings failed", e2)
            }
        }
    }

    /** Subscription id из скрытого TelephonyManager.getSubId() (через reflection), или -1. */
    private fun defaultSubId(): Int {
        return try {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // getSubId is looked up by name through reflection; any failure or non-Int result
            // gives -1.
            val m = TelephonyManager::class.java.getMethod("getSubId")
            val id = m.invoke(tm) as? Int
            id ?: -1
        } catch (_: Exception) { -1 }
    }

    // === File picker для <input type="file"> =================================

    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = fileChooserCallback ?: return@registerForActivityResult
        // Cleared before delivery so a new chooser request is not answered with this result.
        fileChooserCallback = null
        // Cancel gives null, which WebView reads as no selection.
        val resultUris: Array<Uri>? = if (result.resultCode == RESULT_OK) {
            val data = result.data
            when {
                // Multiple picks arrive in clipData, which is checked first; a single pick may
                // arrive only in data.
                data?.clipData != null -> {
                    val clip = data.clipData!!
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
        } else null
        cb.onReceiveValue(resultUris)
    }
}
