package com.belvetec.ang.cocos.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent store of notifications, kept in SharedPreferences together
 * with the locally tracked "read" state.
 *
 * Schema (key: cocos_notifications_v1):
 *  - cache: JSON array of notification objects, sorted DESC by createdAt.
 *  - read_ids: JSON array of string ids that the user has marked read.
 *  - last_sync: timestamp of the last sync.
 */
object NotificationsStore {
    private const val PREFS = "cocos_notifications_v1"
    private const val KEY_CACHE = "cache"
    private const val KEY_READ = "read_ids"
    private const val KEY_LAST_SYNC = "last_sync"

    /**
     * init must run before any other call; without it, lastSync and setLastSync throw on the
     * uninitialized sp.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // Uses the application context so the store keeps no reference to a shorter-lived context.
        sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    data class Notif(
        val id: String,
        val title: String,
        val body: String,
        val createdAt: Long,
    )

    fun getAll(): List<Notif> {
        return try {
            val raw = sp.getString(KEY_CACHE, null) ?: return emptyList()
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing id and body read as empty strings and a missing createdAt as 0.
                Notif(
                    id = o.optString("id"),
                    title = o.optString("title").ifBlank { "Cocos VPN" },
                    body = o.optString("body"),
                    createdAt = o.optLong("createdAt"),
                )
            }
        } catch (_: Throwable) {
            // Unparseable JSON or a missing init yields an empty list instead of throwing.
            emptyList()
        }
    }

    private fun saveAll(list: List<Notif>) {
        try {
            // Keep only the 100 newest entries.
            val trimmed = list.sortedByDescending { it.createdAt }.take(100)
            val arr = JSONArray()
            for (n in trimmed) {
                arr.put(JSONObject().apply {
                    put("id", n.id); put("title", n.title); put("body", n.body); put("createdAt", n.createdAt)
                })
            }
            sp.edit().putString(KEY_CACHE, arr.toString()).apply()
        } catch (_: Throwable) {}
    }

    private fun readIds(): MutableSet<String> {
        return try {
            val raw = sp.getString(KEY_READ, null) ?: return mutableSetOf()
            val arr = JSONArray(raw)
            val s = mutableSetOf<String>()
            for (i in 0 until arr.length()) s.add(arr.optString(i))
            s
        } catch (_: Throwable) {
            mutableSetOf()
        }
    }

    private fun saveReadIds(ids: Set<String>) {
        try {
            val arr = JSONArray()
            ids.forEach { arr.put(it) }
            sp.edit().putString(KEY_READ, arr.toString()).apply()
        } catch (_: Throwable) {}
    }

    fun unreadCount(): Int {
        val read = readIds()
        return getAll().count { it.id !in read }
    }

    fun markAllRead() {
        val ids = readIds()
        getAll().forEach { ids.add(it.id) }
        saveReadIds(ids)
    }

    fun lastSync(): Long? {
        // Checking contains keeps "never synced" (null) apart from a stored 0.
        if (!sp.contains(KEY_LAST_SYNC)) return null
        return sp.getLong(KEY_LAST_SYNC, 0L)
    }

    fun setLastSync(ts: Long) {
        sp.edit().putLong(KEY_LAST_SYNC, ts).apply()
    }

    /**
     * Merges freshly-fetched notifications into the cache.
     * Returns the list of newly-arrived ones (those that weren't in the cache
     * earlier).
     */
    fun merge(fresh: List<Notif>): List<Notif> {
        if (fresh.isEmpty()) return emptyList()
        val cached = getAll()
        val existing = cached.map { it.id }.toHashSet()
        val newOnes = fresh.filter { it.id !in existing }
        if (newOnes.isEmpty()) return emptyList()
        // saveAll re-sorts and keeps only the 100 newest, so a new entry older than 100 cached
        // ones is returned here but not stored.
        saveAll(cached + newOnes)
        return newOnes
    }

    /** Hard-deletes one notification from the cache and marks the id as read. */
    fun delete(id: String) {
        saveAll(getAll().filter { it.id != id })
        // The id stays in read_ids, so if a later merge brings it back it does not count as
        // unread.
        val read = readIds(); read.add(id); saveReadIds(read)
    }

    /** Marks every cached notification as read and wipes the entire cache. */
    fun deleteAll() {
        // Ids are recorded as read before the cache is cleared, so re-fetched entries stay read.
        val read = readIds(); getAll().forEach { read.add(it.id) }
        saveReadIds(read); saveAll(emptyList())
    }
}
