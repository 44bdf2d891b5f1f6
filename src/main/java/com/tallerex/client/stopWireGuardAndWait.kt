/*
 * Stops the tunnel through wgHelper and returns null when there is no helper.
 */
package com.tallerex.client

import com.tallerex.client.TunnelManager.wgHelper

internal suspend fun stopWireGuardAndWait(): Int? {
    val h = wgHelper ?: return null
    return h.stopTunnel()
}
