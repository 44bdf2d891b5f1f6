/*
 * Loads account prices with the stored token and converts kopecks to whole rubles. With no token
 * or a failed reply, it returns a default PricesResult.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import okhttp3.Request

fun loadPrices(): PricesResult {
    val tok = CocosStore.token ?: return PricesResult()
    val req = Request.Builder().url("https://service.example/api/account/prices.php")
        .get().header("Authorization", "Bearer $tok").header("Cache-Control", "no-store").build()
    val json = CocosApi.runCall(req).json ?: return PricesResult()
    if (!json.optBoolean("ok", false)) return PricesResult()
    // Цены приходят в копейках — переводим в рубли.
    val perDay = (json.optInt("extend_per_day_kopecks", 2000) / 100).coerceAtLeast(1)
    val year = (json.optInt("year_kopecks", 300000) / 100).coerceAtLeast(1)
    val devKop = json.optInt("device_price_kopecks", 0)
    // A non-positive device price stays 0.
    val device = if (devKop > 0) (devKop / 100).coerceAtLeast(1) else 0
    return PricesResult(perDay, year, device)
}
