/*
 * The request body streams the first sizeBytes of payload in 64 KiB chunks and reports upload
 * speed in Mbit/s through onProgress. payload must hold at least sizeBytes bytes. The caller
 * supplies the start time and the lastTick holder, so the progress throttling state is shared with
 * it.
 */
package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Job
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import kotlin.jvm.internal.Ref

/** Отдаёт payload кусками, сообщая промежуточную скорость отправки. */
class UploadRequestBody(
    private val sizeBytes: Int,
    private val job: Job?,
    private val payload: ByteArray,
    private val start: Long,
    private val lastTick: Ref.LongRef,
    private val onProgress: (Double) -> Unit,
) : RequestBody() {
    override fun contentType() = "application/octet-stream".toMediaType()
    override fun contentLength() = sizeBytes.toLong()
    override fun writeTo(sink: BufferedSink) {
        val chunk = 64 * 1024
        var remaining = sizeBytes
        var offset = 0
        // Writing stops early once the job is no longer active, and a null job writes everything.
        while (remaining > 0 && job?.isActive != false) {
            val n = minOf(chunk, remaining)
            sink.write(payload, offset, n)
            offset += n
            remaining -= n
            // Промежуточная скорость по мере записи: после первых 400 мс, не чаще раза в 150 мс.
            val elapsedMs = (System.nanoTime() - start) / 1_000_000
            if (elapsedMs >= 400 && elapsedMs - lastTick.element >= 150) {
                lastTick.element = elapsedMs
                val secs = elapsedMs / 1000.0
                // For example, 1048576 bytes sent after 500 ms gives 1048576*8/0.5/1e6, about 16.8
                // Mbit/s.
                if (secs > 0.1) onProgress(offset * 8 / secs / 1e6)
            }
        }
        sink.flush()
    }
}
