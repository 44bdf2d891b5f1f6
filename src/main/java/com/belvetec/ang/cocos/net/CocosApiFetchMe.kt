package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Возвращает null, если токена нет или ответ без json / с ok=false.
 * 401 отдельно — MeResult(unauthorized = true).
 */
suspend fun CocosApi.fetchMe(deviceId: String): MeResult? = withContext(Dispatchers.IO) {
    // Without a token no request is sent.
    val tok = CocosStore.token ?: return@withContext null
    // An empty deviceId still sends the parameter, with an empty value.
    val url = "https://vpn-service.example/api/auth/me.php" + "?device_id=" + URLEncoder.encode(deviceId, "UTF-8")
    val req = Request.Builder()
        .url(url).get()
        .header("Cache-Control", "no-store")
        .header("Authorization", "Bearer $tok")
        .build()
    val resp = runCall(req)
    // 401 is checked before the body, so it gives unauthorized even when the body has no json or
    // ok=false.
    if (resp.code == 401) return@withContext MeResult(unauthorized = true)
    val j: JSONObject = resp.json ?: return@withContext null
    if (!j.optBoolean("ok")) return@withContext null
    // Blank strings become null; missing numbers default to 0 and missing booleans to false.
    MeResult(
        userId         = j.optString("user_id").ifBlank { null },
        email          = j.optString("email").ifBlank { null },
        expiresAt      = j.optLong("expires_at", 0),
        daysLeft       = j.optInt("days_left", 0),
        vless          = j.optString("vless").ifBlank { null },
        hasSubscription = j.optBoolean("has_subscription"),
        isBlocked      = j.optBoolean("is_blocked"),
        // Ограничиваем диапазоном 0..10000 Мбит/с.
        speedLimitMbps = j.optInt("speed_limit_mbps", 0).coerceIn(0, 10_000),
    )
}
