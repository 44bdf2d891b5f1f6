/*
 * Asks the server to deactivate the 2G servers of the stored user by posting user_id with the
 * stored token; the reply is discarded, so callers cannot tell whether it worked.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Деактивирует серверы 2G для текущего user_id. Ошибки запроса игнорируются.
 */
suspend fun CocosApi.deactivateServersIo() {
    withContext(Dispatchers.IO) {
        runCatching {
            postJson("https://vpn-service.example/api/2g/deactivate.php",
                JSONObject().put("user_id", CocosStore.userId),
                bearer = CocosStore.token)
        }
    }
}
