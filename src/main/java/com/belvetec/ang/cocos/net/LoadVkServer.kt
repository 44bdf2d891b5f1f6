/*
 * Reads the VK server address as "ip:port" and returns null on a failed reply, a blank ip or a
 * non-positive port. A blank password becomes null.
 */
package com.belvetec.ang.cocos.net

fun fetchVkServerIo(): VkServerResult? {
    val json = CocosApi.get("https://service.example/api/vk_server.php").json ?: return null
    if (!json.optBoolean("ok", false)) return null
    val ip = json.optString("ip").takeIf { it.isNotBlank() } ?: return null
    val port = json.optInt("port", 0); if (port <= 0) return null
    val password = json.optString("password").takeIf { it.isNotBlank() }
    return VkServerResult("$ip:$port", password)
}
