/*
 * Starts a payment for device access: with a stored token it posts kind=android_device and maps
 * the reply to a PaymentResult, and without a token it returns no_token before any request.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Создаёт платёж на оплату доступа для устройства (kind = android_device). */
suspend fun CocosApi.createAndroidDevicePayment(): PaymentResult = withContext(Dispatchers.IO) {
    val token = CocosStore.token
    if (token == null) {
        return@withContext PaymentResult(false, error = "no_token")
    }
    val body = JSONObject().put("kind", "android_device")
    val j = postJson("https://vpn-service.example/pay/create.php", body, token).json
        ?: return@withContext PaymentResult(false, error = "network")
    // A blank server error becomes create_failed, so every failure carries a non-blank code.
    if (!j.optBoolean("ok")) {
        PaymentResult(false, error = j.optString("error").ifBlank { "create_failed" })
    } else {
        // Blank fields become null even when ok is true.
        PaymentResult(
            true,
            paymentUrl = j.optString("payment_url").ifBlank { null },
            orderId    = j.optString("order_id").ifBlank { null },
        )
    }
}
