/*
 * Asks the server to send a login code to the given email, and maps a refusal to an error string
 * and an optional retry delay.
 */
package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---- auth ----

suspend fun CocosApi.requestCode(email: String): RequestCodeResult = withContext(Dispatchers.IO) {
    val r = CocosApi.postJson(
        "https://service.example/api/auth/request_code.php",
        JSONObject().put("email", email)
    )

    val json = r.json
    if (json != null && json.optBoolean("ok")) {
        RequestCodeResult(
            ok = true
        )
    } else {
        // "network" is used both when the reply is not JSON and when its error is blank.
        val error = json?.optString("error")?.ifBlank { "network" } ?: "network"
        // Missing or non-positive retry_after gives null; for example 0 gives null and 30 stays
        // 30.
        val retryAfter = json?.optInt("retry_after", 0)?.takeIf { it > 0 }

        RequestCodeResult(
            ok = false,
            error = error,
            retryAfter = retryAfter
        )
    }
}
