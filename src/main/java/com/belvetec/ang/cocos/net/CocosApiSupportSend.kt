package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CocosApi.supportSend(body: String, imageBase64: String): Boolean = withContext(Dispatchers.IO) {
    val t = CocosStore.token ?: return@withContext false
    val j = CocosApi.postJson("https://service.example/api/support/send.php", JSONObject().put("body", body).put("image_base64", imageBase64), t).json
    j != null && j.optBoolean("ok")
}
