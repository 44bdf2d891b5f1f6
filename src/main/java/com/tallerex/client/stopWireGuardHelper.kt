/*
 * Returns the result of wgHelper.stopTunnel, or null without a call when wgHelper is unset.
 */
package com.tallerex.client

import com.tallerex.client.TunnelManager.wgHelper

internal suspend fun stopWireGuardHelper(): Int? {
    val h = wgHelper ?: return null
    return h.stopTunnel()
}
