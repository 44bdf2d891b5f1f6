/*
 * Polls the state of a QR login code; on success it returns the status plus whatever credentials
 * the reply carries, with each blank string mapped to null.
 */
package com.belvetec.ang.cocos.net

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CocosApi.qrPoll(code: String): QrPollResult = withContext(Dispatchers.IO) {
    // The code is URL-encoded so that any character survives the query string.
    val r = CocosApi.get("https://service.example/api/auth/qr/poll.php?code=" + URLEncoder.encode(code, "UTF-8"))

    val json = r.json
    if (json != null && json.optBoolean("ok")) {
        QrPollResult(
            ok = true,
            status = json.optString("status").ifBlank { "pending" },
            token = json.optString("token").takeIf { it.isNotBlank() },
            userId = json.optString("user_id").takeIf { it.isNotBlank() },
            email = json.optString("email").takeIf { it.isNotBlank() },
            vless = json.optString("vless").takeIf { it.isNotBlank() },
            expiresAt = json.optLong("expires_at", 0L),
            daysLeft = json.optInt("days_left", 0)
        )
    } else {
        QrPollResult(
            ok = false,
            status = if (r.code != -1) "expired" else "pending"
        )
    }
}
