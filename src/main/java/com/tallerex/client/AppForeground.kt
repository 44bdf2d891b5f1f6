package com.tallerex.client

/** Whether the app's UI is in front; coming back to it resumes a tunnel whose client died meanwhile. */
object AppForeground {
    @Volatile
    var isForeground = false
        private set

    fun setForeground(foreground: Boolean) {
        isForeground = foreground
        if (foreground && TunnelManager.running.value && TunnelManager.process?.isAlive != true) TunnelManager.resume()
    }
}
