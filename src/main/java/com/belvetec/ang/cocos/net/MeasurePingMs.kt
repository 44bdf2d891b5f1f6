package com.belvetec.ang.cocos.net

import okhttp3.Request

/** Пинг: медиана времени samples GET-запросов на /speedtest/ping.txt через тот же клиент. */
fun measurePingIo(samples: Int): Int {
    val times = ArrayList<Long>()
    repeat(samples) { i ->
        try {
            // Уникальный URL на каждый пинг, чтобы ответ не брался из кэша.
            val nonce = System.nanoTime()
            val req = Request.Builder()
                .url("https://service.example/speedtest/ping.txt?t=${i}_${nonce}").get()
                .header("Cache-Control", "no-store").build()
            CocosApi.client.newCall(req).execute().use { resp ->
                resp.body?.bytes()
            }
            // Includes connection setup and the full body read, timed from the nonce taken before
            // the request.
            times.add((System.nanoTime() - nonce) / 1_000_000)
        } catch (e: Throwable) { /* пропускаем неудачный пинг */ }
    }
    // Upper median for even counts: [10, 20, 30, 40] gives 30. Returns -1 if every attempt failed
    // or samples is not positive.
    return if (times.isEmpty()) -1 else times.sorted()[times.size / 2].toInt()
}
