package com.belvetec.ang.cocos.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.Request

/**
 * Скорость скачивания. Байты считаются только после разгона (warmup),
 * скорость — байты этого окна, делённые на его фактическую длительность.
 */
suspend fun CoroutineScope.measureDownloadIo(onProgress: (Double) -> Unit): Double {
    val durationMs = 10_000L
    val warmupMs = 800L
    // -1.0 means no measurement at all, here because no download URL is configured.
    val dl = CocosApi.DL_URLS.firstOrNull() ?: return -1.0
    val byteBuf = ByteArray(64 * 1024)
    var total = 0L
    var gotAny = false

    val startNs = System.nanoTime()
    // Начало фактически измеренного окна (когда разогрелись) — по нему честно
    // считаем скорость: байты окна / его реальная длительность.
    var measStartNs = 0L
    fun elapsedMs() = (System.nanoTime() - startNs) / 1_000_000
    var lastPrimaryMs = 0L
    // Requests repeat until 10 s have passed, so a file that finishes early is fetched again and
    // keeps counting.
    while (elapsedMs() < durationMs && isActive) {
        try {
            // Уникальный t в URL + no-store, чтобы ответ не брался из кэша.
            val req = Request.Builder()
                .url("$dl?t=${System.nanoTime()}")
                .get().header("Cache-Control", "no-store").build()
            CocosApi.client.newCall(req).execute().use { resp ->
                val body = resp.body ?: return@use
                val stream = body.byteStream()
                while (isActive) {
                    val tMs = elapsedMs()
                    if (tMs >= durationMs) break
                    val read = stream.read(byteBuf)
                    if (read < 0) break
                    gotAny = true
                    // Bytes read before 800 ms are discarded. The first read at or after that
                    // point opens the window and is counted.
                    if (measStartNs == 0L && tMs >= warmupMs) measStartNs = System.nanoTime()
                    if (measStartNs != 0L) {
                        total += read
                        // Промежуточное значение на живом окне (если уже разогрелись).
                        if (tMs - lastPrimaryMs >= 200) {
                            lastPrimaryMs = tMs
                            val fs = (System.nanoTime() - measStartNs) / 1e9
                            // Bytes to megabits per second: 5,000,000 bytes over 2 s gives 5e6 * 8
                            // / 2 / 1e6 = 20 Mbps.
                            if (fs > 0.1) onProgress(total * 8 / fs / 1e6)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // После сбоя замер прекращается; если данных не было — ошибка.
            if (!gotAny) return -1.0
            break
        }
    }

    // Data that never reached the window gives 0.0, which differs from -1.0 for no data.
    if (measStartNs == 0L) return if (gotAny) 0.0 else -1.0 // не успели разогреться
    val fs = (System.nanoTime() - measStartNs) / 1e9
    if (fs <= 0.1) return -1.0
    return total * 8 / fs / 1e6
}
