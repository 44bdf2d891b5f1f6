/*
 * Holds newly polled notifications and an update flag, defaulting to empty and false.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.NotificationsStore

data class NotifPoll(
    val new: List<NotificationsStore.Notif> = emptyList(),
    val hasUpdate: Boolean = false,
)
