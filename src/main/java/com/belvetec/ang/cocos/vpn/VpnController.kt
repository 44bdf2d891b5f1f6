package com.belvetec.ang.cocos.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.DiagLog
import com.belvetec.ang.handler.MmkvManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Мост Cocos ⇄ libv2ray. Держит статус и зовёт те же API, что и штатный UI
 * v2rayNG (CoreServiceManager).
 */
object VpnController {

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }

    data class VpnStatus(
        val state: State = State.DISCONNECTED,
        val serverName: String = "",
        val error: String? = null,
    )

    private const val TAG = "CocosVpn"

    /** Пишем в logcat и в файл диагностики. */
    private fun diag(msg: String) {
        Log.i(TAG, msg)
        // Failures of the diagnostics file must not affect VPN control flow.
        try {
            DiagLog.log("VPN", msg)
        } catch (_: Throwable) {
        }
    }
    private val _status = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = _status.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Подтягиваем статус из системы: считаем VPN поднятым, если ядро запущено
     * или в системе есть сеть с VPN-транспортом.
     */
    fun syncFromSystem(context: Context) {
        try {
            val mgrRunning = CoreServiceManager.isRunning()
            val actualRunning = mgrRunning || isSystemVpnActive(context)
            // Changes status only on disagreement. A running core turns any other state into
            // CONNECTED, but a stopped one resets only CONNECTED, so CONNECTING, DISCONNECTING and
            // ERROR stay as they are.
            if (actualRunning && _status.value.state != State.CONNECTED) {
                _status.value = VpnStatus(State.CONNECTED, safeServerName(), null)
            } else if (!actualRunning && _status.value.state == State.CONNECTED) {
                _status.value = VpnStatus(State.DISCONNECTED, "", null)
            }
        } catch (_: Throwable) {
        }
    }

    @Volatile private var starting: Boolean = false

    /** Raised by each connect and disconnect; a pending start of an older number is dropped. */
    @Volatile private var startSeq: Int = 0

    /** vless, для которого ждём consent. resume его стартует, deny — сбросит. */
    @Volatile private var pendingVless: String? = null

    /**
     * Поднять VPN с указанным vless-ключом.
     * @param onNeedPermission  коллбек для запроса системного VPN permission
     *                          (передаём intent от VpnService.prepare).
     *                          Если permission уже выдана — колбек не дёргается.
     */
    fun connect(context: Context, vless: String, onNeedPermission: (Intent) -> Unit) {
        try {
            if (starting) {
                Log.i(TAG, "connect ignored: already starting")
                return
            }
            if (!vless.startsWith("vless://")) {
                // The whole status is replaced and starting is left untouched, so a later connect
                // is still accepted.
                _status.value = VpnStatus(State.ERROR, error = "bad_key")
                return
            }
            starting = true
            startSeq++
            // Uses copy so the previous serverName stays visible while connecting.
            _status.value = _status.value.copy(state = State.CONNECTING, error = null)
            pendingVless = vless

            // Если consent нужен — просим его, старт продолжит resumeAfterPermission.
            // Если в системе уже поднят VPN — сначала ждём, пока он исчезнет.
            // Sampled before prepare, and used only when no consent dialog is needed.
            val vpnWasActive = isSystemVpnActive(context)
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent != null) {
                onNeedPermission(prepareIntent)
            } else if (vpnWasActive) {
                awaitNoVpnThenStart(context, vless)
            } else {
                startWithVless(context, vless)
            }
        } catch (t: Throwable) {
            starting = false
            Log.e(TAG, "connect failed", t)
            _status.value = VpnStatus(State.ERROR, error = t.message)
        }
    }

    /** Юзер принял/отклонил consent-диалог, вызываем из activity. */
    fun resumeAfterPermission(context: Context, granted: Boolean) {
        val vless = pendingVless
        // Taken and cleared first, so a repeated resume call cannot start the same key twice.
        pendingVless = null
        if (granted && vless != null) {
            // Если в системе ещё есть любой VPN-транспорт — ждём, пока его уберут,
            // потом стартуем новый v2ray.
            if (isSystemVpnActive(context)) {
                awaitNoVpnThenStart(context, vless)
            } else {
                startWithVless(context, vless)
            }
        } else {
            starting = false
            // Granted with no pending key only clears starting and keeps the current status.
            if (!granted) _status.value = VpnStatus(State.ERROR, error = "vpn_denied")
        }
    }

    private fun startWithVless(context: Context, vless: String) {
        // The application context is used because the thread outlives the caller's context.
        val appCtx = context.applicationContext
        val seq = startSeq
        Thread {
            try {
                // Импорт ключа в группу по умолчанию; новый сервер ищем
                // сравнением списка до и после импорта.
                val before = MmkvManager.decodeServerList(AngConfigManager.DEFAULT_SUBSCRIPTION).toSet()
                val (count, _) = AngConfigManager.importBatchConfig(
                    server = vless,
                    subid = "",
                    append = true,
                )
                if (count <= 0) {
                    _status.value = VpnStatus(State.ERROR, error = "import_failed")
                    starting = false
                    return@Thread
                }
                val after = MmkvManager.decodeServerList(AngConfigManager.DEFAULT_SUBSCRIPTION)
                // Picks the first server absent before the import. If none is new, it falls back
                // to the list head. Example: before {a, b}, after [a, b, c] selects c.
                val newGuid = after.firstOrNull { it !in before } ?: after.firstOrNull()
                if (newGuid == null) {
                    _status.value = VpnStatus(State.ERROR, error = "no_server")
                    starting = false
                    return@Thread
                }
                MmkvManager.setSelectServer(newGuid)

                // Диагностика: что реально сохранилось.
                val cfg = MmkvManager.decodeServerConfig(newGuid)
                // Only the first 8 characters of the guid are logged.
                diag("select guid=${newGuid.take(8)} remarks='${cfg?.remarks}' server='${cfg?.server}' type=${cfg?.configType}")

                // Старт сервиса выполняем на главном потоке.
                mainHandler.post {
                    // A disconnect since this start began has cancelled it.
                    if (seq != startSeq) return@post
                    try {
                        CoreServiceManager.startVService(appCtx)
                        // НЕ ставим CONNECTED! VPN может ещё не подняться — ловим через
                        // broadcast статуса (см. onServiceMessage ниже).
                        diag("startVService вызван (ждём broadcast статуса)")
                    } catch (tx: Throwable) {
                        diag("EXCEPTION startVService: ${tx.javaClass.simpleName}: ${tx.message}")
                        _status.value = VpnStatus(State.ERROR, error = "ex:${tx.javaClass.simpleName}:${tx.message}")
                    } finally {
                        // This is where starting is cleared on the normal path, so further connect
                        // calls are ignored until startVService has returned or thrown on the main
                        // thread.
                        starting = false
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "startWithVless failed", t)
                diag("EXCEPTION startWithVless: ${t.javaClass.simpleName}: ${t.message}")
                _status.value = VpnStatus(State.ERROR, error = "ex:${t.javaClass.simpleName}:${t.message}")
                starting = false
            }
        }.apply {
            // Daemon threads do not keep the process alive.
            isDaemon = true
            name = "cocos-vpn-start"
        }.start()
    }

    fun disconnect(context: Context) {
        try {
            // Cleared so that connect is accepted again right after a disconnect; a start still
            // pending is cancelled.
            starting = false
            startSeq++
            _status.value = _status.value.copy(state = State.DISCONNECTING, error = null)
            CoreServiceManager.stopVService(context.applicationContext)
            // Safety net: если broadcast не придёт — принудительно DISCONNECTED через 5с.
            val appCtx = context.applicationContext
            Thread {
                try { Thread.sleep(5000) } catch (_: InterruptedException) {}
                // Only a status still DISCONNECTING after 5 s is reset, so a broadcast or a new
                // connect in that window wins. If a VPN transport is still present, the status
                // stays DISCONNECTING.
                if (_status.value.state == State.DISCONNECTING) {
                    // Перепроверяем: если VPN всё ещё жив в системе — не сбрасываем
                    if (!isSystemVpnActive(appCtx)) {
                        _status.value = VpnStatus(State.DISCONNECTED, "", null)
                    }
                }
            }.apply { isDaemon = true }.start()
        } catch (t: Throwable) {
            Log.e(TAG, "disconnect failed", t)
            // A failure here is reported as DISCONNECTED, not ERROR.
            _status.value = VpnStatus(State.DISCONNECTED, "", null)
        }
    }

    /** Статус-сообщения сервиса. */
    fun onServiceMessage(msg: Int) {
        diag("broadcast MSG_STATE=$msg")
        // Коды состояния из broadcast сервиса.
        when (msg) {
            // Any code not listed is only logged and leaves the status unchanged.
            11, CoreServiceManager.MSG_STATE_START_SUCCESS -> _status.value = VpnStatus(State.CONNECTED, serverName = safeServerName(), error = null)
            12, CoreServiceManager.MSG_STATE_STOP_SUCCESS -> _status.value = VpnStatus(State.DISCONNECTED, error = null)
            CoreServiceManager.MSG_STATE_START_FAILURE -> _status.value = VpnStatus(State.ERROR, error = "start_failed")
        }
    }

    private fun safeServerName(): String {
        // Имя выбранного сервера (remarks) для отображения.
        return try {
            val guid = MmkvManager.getSelectServer().orEmpty()
            val name = MmkvManager.decodeServerConfig(guid)?.remarks.orEmpty().trim()
            // Blank or "NONE" remarks fall back to the fixed display name.
            if (name.isNotEmpty() && !name.equals("NONE", ignoreCase = true)) name else "Cocos VPN"
        } catch (_: Throwable) {
            "Cocos VPN"
        }
    }

    /**
     * Через ConnectivityManager проверяем — есть ли в системе сеть
     * с транспортом VPN. Это работает для всех VpnService в системе (не
     * только наших).
     */
    private fun isSystemVpnActive(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            cm.allNetworks.any { net ->
                val caps = cm.getNetworkCapabilities(net)
                caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Ждём пока транспорт VPN исчезнет из системы (но не дольше 4с),
     * затем ещё 500мс, и только потом зовём startWithVless.
     * Опрос ConnectivityManager идёт через Thread.sleep.
     */
    private fun awaitNoVpnThenStart(ctx: Context, vless: String) {
        val appCtx = ctx.applicationContext
        val seq = startSeq
        Thread {
            // The worst case is 4000 ms of polling every 150 ms plus the 500 ms pause, about 4.5
            // s. After the deadline the start goes ahead even if a VPN transport is still present.
            val deadlineMs = System.currentTimeMillis() + 4000
            while (System.currentTimeMillis() < deadlineMs) {
                if (!isSystemVpnActive(appCtx)) break
                try { Thread.sleep(150) } catch (_: InterruptedException) {}
            }
            // фора перед стартом
            try { Thread.sleep(500) } catch (_: InterruptedException) {}
            if (seq == startSeq) startWithVless(appCtx, vless)
        }.apply {
            isDaemon = true
            name = "cocos-vpn-handoff"
        }.start()
    }
}
