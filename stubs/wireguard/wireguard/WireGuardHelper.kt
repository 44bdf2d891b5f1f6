package wireguard

import android.content.Context

/**
 * STAND-IN for the WireGuard backend (native and device-only): the members TunnelManager calls.
 * It checks the config it is given ([Interface] with a private key and an address, [Peer] with a
 * public key and an endpoint) and keeps the tunnel's state; it carries no traffic.
 */
class WireGuardHelper(@Suppress("UNUSED_PARAMETER") context: Context) {
    @Volatile
    var config: String? = null
        private set

    fun startTunnel(configStr: String) {
        val sections = configStr.lines().map { it.trim() }.filter { it.isNotEmpty() }
        fun has(section: String, key: String): Boolean {
            val start = sections.indexOf("[$section]")
            if (start < 0) return false
            return sections.drop(start + 1).takeWhile { !it.startsWith("[") }
                .any { it.substringBefore('=').trim() == key && it.substringAfter('=', "").isNotBlank() }
        }
        require(has("Interface", "PrivateKey") && has("Interface", "Address")) { "bad [Interface]" }
        require(has("Peer", "PublicKey") && has("Peer", "Endpoint")) { "bad [Peer]" }
        config = configStr
    }

    /** 0 when a running tunnel was stopped, 1 when none was up. */
    fun stopTunnel(): Int = if (config != null) 0.also { config = null } else 1

    fun reloadTunnel() {
        config?.let { startTunnel(it) }
    }
}
