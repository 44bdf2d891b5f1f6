/*
 * Asks the server, without a token, for a new QR login code tied to the given device name,
 * returning the code and its expiry on success.
 */
package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CocosApi.qrCreate(deviceName: String?): QrCreateResult = withContext(Dispatchers.IO) {
    val r = CocosApi.postJson(
        "https://service.example/api/auth/qr/create.php",
        JSONObject().put("device_name", deviceName)
    )

    val json = r.json
    if (json != null && json.optBoolean("ok")) {
        QrCreateResult(
            ok = true,
            code = json.optString("code").takeIf { it.isNotBlank() },
            expiresAt = json.optLong("expires_at", 0L)
        )
    } else {
        QrCreateResult(
            ok = false,
            error = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "network"
        )
    }
}
