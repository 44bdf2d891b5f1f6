package com.tallerex.client

import android.content.Context
import android.util.Base64
import com.belvetec.ang.handler.DiagLog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import wireguard.WireGuardHelper

/**
 * The VK tunnel: the client process (libclient, from the app's native libraries) that joins the VK
 * call and relays to the peer, the WireGuard tunnel on its local port, and the watchdog over both.
 */
object TunnelManager {
    data class LogLine(val tag: String, val message: String, val progress: Int, val isError: Boolean)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val startStopMutex = Mutex()
    val running = MutableStateFlow(false)
    val activeWorkers = MutableStateFlow(0)
    val log = MutableStateFlow<LogLine?>(null)
    val criticalError = MutableStateFlow<String?>(null)

    @Volatile var process: Process? = null
    @Volatile var wgHelper: WireGuardHelper? = null
    @Volatile var wgTunnelUp = false
    @Volatile var nativeHandlerRearmed = false
    @Volatile var forceRegenerateUA = false
    @Volatile var lastActiveAtMs = 0L
    @Volatile var wrapAuthTimeoutCount = 0
    @Volatile var processStartedAtMs = 0L
    @Volatile var currentParams: TunnelParams? = null
    @Volatile var lastContext: Context? = null
    private var watchdog: Job? = null

    /** Starts (or, switching or reconnecting, restarts) the client and the tunnel with [params]. */
    fun start(context: Context, params: TunnelParams, isSwitching: Boolean = false, isReconnect: Boolean = false) {
        val ctx = context.applicationContext
        scope.launch {
            startStopMutex.withLock {
                if (running.value && process?.isAlive == true && !isSwitching && !isReconnect) return@withLock
                watchdog?.cancel()
                killProcess()
                var p = params
                if (forceRegenerateUA || p.userAgent.isBlank()) {
                    p = p.copy(userAgent = "Mozilla/5.0 (Linux; Android) Chrome/${120 + (0..15).random()}.0")
                    SettingsStore(ctx).edit { it.saveUserAgent(p.userAgent) }
                    forceRegenerateUA = false
                }
                lastContext = ctx
                currentParams = p
                criticalError.value = null
                lastActiveAtMs = 0L
                wrapAuthTimeoutCount = 0
                running.value = true
                updateLog("start", if (isReconnect || isSwitching) "Перезапуск клиента…" else "Запуск клиента…", 10)
                try {
                    launchProcess(ctx, p)
                } catch (e: Exception) {
                    running.value = false
                    updateLog("vpn_start_error", "Клиент не запустился: ${readableMessage(e)}", 99, isError = true)
                    return@withLock
                }
                if (wgHelper == null) wgHelper = WireGuardHelper(ctx)
                startWireGuardTunnel(wireGuardConfig(p))
                if (wgTunnelUp) updateLog("wireguard", "WireGuard поднят, ждём воркеры…", 60)
                watchdog = scope.launch { startWatchdog(ctx, p) }
            }
        }
    }

    /** Stops the tunnel and the client. */
    fun stop() {
        scope.launch { stopWireGuardTunnel() }
    }

    private fun launchProcess(ctx: Context, p: TunnelParams) {
        val bin = File(ctx.applicationInfo.nativeLibraryDir, "libclient.so")
        val hashes = listOf(p.vkHashes, p.secondaryVkHash).filter { it.isNotBlank() }.joinToString(",")
        val cmd = mutableListOf(bin.path, "--peer", p.peer, "--hashes", hashes, "--workers", p.workersPerHash.toString(),
            "--protocol", p.protocol, "--listen", "127.0.0.1:${p.listenPort}", "--sni", p.sni, "--ua", p.userAgent)
        if (p.noDns) cmd += "--no-dns"
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        pb.environment()["CLIENT_PASSWORD"] = p.password
        val proc = pb.start()
        process = proc
        processStartedAtMs = System.currentTimeMillis()
        activeWorkers.value = 0
        Thread({
            runCatching { proc.inputStream.bufferedReader().forEachLine { if (process === proc) onClientLine(ctx, p, it) } }
        }, "vk-client-out").apply { isDaemon = true }.start()
    }

    /** What the client process reports, a line at a time. */
    private fun onClientLine(ctx: Context, p: TunnelParams, line: String) {
        when {
            line.startsWith("workers ") -> line.substringAfter(' ').trim().toIntOrNull()?.let {
                activeWorkers.value = it
                if (it > 0) lastActiveAtMs = System.currentTimeMillis()
            }
            line == "wrap_auth_timeout" -> wrapAuthTimeoutCount++
            line == "hash_error" -> scope.launch { handleHashError(ctx, p) }
            line == "transport_error" -> scope.launch { restartTransport(ctx, p) }
            line == "peer_changed" -> scope.launch { reloadWireGuard() }
            else -> diag("client: $line")
        }
    }

    /** The WireGuard config for the client's local port; the keys come from the connection password. */
    private fun wireGuardConfig(p: TunnelParams): String {
        fun key(s: String) = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()), Base64.NO_WRAP)
        return buildString {
            append("[Interface]\nPrivateKey = ").append(key(p.password + "/client")).append("\nAddress = 10.66.66.2/32\n")
            if (!p.noDns) append("DNS = 1.1.1.1\n")
            append("[Peer]\nPublicKey = ").append(key(p.password + "/server"))
            append("\nEndpoint = 127.0.0.1:").append(p.listenPort).append("\nAllowedIPs = 0.0.0.0/0\n")
        }
    }

    fun killProcess() {
        val proc = process ?: return
        process = null
        proc.destroy()
        if (!proc.waitFor(2, TimeUnit.SECONDS)) proc.destroyForcibly()
        activeWorkers.value = 0
    }

    /**
     * Returns null when wgHelper is null, otherwise the stopTunnel result.
     */
    suspend fun safeDownWireGuard(): Int? = wgHelper?.stopTunnel().also { wgTunnelUp = false }

    suspend fun handleHashError(context: Context, p: TunnelParams) {
        // WireGuard is stopped first; the stop result is ignored here.
        safeDownWireGuard()
        // Reconnect by running the normal start path with the reconnect flag
        start(context, p, isReconnect = true)
    }

    suspend fun restartTransport(context: Context, p: TunnelParams) {
        safeDownWireGuard()
        // Waits 1.5 seconds after stopping WireGuard before starting again.
        delay(1500)
        start(context, p, isReconnect = true)
    }

    suspend fun reloadWireGuard() {
        // Does nothing when wgHelper is null, because of the safe call.
        wgHelper?.reloadTunnel()
    }

    fun resume() {
        // Throws NullPointerException if lastContext or currentParams is still null.
        val ctx = lastContext!!
        val params = currentParams!!
        start(ctx, params, isReconnect = true)
    }

    /** Stops the tunnel for good on an error that a restart can't mend, with [message] for the user. */
    fun handleCriticalError(message: String) {
        criticalError.value = message
        updateLog("critical", message, 100, isError = true)
        scope.launch { stopWireGuardTunnel() }
    }

    fun diag(message: String) = DiagLog.log("VK", message)

    fun updateLog(tag: String, message: String, progress: Int, isError: Boolean = false) {
        log.value = LogLine(tag, message, progress, isError)
        diag("$tag: $message")
    }

    fun readableMessage(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}
