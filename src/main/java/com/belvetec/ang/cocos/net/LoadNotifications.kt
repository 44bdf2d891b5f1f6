/*
 * Polls the notifications endpoint from a stored sync timestamp and moves that timestamp forward
 * to the server's time. Update notices set a flag, reconnect notices are dropped, and all other
 * notices are merged into NotificationsStore.
 */
package com.belvetec.ang.cocos.net

import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.data.NotificationsStore

fun fetchNotificationsIo(): NotifPoll {
    val bearer = CocosStore.token
    val since = NotificationsStore.lastSync()
    // With no sync point, the call only records a baseline (server_time, or local time if that is
    // missing) and returns an empty result, so no backlog is shown.
    if (since == null) {
        val d = CocosApi.get("https://service.example/api/notifications.php?since=${System.currentTimeMillis()}", bearer).json
        val ms = System.currentTimeMillis()
        NotificationsStore.setLastSync(d?.optLong("server_time", ms) ?: ms)
        return NotifPoll()
    }
    val ms = System.currentTimeMillis()
    val url = "https://service.example/api/notifications.php?since=$since&t=$ms"
    val json = CocosApi.get(url, bearer).json ?: return NotifPoll()
    if (!json.optBoolean("ok")) return NotifPoll()
    // A missing or non-positive server_time keeps the old sync point.
    json.optLong("server_time", 0L).takeIf { it > 0 }?.let { NotificationsStore.setLastSync(it) }
    val arr = json.optJSONArray("notifications") ?: return NotifPoll()
    if (arr.length() == 0) return NotifPoll()
    var gotUpdate = false
    val userMsgs = mutableListOf<NotificationsStore.Notif>()
    for (i in 0 until arr.length()) {
        val n = arr.optJSONObject(i) ?: continue
        // A blank type counts as info, and id 42 becomes "srv-42".
        when (n.optString("type").ifBlank { "info" }) {
            "update" -> gotUpdate = true
            "vpn_force_reconnect" -> { /* не попадает в историю */ }
            else -> userMsgs.add(NotificationsStore.Notif(
                "srv-" + n.optInt("id"),
                "Cocos VPN",
                n.optString("body"),
                n.optLong("created_at"),
            ))
        }
    }
    return NotifPoll(NotificationsStore.merge(userMsgs), gotUpdate)
}
