package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun CocosApi.supportList(sinceId: Int): List<SupportMsg> = withContext(Dispatchers.IO) {
    val t = CocosStore.token ?: return@withContext emptyList()
    val qs = if (sinceId > 0) "?since=$sinceId" else ""
    val req = Request.Builder().url("https://service.example/api/support/list.php$qs").get()
        .header("Authorization", "Bearer $t").header("Cache-Control", "no-store").build()
    val j = CocosApi.runCall(req).json ?: return@withContext emptyList()
    if (!j.optBoolean("ok")) return@withContext emptyList()
    val arr = j.optJSONArray("messages") ?: return@withContext emptyList()
    val out = ArrayList<SupportMsg>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        out.add(SupportMsg(o.optInt("id"), o.optString("sender"), o.optString("body").takeIf { it.isNotBlank() }, o.optString("image_url").takeIf { it.isNotBlank() }, o.optLong("created_at")))
    }
    out
}
