package com.belvetec.ang.handler

import com.belvetec.ang.dto.ServerConfig
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

/** Turns share links into stored servers. */
object AngConfigManager {
    /** Servers imported with no subscription id are listed under this one. */
    const val DEFAULT_SUBSCRIPTION = "__default_subscription__"

    /**
     * Imports every vless:// link in [server] (one a line) into subscription [subid]; without
     * [append] the subscription's earlier servers go first. Returns (imported, 0).
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        val sub = subid.ifEmpty { DEFAULT_SUBSCRIPTION }
        val configs = server.orEmpty().lines().mapNotNull { parseVless(it.trim(), sub) }
        if (configs.isEmpty()) return 0 to 0
        val list = if (append) MmkvManager.decodeServerList(sub).toMutableList() else {
            MmkvManager.decodeServerList(sub).forEach { MmkvManager.removeServer(it) }
            mutableListOf()
        }
        for (c in configs) {
            val guid = UUID.randomUUID().toString().replace("-", "")
            MmkvManager.encodeServerConfig(guid, c)
            list.add(guid)
        }
        MmkvManager.encodeServerList(sub, list)
        return configs.size to 0
    }

    private fun parseVless(link: String, sub: String): ServerConfig? {
        if (!link.startsWith("vless://")) return null
        val uri = runCatching { URI(link) }.getOrNull() ?: return null
        val id = uri.rawUserInfo?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        val host = uri.host?.removePrefix("[")?.removeSuffix("]").orEmpty()
        if (id.isBlank() || host.isBlank() || uri.port !in 1..65535) return null
        val params = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val remarks = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        return ServerConfig("VLESS", remarks, host, uri.port, id, params, sub)
    }
}
