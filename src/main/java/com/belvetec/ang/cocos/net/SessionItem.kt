/*
 * Describes one session by an integer id, a nullable deviceName and a Long lastSeen value.
 */
package com.belvetec.ang.cocos.net

data class SessionItem(
    val id: Int,
    val deviceName: String?,
    val lastSeen: Long,
)
