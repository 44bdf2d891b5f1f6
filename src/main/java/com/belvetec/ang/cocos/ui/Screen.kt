package com.belvetec.ang.cocos.ui

/**
 * Private to this file, so no other file can name these screens.
 */
private enum class Screen {
    CONNECT, ACCOUNT, SETTINGS, SUPPORT, ROUTING, SPEEDTEST, NOTIFICATIONS, SESSIONS, SERVERS, LANGUAGE, ABOUT, VK, LOGS
}
