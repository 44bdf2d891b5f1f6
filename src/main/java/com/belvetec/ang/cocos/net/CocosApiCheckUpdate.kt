/*
 * Asks the server for the latest version and compares it with the installed code; a body without
 * json or with ok=false yields UpdateResult(false).
 */
package com.belvetec.ang.cocos.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверка обновления приложения. Короткий version_code с сервера (меньше 1_000_000)
 * сдвигается на 4_000_000 перед сравнением с currentCode.
 */
suspend fun CocosApi.checkUpdate(currentCode: Long): UpdateResult = withContext(Dispatchers.IO) {
    val r = get("https://vpn-service.example/api/version.php")
    val d = r.json ?: return@withContext UpdateResult(false)
    if (!d.optBoolean("ok")) return@withContext UpdateResult(false)

    val rawCode = d.optLong("version_code", 0)
    // Example: raw 123 becomes 4_000_123, while raw 4_000_500 stays as is.
    val effectiveCode = if (rawCode >= 1_000_000L) rawCode else 4_000_000L + rawCode
    val available = effectiveCode > currentCode

    val name = d.optString("version_name").ifBlank { null }
    val url = d.optString("url").ifBlank { null }
    val notes = d.optString("notes").ifBlank { null }
    // The result carries rawCode, not the shifted value.
    UpdateResult(available, name, rawCode, url, notes)
}
