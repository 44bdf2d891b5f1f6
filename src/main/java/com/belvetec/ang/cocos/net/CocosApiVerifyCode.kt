package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CocosApi.verifyCode(email: String, code: String): VerifyResult = withContext(Dispatchers.IO) {
    val j = CocosApi.postJson("https://service.example/api/auth/verify_code.php", JSONObject().put("email", email).put("code", code)).json ?: return@withContext VerifyResult(false, "network")
    if (!j.optBoolean("ok")) return@withContext VerifyResult(false, j.optString("error").takeIf { it.isNotBlank() } ?: "verify_failed")
    VerifyResult(true, null,
        j.optString("token").takeIf { it.isNotBlank() },
        j.optString("user_id").takeIf { it.isNotBlank() },
        j.optString("email").takeIf { it.isNotBlank() },
        j.optString("vless").takeIf { it.isNotBlank() },
        j.optLong("expires_at", 0), j.optInt("days_left", 0))
}
