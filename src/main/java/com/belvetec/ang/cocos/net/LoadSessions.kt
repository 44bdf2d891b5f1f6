package com.belvetec.ang.cocos.net

import java.net.URLEncoder

fun loadSessions(userId: String): SessionsResult {
    // A blank id, a failed request and ok=false all report failed. The limit defaults to 3.
    if (userId.isBlank()) return SessionsResult(failed = true)
    val enc = URLEncoder.encode(userId, "UTF-8")
    val r = CocosApi.get("https://service.example/api/sessions/list.php?u=$enc&platform=android")
    val json = r.json ?: return SessionsResult(failed = true)
    if (!json.optBoolean("ok", false)) return SessionsResult(failed = true)
    return SessionsResult(
        ok = true,
        limit = json.optInt("limit", 3),
        sessions = CocosApi.parseSessions(json),
    )
}
