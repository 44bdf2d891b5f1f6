/*
 * Sends backend calls through one lazily built OkHttp client. Each suspend entry point moves onto
 * Dispatchers.IO, then builds a request through postJson, get or directly, and every path ends in
 * runCall. runCall turns each response into a status code plus an optional JSONObject, and any
 * thrown exception into code -1 with no body, so callers test json for null instead of catching.
 * The client's interceptor passes each outgoing URL through backendUrl before sending, and the
 * bearer token is read from CocosStore at each call. The QR helpers are plain string functions
 * that add and strip the COCOSQR: prefix.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Тонкий HTTP-клиент Android к API бэкенда. Сетевой сбой не выбрасывается,
 * а возвращается как неуспешный результат.
 */
object CocosApi {

    private const val BASE_2G = "https://service-host.example/api/2g"
    private const val BASE_PAY = "https://service-host.example/pay"
    const val ORIGIN = "https://service-host.example"

    /**
     * Content type attached to every body that postJson sends.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The backend hosts that the calls name. The setting `cocos.backend` (a JVM system property such
     * as http://127.0.0.1:8780) points all of them at another server, such as the stand-in in stubs/.
     */
    private val HOSTS = setOf("service-host.example", "vpn-service.example", "service.example")

    private fun backendUrl(url: HttpUrl): HttpUrl {
        val base = System.getProperty("cocos.backend")?.toHttpUrlOrNull() ?: return url
        if (url.host !in HOSTS) return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    /**
     * The interceptor calls backendUrl on every request, so the system property is read per call
     * rather than once when the client is built. callTimeout caps the whole call at 35 s, on top
     * of the separate connect and read limits.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().url(backendUrl(it.request().url)).build()) }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .build()
    }

    /** HTTP-код и разобранное JSON-тело ответа (code = -1 при сетевом сбое). */
    internal data class Response(val code: Int, val json: JSONObject?)

    internal fun postJson(url: String, body: JSONObject, bearer: String? = null): Response {
        /**
         * The URL string is parsed here, outside runCall's try, so a malformed URL throws from
         * this method instead of producing code -1.
         */
        val builder = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON))
        /**
         * A null bearer sends the request with no Authorization header.
         */
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        return runCall(builder.build())
    }

    internal fun get(url: String, bearer: String? = null): Response {
        // Sets no-store on the request so that a cached answer is not reused.
        val builder = Request.Builder().url(url).get()
            .header("Cache-Control", "no-store")
        if (bearer != null) builder.header("Authorization", "Bearer $bearer")
        return runCall(builder.build())
    }

    /**
     * The whole body is read as text. A blank or non-JSON body keeps the real status with json
     * null, so an HTML error page gives (500, null). A timeout or I/O failure gives (-1, null).
     */
    internal fun runCall(req: Request): Response = try {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            Response(resp.code, try { if (text.isNotBlank()) JSONObject(text) else null } catch (e: Exception) { null })
        }
    } catch (e: Exception) {
        Response(-1, null)
    }

    // ---- оплата ----

    suspend fun fetchPrices(): PricesResult = withContext(Dispatchers.IO) { loadPrices() }

    suspend fun checkPayment(orderId: String): CheckPaymentResult = withContext(Dispatchers.IO) {
        // With no saved token, this returns a failure without any network call.
        val token = CocosStore.token ?: return@withContext CheckPaymentResult(false)
        // The order id is URL-encoded, so "a b&c" is sent as a+b%26c.
        val url = "$BASE_PAY/check.php?order=" + URLEncoder.encode(orderId, "UTF-8")
        val req = Request.Builder().url(url).get().header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
        val d = runCall(req).json ?: return@withContext CheckPaymentResult(false)
        // Missing fields fall back to defaults: status becomes "", activated becomes false and
        // days_left becomes 0.
        if (d.optBoolean("ok")) CheckPaymentResult(true, d.optString("status"), d.optBoolean("activated"), d.optInt("days_left", 0))
        else CheckPaymentResult(false)
    }

    // ---- /api/sessions — регистрация устройства и список сессий ----

    suspend fun listSessions(userId: String): SessionsResult = withContext(Dispatchers.IO) { loadSessions(userId) }

    internal fun parseSessions(d: JSONObject): List<SessionItem> {
        // A missing "sessions" array gives an empty list, and entries that are not objects are
        // skipped.
        val arr = d.optJSONArray("sessions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A blank or absent device_name becomes null. A missing id or last_seen becomes 0.
            SessionItem(o.optInt("id"), o.optString("device_name").ifBlank { null }, o.optLong("last_seen"))
        }
    }

    // ---- дополнительные серверы ----

    suspend fun fetchExtraServers(): ExtraServersResult =
        withContext(Dispatchers.IO) { fetchExtraServersIo() }

    /** Кэшированные серверы. Пустой список при пустом кэше или ошибке разбора. */
    fun cachedExtraServers(): List<ExtraServer> = runCatching {
        // The return inside ifBlank leaves cachedExtraServers itself with an empty list. Malformed
        // cache JSON throws, and runCatching turns that into an empty list.
        val a = JSONArray(CocosStore.serversCache.ifBlank { return emptyList() })
        (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            ExtraServer(o.optInt("id"), o.optString("name"), o.optString("country"))
        }
    }.getOrDefault(emptyList())

    // ---- 2G-сервера — построить vless:// для выбранного сервера ----

    suspend fun activateServer(serverId: Int): ActivateServerResult = withContext(Dispatchers.IO) {
        val token = CocosStore.token
        // The token may be null, in which case postJson omits the Authorization header.
        val body = JSONObject().put("user_id", CocosStore.userId).put("server_id", serverId)
        val d = postJson("$BASE_2G/activate.php", body, bearer = token).json
            ?: return@withContext ActivateServerResult(false, error = "network")
        val vless = d.optString("vless")
        if (d.optBoolean("ok") && vless.startsWith("vless://")) return@withContext ActivateServerResult(true, vless = vless)
        ActivateServerResult(false, error = d.optString("error").ifBlank { "activate_failed" })
    }

    suspend fun fetchVkServer(): VkServerResult? = withContext(Dispatchers.IO) { fetchVkServerIo() }

    // ---- деактивировать 2G-сервера ----

    suspend fun deactivateServers() {
        // The result of the call is discarded, so the caller gets no success signal.
        withContext(Dispatchers.IO) { deactivateServersIo() }
    }

    // ---- push-уведомления ----

    suspend fun fetchNotifications(): NotifPoll = withContext(Dispatchers.IO) { fetchNotificationsIo() }

    // ---- замер скорости ----

    private const val PING_URL = "$ORIGIN/speedtest/ping.txt"
    private const val UPLOAD_URL = "$ORIGIN/speedtest/upload.php"
    /**
     * Holds a single download URL.
     */
    internal val DL_URLS = listOf(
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
        // Matching ignores case, so "cocosqr:AB12" is accepted too. substring(8) skips the
        // eight-character prefix, and the rest is trimmed again: " COCOSQR: x1 " yields "x1".
        return if (t.uppercase().startsWith("COCOSQR:")) t.substring(8).trim() else t
    }
}
