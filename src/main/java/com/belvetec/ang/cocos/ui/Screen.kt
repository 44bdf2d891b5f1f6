/*
 * Lists the screen identifiers as a fixed set of enum constants.
 */
package com.belvetec.ang.cocos.ui

internal enum class Screen {
    CONNECT, ACCOUNT, SETTINGS, SUPPORT, ROUTING, SPEEDTEST, NOTIFICATIONS, SESSIONS, SERVERS, LANGUAGE, ABOUT, VK, LOGS
}
