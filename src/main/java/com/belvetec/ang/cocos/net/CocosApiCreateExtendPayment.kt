/*
 * Starts a payment that extends access by a chosen number of days; it checks the token and the day
 * range locally before posting kind=android_extend and mapping the reply to a PaymentResult.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// days 1..365.
suspend fun CocosApi.createExtendPayment(days: Int): PaymentResult = withContext(Dispatchers.IO) {
    val token = CocosStore.token
    if (token == null) return@withContext PaymentResult(false, error = "no_token")
    // This runs after the token check, so a missing token wins: days=0 without a token gives
    // no_token, and days=366 with a token gives bad_days.
    if (days !in 1..365) return@withContext PaymentResult(false, error = "bad_days")

    val body = JSONObject().put("kind", "android_extend").put("days", days)
    val j = postJson("https://vpn-service.example/pay/create.php", body, token).json
        ?: return@withContext PaymentResult(false, error = "network")
    if (!j.optBoolean("ok")) {
        PaymentResult(false, error = j.optString("error").ifBlank { "create_failed" })
    } else {
        PaymentResult(
            ok = true,
            paymentUrl = j.optString("payment_url").ifBlank { null },
            orderId    = j.optString("order_id").ifBlank { null },
        )
    }
}
