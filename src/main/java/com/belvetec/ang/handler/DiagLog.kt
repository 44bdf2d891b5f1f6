/*
 * Keeps a persistent diagnostic log in app storage that survives restarts, and on first
 * initialisation fills it with crash evidence from several sources. init sets the shared context
 * and file, installs a JVM uncaught-exception handler and the xCrash native handler, and writes a
 * session header. It then imports xCrash tombstones, Android's recorded process-exit reasons and
 * the logcat crash buffer, and starts a daemon thread that streams new crash-buffer lines. Every
 * writer goes through append, which stamps the line, mirrors it to logcat and writes the file
 * under a shared lock, trimming the file to its tail from time to time. The dedupe state for exit
 * reasons and logcat crashes lives in small side files next to the log.
 */
package com.belvetec.ang.handler

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import xcrash.XCrash

/**
 * Постоянный файл диагностики. Переживает перезапуск → сюда пишется полный
 * таймлайн сессий, нативные и JVM-краши и причины прошлых завершений процесса.
 */
object DiagLog {
    private const val TAG = "CocosDiag"
    /**
     * Size above which trimIfNeeded cuts the file down to its last KEEP_BYTES bytes.
     */
    private const val MAX_BYTES = 600_000L
    private const val KEEP_BYTES = 300_000
    /**
     * Shared formatter for line stamps; the watcher also passes its output to logcat -T as the
     * start time.
     */
    private val ts = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Null until init assigns it; while it is null, append only mirrors to logcat, and readAll,
     * clear and trimming do nothing.
     */
    private var file: File? = null
    /**
     * Set on the first init call, and its being non-null is what makes later init calls return at
     * once; the dump and header helpers return early without it.
     */
    private var appCtx: Context? = null
    /**
     * Count of file appends since start or the last clear; it drives the periodic size check in
     * append.
     */
    private var appends = 0
    /**
     * Guards file writes, reads and trims, and the uses of ts in append and the watcher start.
     */
    private val lock = Any()

    /**
     * Repeated calls return at once. Order matters: file is assigned before the crash handler so a
     * crash during startup is already recorded, and the session header goes in before the dumps so
     * imported crashes appear under it. Each source is wrapped separately so a failure in one does
     * not stop the others.
     */
    fun init(context: Context) {
        if (appCtx != null) return
        appCtx = context.applicationContext
        try {
            file = File(appCtx!!.filesDir, "cocos_diag.log")
            // Trims an oversize file left by earlier sessions before new entries are added.
            trimIfNeeded(force = true)
        } catch (_: Throwable) {}
        installCrashHandler()
        // xCrash (Tencent): ловит НАТИВНЫЕ крэши и кладёт tombstone в свой
        // log-dir в файлах приложения — переживает смерть процесса.
        try { initXCrash() } catch (_: Throwable) {}
        append("──────── SESSION START · ${deviceHeader()}")
        try { dumpXCrashTombstones() } catch (_: Throwable) {}
        // Причины прошлых выходов процесса (на api30+): нативный краш, ANR,
        // JVM-краш, сигнал — с tombstone/trace. Логируем только новые записи
        // (ранее не виденные) прямо в diag-файл.
        try { dumpLastExitReasons() } catch (_: Throwable) {}
        // Системный crash-буфер logcat (ловит и то, что прошло мимо xCrash).
        try { dumpNativeCrashFromLogcat() } catch (_: Throwable) {}
        // LIVE: фоновое чтение crash-буфера logcat → краш-блоки пишутся
        // в файл сразу при появлении.
        try { startLogcatCrashWatcher() } catch (_: Throwable) {}
    }

    /**
     * Set by the first startLogcatCrashWatcher call so that at most one watcher thread is started
     * per process.
     */
    @Volatile private var watcherStarted = false

    /**
     * Каталог tombstone-файлов xCrash на диске (тот же, что передаём в setLogDir).
     */
    private fun tombstoneDir(): File? =
        appCtx?.let { File(it.filesDir, "tombstones") }

    // Заново ставит нативный обработчик крашей xCrash поверх того,
    // что мог установить wireguard-go.
    fun rearmNativeHandler() {
        // Clearing xcrashInited forces initXCrash to call XCrash.init again; before init has run
        // there is no context, so nothing happens.
        try {
            if (appCtx == null) return
            xcrashInited = false
            initXCrash()
            log("VK", "нативный обработчик краша перецеплен поверх wireguard-go")
        } catch (_: Throwable) {}
    }

    /**
     * Makes initXCrash a one-time step unless rearmNativeHandler clears it.
     */
    @Volatile private var xcrashInited: Boolean = false

    private fun initXCrash() {
        if (xcrashInited) return
        val ctx = appCtx ?: return
        // Version as name(code), using longVersionCode on API 28+ and the int code below that; it
        // falls back to "?" when the package lookup fails.
        val versionName  = runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "${pi.versionName}($vc)"
        }.getOrDefault("?")
        val params = XCrash.InitParameters()
            .setAppVersion(versionName)
            .setLogDir(File(ctx.filesDir, "tombstones").absolutePath)
            .enableNativeCrashHandler()
            .disableJavaCrashHandler()       // java-крэши уже ловит наш setDefaultUncaughtExceptionHandler
            .disableAnrCrashHandler()
            .setNativeDumpAllThreads(false)  // без остальных потоков
            .setNativeLogCountMax(6)         // не плодить файлы
        XCrash.init(ctx, params)
        // Set only after XCrash.init returns, so an init that throws is tried again on the next
        // call.
        xcrashInited = true
    }

    /** Переносит все tombstone xCrash в diag-файл и удаляет их. */
    private fun dumpXCrashTombstones() {
        val dir = tombstoneDir() ?: return
        // Only files whose name contains "tombstone" are taken. They are copied oldest first so
        // the log keeps crash order, and each one is deleted afterwards even if reading it failed,
        // so a crash is reported at most once. Text over 30,000 chars is cut.
        val files = runCatching {
            dir.listFiles { f -> f.isFile && f.name.contains("tombstone") }
        }.getOrNull()
        if (files.isNullOrEmpty()) return
        files.sortedBy { it.lastModified() }.forEach { f ->
            try {
                val txt = f.readText()
                append("  ⚡⚡ НАТИВНЫЙ КРАШ (xCrash tombstone) ──")
                append(if (txt.length > 30_000) txt.substring(0, 30_000) + "\n…(обрезано)…" else txt)
                append("  ── КОНЕЦ tombstone ──")
            } catch (_: Throwable) {}
            try { f.delete() } catch (_: Throwable) {}
        }
    }

    /**
     * LIVE-транслятор нативных крэшей: фоновый поток читает crash-буфер через
     * `logcat -b crash` и, как только в буфере появляются краш-строки, сразу
     * пишет блок в diag-файл, пока процесс ещё жив. Держим только маленький
     * аккумулятор блока. Разрывы стрима игнорим.
     */
    private fun startLogcatCrashWatcher() {
        if (watcherStarted) return
        watcherStarted = true
        val ctx = appCtx ?: return
        val pkg = ctx.packageName ?: return
        // The stream starts at this moment: what the buffer already held was reported, with its
        // hash dedupe, by dumpNativeCrashFromLogcat at this start.
        val since = synchronized(lock) { ts.format(Date()) }
        Thread({
            try {
                // With a time argument, -T streams entries from that moment onward and keeps
                // logcat running, so the loop below blocks on readLine until the stream ends.
                val proc = ProcessBuilder("logcat", "-b", "crash", "-v", "threadtime", "-T", since)
                    .redirectErrorStream(true).start()
                proc.inputStream.bufferedReader().use { rd ->
                    val block = StringBuilder()
                    var inBlock = false
                    while (true) {
                        val line = rd.readLine() ?: break
                        // The test is broad: any line naming the package or any .so counts.
                        // flushCrashBlock applies the stricter filter.
                        val isCrash = line.contains("Fatal signal") ||
                            line.contains("F DEBUG") || line.contains("A DEBUG") ||
                            line.contains("signal ") || line.contains("backtrace") ||
                            Regex("#\\d\\d\\s+pc").containsMatchIn(line) ||
                            line.contains("Abort message") || line.contains(pkg) ||
                            line.contains(".so")
                        // Consecutive matching lines form one block, and the first non-matching
                        // line closes and flushes it. A block over 40,000 chars is flushed early,
                        // so a long backtrace may arrive in several pieces.
                        if (isCrash) {
                            inBlock = true
                            block.append(line).append('\n')
                            if (block.length > 40_000) {
                                flushCrashBlock(block); block.setLength(0); inBlock = false
                            }
                        } else if (inBlock) {
                            if (block.isNotEmpty()) { flushCrashBlock(block); block.setLength(0) }
                            inBlock = false
                        }
                    }
                    // Flushes whatever was left when the logcat stream ended.
                    if (block.isNotEmpty()) flushCrashBlock(block)
                }
            } catch (_: Throwable) {}
        }, "cocos-crash-watch").apply { isDaemon = true }.start()
    }

    private fun flushCrashBlock(block: StringBuilder) {
        val txt = block.toString()
        // Drops blocks without a signal, backtrace or stack-frame line. For example, a block made
        // only of lines naming the package or a .so is not written.
        if (!txt.contains("signal") && !txt.contains("backtrace") &&
            !txt.contains("Fatal signal") && !Regex("#\\d\\d\\s+pc").containsMatchIn(txt)) return
        append("  ⚡ НАТИВНЫЙ КРАШ (live logcat) ──")
        append(if (txt.length > 30_000) txt.substring(0, 30_000) + "\n…(обрезано)…" else txt)
        append("  ── КОНЕЦ live-краша ──")
    }

    /**
     * Системный crash-буфер logcat (`-b crash -d`). Ловит нативный краш, даже
     * если он записан до или мимо xCrash. Дедупим через хэш, чтоб не дублировать
     * каждый запуск.
     */
    private fun dumpNativeCrashFromLogcat() {
        val ctx = appCtx ?: return
        val pkg = ctx.packageName
        val out = StringBuilder()
        val proc = runCatching {
            // -d dumps the current buffer and exits, unlike the watcher's streaming -T call.
            ProcessBuilder("logcat", "-b", "crash", "-d", "-v", "threadtime")
                .redirectErrorStream(true).start()
        }.getOrNull() ?: return
        runCatching {
            proc.inputStream.bufferedReader().use { rd ->
                var ln: String?
                while (rd.readLine().also { ln = it } != null) {
                    out.append(ln).append('\n')
                    // Stops once the text passes 200,000 chars, so at most one line beyond that
                    // limit is kept.
                    if (out.length > 200_000) break
                }
            }
        }.onFailure { return }
        runCatching { proc.destroy() }
        val raw = out.toString()
        if (raw.isBlank()) return
        // Cheap check on the whole dump before the line-by-line filter.
        if (!raw.contains(pkg) && !raw.contains("DEBUG")) return
        val relevant = raw.lineSequence().filter { l ->
            l.contains(pkg) || l.contains("F DEBUG") || l.contains("A DEBUG") ||
            l.contains("signal ") || l.contains("backtrace") || Regex("#\\d\\d\\s+pc").containsMatchIn(l) ||
            l.contains(".so") || l.contains("Abort message") || l.contains("Fatal signal")
        }.toList()
        if (relevant.isEmpty()) return
        val digest = relevant.joinToString("\n")
        val hashFile = File(ctx.filesDir, "cocos_crashlog_hash")
        val prev = runCatching { if (hashFile.exists()) hashFile.readText().trim() else "" }.getOrDefault("")
        // The hash of the filtered lines is compared with the one stored on the previous launch.
        // An unchanged buffer gives the same hash and is skipped, while any new or dropped line
        // changes it and the whole filtered dump is written again. The new hash is saved before
        // the dump is appended.
        val cur = digest.hashCode().toString()
        if (cur == prev) return                       // уже докладывали
        runCatching { hashFile.writeText(cur) }
        append("  ── НАТИВНЫЙ КРАШ ИЗ LOGCAT (backtrace) ──")
        append(if (digest.length > 40_000) digest.substring(0, 40_000) + "\n…(обрезано)…" else digest)
        append("  ── КОНЕЦ LOGCAT-КРАША ──")
    }

    /**
     * Причины недавних выходов процесса (api 30+). Для сигнала, нативного
     * краша, JVM-краша и ANR дописывается trace из
     * [ApplicationExitInfo.getTraceInputStream].
     */
    private fun dumpLastExitReasons() {
        val ctx = appCtx ?: return
        // getHistoricalProcessExitReasons and ApplicationExitInfo exist only from API 30, so older
        // devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val sf = File(ctx.filesDir, "cocos_exit_ts")
        // Timestamp of the newest exit already logged. A missing or unparsable file reads as 0, so
        // every returned record counts as new.
        val lastSeen = runCatching { if (sf.exists()) sf.readText().trim().toLong() else 0L }.getOrDefault(0L)
        val list = runCatching {
            // Requests at most 10 records for this package; pid 0 means any process.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, 10)
        }.getOrNull() ?: return
        if (list.isEmpty()) return
        var newest = lastSeen
        // Sorted oldest first and filtered by lastSeen. With a stored value of 200 and records at
        // 100, 200 and 300, only 300 is written, and 300 becomes the new mark.
        for (info in list.sortedBy { it.timestamp }) {
            if (info.timestamp <= lastSeen) continue
            if (info.timestamp > newest) newest = info.timestamp
            val reasonStr = reasonName(info.reason)
            runCatching {
                append("════════ ПРОШЛОЕ ЗАВЕРШЕНИЕ ПРОЦЕССА · ${ts.format(Date(info.timestamp))}")
                val procN = runCatching { info.processName }.getOrDefault("-")
                append("  процесс=$procN  причина=$reasonStr  статус=${info.status}  " +
                    "важность=${info.importance}  описание=${info.description ?: "-"}")
                // tombstone для нативного краша / ANR / неперехваченного JVM — инлайн
                if (info.reason == ApplicationExitInfo.REASON_SIGNALED ||
                    info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    info.reason == ApplicationExitInfo.REASON_CRASH ||
                    info.reason == ApplicationExitInfo.REASON_ANR) {
                    val trace = runCatching {
                        info.getTraceInputStream()?.use { it.readBytes().toString(Charsets.UTF_8) }
                    }.getOrNull()
                    if (trace.isNullOrBlank()) {
                        append("  (системный trace недоступен для этого события)")
                    } else {
                        val body = if (trace.length > 40_000) trace.substring(0, 40_000) + "\n…(tombstone обрезан)…" else trace
                        append("  ── TOMBSTONE / TRACE ──")
                        append(body)
                        append("  ── КОНЕЦ TOMBSTONE ──")
                    }
                }
            }
        }
        // Written even when nothing new was found, in which case the old mark is stored again.
        runCatching { sf.writeText(newest.toString()) }
    }

    /**
     * Codes not listed here are shown as their raw number.
     */
    private fun reasonName(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "штатный выход"
        ApplicationExitInfo.REASON_SIGNALED -> "УБИТ СИГНАЛОМ"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "нехватка памяти (система)"
        ApplicationExitInfo.REASON_CRASH -> "JVM-исключение"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "НАТИВНЫЙ КРАШ (SIGSEGV/SIGABRT)"
        ApplicationExitInfo.REASON_ANR -> "ANR (зависание)"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "смена разрешений"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "закрыт пользователем"
        ApplicationExitInfo.REASON_USER_STOPPED -> "остановлен пользователем"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "умерла зависимость"
        ApplicationExitInfo.REASON_OTHER -> "другое"
        else -> "reason=$r"
    }

    /** Сведения о приложении, устройстве и памяти для шапки записей. */
    fun deviceHeader(): String {
        // The memory part stays empty when there is no context or a lookup throws. Sizes use
        // whole-number division by 1,048,576, so 1,572,864 bytes shows as 1MB.
        var mem = ""
        appCtx?.let { ctx ->
            runCatching {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
                val rt = Runtime.getRuntime()
                mem = " mem: avail=${mi.availMem / 1048576}MB total=${mi.totalMem / 1048576}MB " +
                      "low=${mi.lowMemory} heapUsed=${(rt.totalMemory() - rt.freeMemory()) / 1048576}MB " +
                      "heapMax=${rt.maxMemory() / 1048576}MB"
            }
        }
        var ver = "?"
        runCatching {
            // With no context, the !! throws inside runCatching and ver stays "?".
            val pi = appCtx!!.packageManager.getPackageInfo(appCtx!!.packageName, 0)
            val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            ver = "${pi.versionName}($vc)"
        }
        return "app=$ver device=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE}(sdk${Build.VERSION.SDK_INT})$mem"
    }

    /** Добавляет строку с меткой времени в файл + в logcat. Безопасно из любого потока. */
    fun append(msg: String) {
        // The shared formatter is not thread-safe, so it is used under the lock.
        val stamped = "${synchronized(lock) { ts.format(Date()) }}  $msg"
        // Sent to logcat before the file check, so messages still reach logcat before init.
        Log.i(TAG, msg)
        val f = file ?: return
        synchronized(lock) {
            try {
                f.appendText(stamped + "\n")
                // Every 200th append checks the size, so the file can pass MAX_BYTES by up to 199
                // lines before it is trimmed.
                appends++
                if (appends % 200 == 0) trimIfNeeded(force = false)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Puts the tag in brackets; for example, log("VK", "x") writes "[VK] x".
     */
    fun log(tag: String, msg: String) = append("[$tag] $msg")

    /**
     * Returns an empty string before init, when the file is missing, or on a read error.
     */
    fun readAll(): String {
        val f = file ?: return ""
        return synchronized(lock) { runCatching { if (f.exists()) f.readText() else "" }.getOrDefault("") }
    }

    fun clear() {
        val f = file ?: return
        // The append counter is reset along with the file. The header is appended after the lock
        // is released, and append takes the lock itself.
        synchronized(lock) { runCatching { f.writeText(""); appends = 0 } }
        append("──────── LOGS CLEARED · ${deviceHeader()}")
    }

    private fun trimIfNeeded(force: Boolean) {
        val f = file ?: return
        runCatching {
            if (!f.exists()) return
            if (f.length() <= MAX_BYTES) return
            val all = f.readBytes()
            // The tail is measured in bytes. For example, a 650,000-byte file keeps the bytes from
            // offset 350,000 onward, behind a marker line. The returns inside runCatching exit the
            // whole function.
            val start = (all.size - KEEP_BYTES).coerceAtLeast(0)
            val tail = String(all, start, all.size - start, Charsets.UTF_8)
            f.writeText("…(старые записи обрезаны)…\n" + tail)
        }
    }

    private fun installCrashHandler() {
        runCatching {
            // The previous handler is called after the trace is logged, so it still receives the
            // exception. A failure while logging does not stop that hand-off.
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                runCatching {
                    val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
                    append("‼‼ FATAL JVM EXCEPTION · thread=${t.name} · ${deviceHeader()}")
                    append(sw.toString())
                }
                prev?.uncaughtException(t, e)
            }
        }
    }
}
