package libv2ray

import org.json.JSONObject

/**
 * STAND-IN for the proxy core that the VPN service runs (a native library that no registry
 * serves): only the calls the service makes. It checks the config it is given (a vless outbound
 * with an address, a port and a user id) and keeps the running state; it carries no traffic.
 */
class CoreController {
    @Volatile
    var isRunning: Boolean = false
        private set

    /** Starts with [config] (the core's JSON) on the tun device [tunFd]; false when it can't. */
    fun startLoop(config: String, tunFd: Int): Boolean {
        val vnext = runCatching {
            JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                .takeIf { it.getString("protocol") == "vless" }!!
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        }.getOrNull() ?: return false
        val user = vnext.optJSONArray("users")?.optJSONObject(0)?.optString("id").orEmpty()
        if (tunFd < 0 || vnext.optString("address").isBlank() || vnext.optInt("port") !in 1..65535 || user.isBlank()) return false
        isRunning = true
        return true
    }

    fun stopLoop() {
        isRunning = false
    }
}
