/*
 * Registers this device as a session for a user, sending the stored device id and name, the
 * platform and an optional app version, and returns the server's session list and limit.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---- sessions ----

suspend fun CocosApi.registerSession(userId: String, appVersion: String?): SessionsResult = withContext(Dispatchers.IO) {
    // A blank user id makes no request and returns the default SessionsResult.
    if (userId.isBlank()) {
        return@withContext SessionsResult()
    }

    val body = JSONObject()
        .put("user_id", userId)
        .put("device_id", CocosStore.deviceId)
        .put("device_name", CocosStore.deviceName)
        .put("platform", "android")

    // app_version is left out of the body entirely when null or blank.
    if (!appVersion.isNullOrBlank()) {
        body.put("app_version", appVersion)
    }

    val json = CocosApi.postJson("https://service.example/api/sessions/register.php", body).json

    // Any JSON reply builds a result even when ok is false, so limitReached and sessions are still
    // filled on a refusal; limit defaults to 3 and sessionId to 0 when absent.
    if (json != null) {
        SessionsResult(
            ok = json.optBoolean("ok"),
            limitReached = json.optBoolean("limit_reached"),
            sessionId = json.optInt("session_id", 0),
            limit = json.optInt("limit", 3),
            sessions = CocosApi.parseSessions(json)
        )
    } else {
        SessionsResult()
    }
}
