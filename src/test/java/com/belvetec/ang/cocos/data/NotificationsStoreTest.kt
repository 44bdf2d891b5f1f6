/*
 * Walks NotificationsStore through one cycle: merge returns only items it has not seen, getAll
 * lists the newest first, and unreadCount follows markAllRead and later merges.
 */
package com.belvetec.ang.cocos.data

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.cocos.data.NotificationsStore.Notif
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsStoreTest {
    @Before
    fun setUp() = NotificationsStore.init(ApplicationProvider.getApplicationContext())

    @Test
    fun mergeCountsUnreadThenMarkAllReadAndDelete() {
        val a = Notif("a", "A", "body a", 1L)
        val b = Notif("b", "", "body b", 2L)
        assertEquals(listOf(a, b), NotificationsStore.merge(listOf(a, b)))
        // Merging a again returns nothing, so ids already stored are skipped.
        assertEquals(emptyList<Notif>(), NotificationsStore.merge(listOf(a)))
        // Ordered by time, 2 before 1, and b's blank title comes back filled in.
        assertEquals(listOf("b", "a"), NotificationsStore.getAll().map { it.id })
        assertEquals("Cocos VPN", NotificationsStore.getAll().first().title)
        assertEquals(2, NotificationsStore.unreadCount())

        NotificationsStore.markAllRead()
        assertEquals(0, NotificationsStore.unreadCount())
        NotificationsStore.merge(listOf(Notif("c", "C", "body c", 3L)))
        assertEquals(1, NotificationsStore.unreadCount())

        NotificationsStore.delete("c")
        assertEquals(listOf("b", "a"), NotificationsStore.getAll().map { it.id })
        // Merging c again after its deletion leaves the count at 0, so a deleted id does not come
        // back as unread.
        NotificationsStore.merge(listOf(Notif("c", "C", "body c", 3L)))
        assertEquals(0, NotificationsStore.unreadCount())
    }
}
