package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Список доп. серверов 2G. Ответ без json или с ok=false маппим в ok=false.
 *
 * При успешном ответе массив серверов пишем в [CocosStore.serversCache];
 * ошибка записи кэша игнорируется.
 */
suspend fun CocosApi.fetchExtraServersIo(): ExtraServersResult = withContext(Dispatchers.IO) {
    val id = CocosStore.userId
    // With a blank user id the u parameter is left out entirely.
    val qs = if (id.isNotBlank()) "?u=" + URLEncoder.encode(id, "UTF-8") else ""
    val j = get("https://vpn-service.example/api/2g/servers.php" + qs, bearer = CocosStore.token).json
        ?: return@withContext ExtraServersResult(false)
    if (!j.optBoolean("ok")) return@withContext ExtraServersResult(false)
    // A missing servers array counts as success with an empty list, and the cache is left
    // unchanged.
    val arr = j.optJSONArray("servers") ?: return@withContext ExtraServersResult(true, emptyList())
    val list = buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, so the list may be shorter than the array.
            val o = arr.optJSONObject(i) ?: continue
            add(ExtraServer(
                id = o.optInt("id"),
                name = o.optString("name"),
                country = o.optString("country"),
            ))
        }
    }
    // The cache keeps the whole raw array, including entries skipped above.
    runCatching { CocosStore.serversCache = arr.toString() }
    ExtraServersResult(true, list)
}
