/*
 * Deletes a user's session on the server and returns the remaining sessions from the same reply; a
 * body without json or with ok=false gives failed=true.
 */
package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CocosApi.deleteSession(userId: String, sessionId: Int): SessionsResult = withContext(Dispatchers.IO) {
    // Bad input fails before any request is made.
    if (userId.isBlank() || sessionId <= 0) {
        return@withContext SessionsResult(failed = true)
    }
    val body = JSONObject().put("user_id", userId).put("session_id", sessionId)
    val j = postJson("https://vpn-service.example/api/sessions/delete.php", body).json
        ?: return@withContext SessionsResult(failed = true)
    if (!j.optBoolean("ok")) return@withContext SessionsResult(failed = true)
    val list = parseSessions(j)
    // The limit defaults to 3 when the reply omits it.
    SessionsResult(ok = true, limit = j.optInt("limit", 3), sessions = list)
}
