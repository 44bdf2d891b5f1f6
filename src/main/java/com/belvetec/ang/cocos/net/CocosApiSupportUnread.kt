package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun CocosApi.supportUnread(): Int = withContext(Dispatchers.IO) {
    val t = CocosStore.token ?: return@withContext 0
    val req = Request.Builder().url("https://service.example/api/support/unread.php").get()
        .header("Authorization", "Bearer $t").header("Cache-Control", "no-store").build()
    val j = CocosApi.runCall(req).json ?: return@withContext 0
    if (!j.optBoolean("ok")) return@withContext 0
    j.optInt("unread", 0)
}
