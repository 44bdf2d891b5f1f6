/*
 * Approves a QR login code as the signed-in user by posting the code with the stored token, and
 * maps the JSON reply to a QrApproveResult.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---- QR login ----

suspend fun CocosApi.qrApprove(code: String): QrApproveResult = withContext(Dispatchers.IO) {
    // Without a stored token, no request is made.
    val tk = CocosStore.token
        ?: return@withContext QrApproveResult(false, "no_token")

    val r = CocosApi.postJson(
        "https://service.example/api/auth/qr/approve.php",
        JSONObject().put("code", code),
        tk
    )

    // A missing or unparsed reply is reported as "network".
    val json = r.json
        ?: return@withContext QrApproveResult(false, "network")

    if (json.optBoolean("ok")) {
        QrApproveResult(
            ok = true
        )
    } else {
        // A missing or blank error becomes "approve_failed".
        val err = json.optString("error").ifBlank { "approve_failed" }
        // The limit is detected from either the error string or a separate flag, and the error is
        // then always reported as "limit_reached".
        val limit = err == "limit_reached" || json.optBoolean("limit_reached")
        if (limit) {
            QrApproveResult(
                ok = false,
                error = "limit_reached",
                limitReached = true
            )
        } else {
            QrApproveResult(
                ok = false,
                error = err
            )
        }
    }
}
