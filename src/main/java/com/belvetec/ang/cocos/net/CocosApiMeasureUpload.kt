/*
 * Measures upload speed by posting a 5 MiB zero-filled buffer on the IO dispatcher and returning
 * megabits per second, or -1.0 on any failure. The anonymous RequestBody writes the buffer in 64
 * KiB chunks, checks for cancellation before each chunk, and calls onProgress with the running
 * rate at most once every 200 ms from the thread that writes the body.
 */
package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

suspend fun CocosApi.measureUploadIo(onProgress: (Double) -> Unit): Double = withContext(Dispatchers.IO) {
    val size = 5 * 1024 * 1024
    val payload = ByteArray(size)
    val start = System.nanoTime()
    // Shared with writeTo, where it limits progress reports to one per 200 ms.
    var lastTick = 0L
    runCatching {
        // The job is taken here so writeTo, which is not a suspend function, can still check
        // cancellation; the resulting CancellationException is caught by runCatching and turned
        // into -1.0.
        val job = currentCoroutineContext()[Job]
        // Streams the payload in chunks, stops once the job is cancelled and reports the running rate in Mbit/s
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()

            override fun contentLength() = size.toLong()

            override fun writeTo(sink: BufferedSink) {
                var sent = 0
                while (sent < size) {
                    job?.ensureActive()
                    val n = minOf(64 * 1024, size - sent)
                    sink.write(payload, sent, n)
                    sent += n
                    val now = System.nanoTime()
                    if (now - lastTick >= 200_000_000L) {
                        lastTick = now
                        val sec = (now - start) / 1_000_000_000.0
                        // For example, 1,048,576 bytes sent after 0.5 s gives 8,388,608 / 0.5 /
                        // 1,000,000 ≈ 16.78 Mbit/s.
                        if (sec > 0) onProgress(sent * 8 / sec / 1_000_000.0)
                    }
                }
            }
        }
        val req = Request.Builder()
            .url("https://service.example/speedtest/upload.php?t=" + System.nanoTime())
            .post(body).header("Cache-Control","no-store").build()
        // The whole response body is read, so the elapsed time includes the server's reply; a
        // non-2xx status returns -1.0.
        CocosApi.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext -1.0
            resp.body?.bytes()
        }
        val elapsed = (System.nanoTime() - start) / 1_000_000_000.0
        // A run of 0.1 s or less is reported as a failure rather than as a rate.
        if (elapsed <= 0.1) return@withContext -1.0
        // For example, 41,943,040 bits over 4 s gives about 10.49 Mbit/s.
        size * 8 / elapsed / 1_000_000.0
    }.getOrDefault(-1.0)
}
