package com.belvetec.ang.cocos.net

import android.os.Build
import com.belvetec.ang.cocos.data.CocosStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Тонкий HTTP-клиент Android к API бэкенда. Сетевой сбой не выбрасывается,
 * а возвращается как неуспешный результат.
 */
object CocosApi {

    private const val AUTH = "https://service-host.example/api/auth"
    private const val QR = "$AUTH/qr"
    private const val BASE_2G = "https://service-host.example/api/2g"
    private const val BASE_PAY = "https://service-host.example/pay"
    private const val BASE_SESS = "https://service-host.example/api/sessions"
    const val ORIGIN = "https://service-host.example"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .build()
    }

    /** HTTP-код и разобранное JSON-тело ответа (code = -1 при сетевом сбое). */
    private data class Response(val code: Int, val json: JSONObject?)

    private fun postJson(url: String, body: JSONObject, bearer: String? = null): Response {
        val builder = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON))
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        return runCall(builder.build())
    }

    private fun get(url: String, bearer: String? = null): Response {
        val builder = Request.Builder().url(url).get()
            .header("Cache-Control", "no-store")
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        return runCall(builder.build())
    }

    private fun runCall(req: Request): Response = try {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            Response(resp.code, try { if (text.isNotBlank()) JSONObject(text) else null } catch (e: Exception) { null })
        }
    } catch (e: Exception) {
        Response(-1, null)
    }

    // ---- авторизация по email ----

    suspend fun requestCode(email: String): RequestCodeResult = withContext(Dispatchers.IO) {
        val r = postJson("$AUTH/request-code.php", JSONObject().put("email", email))
        val d = r.json
        if (r.code == 200 && d?.optBoolean("ok") == true) RequestCodeResult(true, d.optInt("resend_in"))
        else if (r.code == 429) RequestCodeResult(false, d?.optInt("resend_in") ?: 0, "rate_limit")
        else RequestCodeResult(false, 0, d?.optString("error")?.takeIf { it.isNotBlank() } ?: "send_failed")
    }

    suspend fun verifyCode(email: String, code: String): VerifyResult = withContext(Dispatchers.IO) {
        val deviceId = android.provider.Settings.Secure.getString(
            com.belvetec.ang.AngApplication.application.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID,
        ).orEmpty()
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("platform", "android")
            .put("app_version", Build.VERSION.SDK_INT.toString())
            .put("device_id", deviceId.ifBlank { null })
        val r = postJson("$AUTH/verify-code.php", body)
        val d = r.json
        if (r.code == 200 && d?.optBoolean("ok") == true) {
            VerifyResult(
                ok = true,
                token = d.optString("token"),
                deviceId = d.optString("device_id"),
                newUser = d.optBoolean("new_user"),
                reactivated = d.optBoolean("reactivated"),
            )
        } else {
            VerifyResult(ok = false, error = d?.optString("error")?.takeIf { it.isNotBlank() } ?: "invalid")
        }
    }

    // ---- вход по QR ----

    suspend fun qrCreate(deviceName: String): QrCreateResult = withContext(Dispatchers.IO) {
        val r = postJson(
            "$QR/create.php",
            JSONObject().put("platform", "android").put("device_name", deviceName),
        )
        val d = r.json?.takeIf { r.code == 200 } ?: return@withContext QrCreateResult(false)
        QrCreateResult(
            ok = true,
            code = d.optString("code"),
            pollToken = d.optString("poll_token"),
            expiresIn = d.optInt("expires_in"),
        )
    }

    suspend fun qrPoll(code: String): QrPollResult = withContext(Dispatchers.IO) {
        val r = postJson(
            "$QR/poll.php",
            JSONObject().put("code", code).put("platform", "android"),
        )
        val d = r.json ?: return@withContext QrPollResult("error")
        val status = d.optString("status").ifBlank { "error" }
        val error = d.optString("error").takeIf { it.isNotBlank() }
            ?: if (r.code != 200) "http_${r.code}" else if (status == "error") "invalid_request" else null
        QrPollResult(status, if (status == "ok") d.optString("device_id") else null, error)
    }

    // ---- профиль устройства ----

    /** Состояние устройства и подписки. */
    suspend fun fetchMe(deviceId: String): MeResult = withContext(Dispatchers.IO) {
        val url = "https://service-host.example/api/me.php?device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}"
        val d = get(url).json ?: return@withContext MeResult(ok = false)
        if (CocosStore.isSessionStale()) {
            CocosStore.logout()
            return@withContext MeResult(ok = false)
        }
        val premium = d.optBoolean("is_premium")
        CocosStore.syncPremiumFlag(premium, d.optString("premium_until").takeIf { it.isNotBlank() })
        val health = d.optString("health").ifBlank { "ok" }
        MeResult(
            ok = true,
            premiumUntil = d.optString("premium_until").takeIf { it.isNotBlank() },
            health = if (health in listOf("warn", "danger", "dead")) health else "ok",
        )
    }

    suspend fun checkUpdate(currentCode: Long): UpdateResult = withContext(Dispatchers.IO) {
        val tok = if (CocosStore.token.isNullOrBlank()) null else
            CocosStore.token?.split("_", limit = 3)?.getOrNull(1)
        val r = postJson("$BASE_SESS/update.php",
            JSONObject().put("token", tok).put("version", currentCode), bearer = tok)
        val d = r.json
        if (r.code != 200 || d == null) {
            return@withContext UpdateResult(false, d?.optString("error")?.takeIf { it.isNotBlank() }
                ?: "http_${r.code}")
        }
        if (!d.optBoolean("ok")) {
            return@withContext UpdateResult(false,
                d.optString("error").ifBlank { "update_failed" })
        }
        UpdateResult(true, needUpdate = d.optBoolean("update"))
    }

    suspend fun qrApprove(code: String): QrApproveResult = withContext(Dispatchers.IO) {
        val token = CocosStore.token
        val r = postJson(
            "$QR/approve.php",
            JSONObject().put("code", code).put("platform", "android"),
            bearer = token,
        )
        val d = r.json
        if (d?.optBoolean("ok") == true) QrApproveResult(true)
        else QrApproveResult(false, d?.optString("error")?.takeIf { it.isNotBlank() }
            ?: "qrApprove failed ($code)")
    }

    // ---- оплата ----

    suspend fun fetchPrices(): PricesResult = withContext(Dispatchers.IO) {
        val d = run {
            val req = Request.Builder().url("$BASE_PAY/prices.php").get()
                .header("Cache-Control", "no-store").build()
            val r = runCall(req)
            r.json
        } ?: return@withContext PricesResult(false)
        if (!d.optBoolean("ok")) return@withContext PricesResult(false)
        fun priceOf(src: JSONObject, month: Int): Int {
            val key = if (month == 1) "month" else monthKey(month)
            return if (src.has(key)) src.optInt(key) else src.optInt(monthKey(month))
        }
        val cur = d.optJSONObject("current") ?: d.optJSONObject("prices")
        PricesResult(true, currency = d.optString("currency", ""), note = d.optString("note", ""), cur, updatedAt = cur?.optString("updated_at").orEmpty(), month1 = priceOf(d, 1), month6 = priceOf(d, 6), month12 = priceOf(d, 12))
    }

    private fun monthKey(months: Int): String = when (months) { 1 -> "1"; 6 -> "6"; else -> "12" }

    suspend fun createAndroidDevicePayment(): PaymentResult = withContext(Dispatchers.IO) {
        val token = CocosStore.token
        val body = JSONObject().put("platform", "android").put("device_name", "Android").apply {
            val t = token?.split("_")
            if (t?.size == 3) put("device_id", t[1])
        }
        postJson("$BASE_PAY/create-device.php", body, bearer = token).paymentResult()
    }

    suspend fun createExtendPayment(days: Int): PaymentResult = withContext(Dispatchers.IO) {
        val token = CocosStore.token ?: return@withContext PaymentResult(false, "network")
        val parts = token.split("_")
        if (parts.size != 3) return@withContext PaymentResult(false, "invalid")
        postJson("$BASE_PAY/extend.php", JSONObject().put("device_id", parts[1]).put("days", days), bearer = token).paymentResult()
    }

    suspend fun checkPayment(orderId: String): CheckPaymentResult = withContext(Dispatchers.IO) {
        val token = CocosStore.token ?: return@withContext CheckPaymentResult(false)
        val url = "$BASE_PAY/check.php?order=" + java.net.URLEncoder.encode(orderId, "UTF-8")
        val req = Request.Builder().url(url).get().header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
        val d = runCall(req).json ?: return@withContext CheckPaymentResult(false)
        if (d.optBoolean("ok")) CheckPaymentResult(true, d.optString("status"), d.optBoolean("activated"), d.optInt("days_left", 0))
        else CheckPaymentResult(false)
    }

    private fun Response.paymentResult(): PaymentResult {
        val d = this.json ?: return PaymentResult(false, "network")
        val ok = d.optBoolean("ok")
        return PaymentResult(ok, error = d.optString("error").takeIf { it.isNotBlank() } ?: if (ok) null else "create failed", order = d.optString("order").takeIf { it.isNotBlank() }, confirmationUrl = d.optString("confirmation_url").takeIf { it.isNotBlank() })
    }

    // ---- поддержка (чат) ----

    suspend fun supportList(sinceId: Int): List<SupportMsg> = emptyList()
    suspend fun supportSend(body: String, imageBase64: String = ""): Boolean = false
    suspend fun supportUnread(): Int = 0

    // ---- /api/sessions — регистрация устройства и список сессий ----

    suspend fun registerSession(userId: String, appVersion: String): SessionsResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("user_id", userId).put("action", "register")
            .put("platform", "android").put("app_version", appVersion)
        val d = postJson("$BASE_SESS/register.php", body).json ?: return@withContext SessionsResult(false)
        if (!d.optBoolean("ok")) return@withContext SessionsResult(false, maxDevices = d.optInt("max_devices", 1))
        SessionsResult(true, sessionId = d.optInt("session_id", 0),
            maxDevices = d.optInt("max_devices", 1),
            deviceCount = d.optInt("device_count", 1),
            sessions = parseSessions(d))
    }

    suspend fun listSessions(userId: String): SessionsResult = withContext(Dispatchers.IO) {
        val d = postJson("$BASE_SESS/list.php", JSONObject().put("user_id", userId)).json
            ?: return@withContext SessionsResult(false)
        if (!d.optBoolean("ok")) return@withContext SessionsResult(false,
            maxDevices = d.optInt("max_devices", 1))
        SessionsResult(true, maxDevices = d.optInt("max_devices", 1),
            deviceCount = d.optInt("device_count", 1), sessions = parseSessions(d))
    }

    suspend fun deleteSession(userId: String, sessionId: Int): SessionsResult = withContext(Dispatchers.IO) {
        val d = postJson("$BASE_SESS/delete.php", JSONObject().put("user_id", userId).put("session_id", sessionId)).json
            ?: return@withContext SessionsResult(false)
        if (!d.optBoolean("ok")) return@withContext SessionsResult(false,
            maxDevices = d.optInt("max_devices", 1), deviceCount = d.optInt("device_count", 0),
            sessions = parseSessions(d))
        SessionsResult(true, maxDevices = d.optInt("max_devices", 1),
            deviceCount = d.optInt("device_count", 0), sessions = parseSessions(d))
    }

    private fun parseSessions(d: JSONObject): List<SessionItem> {
        val arr = d.optJSONArray("sessions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            SessionItem(o.optInt("id"), o.optString("device_name").ifBlank { null }, o.optLong("last_seen"))
        }
    }

    // ---- дополнительные серверы ----

    suspend fun fetchExtraServers(): ExtraServersResult =
        withContext(Dispatchers.IO) { fetchExtraServersIo() }

    /** Кэшированные серверы. Пустой список при пустом кэше или ошибке разбора. */
    fun cachedExtraServers(): List<ExtraServer> = runCatching {
        val a = org.json.JSONArray(CocosStore.serversCache.ifBlank { return emptyList() })
        (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            ExtraServer(o.optInt("id"), o.optString("name"), o.optString("country"))
        }
    }.getOrDefault(emptyList())

    // ---- 2G-сервера — построить vless:// для выбранного сервера ----

    suspend fun activateServer(serverId: Int): ActivateServerResult = withContext(Dispatchers.IO) {
        val token = CocosStore.token
        val body = JSONObject().put("user_id", CocosStore.userId).put("server_id", serverId)
        val d = postJson("$BASE_2G/activate.php", body, bearer = token).json
            ?: return@withContext ActivateServerResult(false, error = "network")
        val vless = d.optString("vless")
        if (d.optBoolean("ok") && vless.startsWith("vless://")) return@withContext ActivateServerResult(true, vless = vless)
        ActivateServerResult(false, error = d.optString("error").ifBlank { "activate_failed" })
    }

    suspend fun fetchVkServer(): VkServerResult = withContext(Dispatchers.IO) { fetchVkServerIo() }

    // ---- деактивировать 2G-сервера ----

    suspend fun deactivateServers() {
        withContext(Dispatchers.IO) { deactivateServersIo() }
    }

    // ---- push-уведомления ----

    suspend fun fetchNotifications(): NotifPoll = withContext(Dispatchers.IO) { fetchNotificationsIo() }

    // ---- замер скорости ----

    private const val PING_URL = "$ORIGIN/speedtest/ping.txt"
    private const val UPLOAD_URL = "$ORIGIN/speedtest/upload.php"
    private val DL_URLS = listOf(
        "$ORIGIN/speedtest/10mb.bin",
    )

    /** Ping (мс) до [PING_URL] по [samples] замерам. */
    suspend fun measurePing(samples: Int = 5): Int = withContext(Dispatchers.IO) { measurePingIo(samples) }

    /** Замер скорости загрузки по [DL_URLS]. */
    suspend fun measureDownload(onProgress: (Double) -> Unit = {}): Double =
        withContext(Dispatchers.IO) { measureDownloadIo(onProgress) }

    /** Замер скорости отдачи через [UPLOAD_URL]. */
    suspend fun measureUpload(onProgress: (Double) -> Unit = {}): Double =
        withContext(Dispatchers.IO) { measureUploadIo(onProgress) }

    // ---- QR-вход — тело для QR-картинки и разбор сканированного ----

    /** Строка, встраиваемая в QR-код. */
    fun qrPayload(code: String): String = "COCOSQR:$code"

    /**
     * Вытаскивает голый код из QR вида `COCOSQR:<code>` либо отдаёт
     * обрезанный ввод как есть.
     */
    fun parseScannedCode(raw: String?): String {
        val t = (raw ?: "").trim()
        return if (t.uppercase().startsWith("COCOSQR:")) t.substring(8).trim() else t
    }
}
