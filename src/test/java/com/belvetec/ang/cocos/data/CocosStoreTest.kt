/*
 * Checks CocosStore's sign-in flag and its day count on a store set up fresh in setUp. A blank
 * token does not count as signed in, and clearAuth drops the token but keeps the language.
 */
package com.belvetec.ang.cocos.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CocosStoreTest {
    @Before
    fun setUp() = CocosStore.init(ApplicationProvider.getApplicationContext())

    @Test
    fun signInStateFollowsTheTokenAndClearAuth() {
        // Expects no token before this test sets one.
        assertFalse(CocosStore.isAuthed)
        CocosStore.token = " "
        assertFalse(CocosStore.isAuthed)
        CocosStore.token = "tok"
        CocosStore.lang = "en"
        assertTrue(CocosStore.isAuthed)
        CocosStore.clearAuth()
        assertFalse(CocosStore.isAuthed)
        assertEquals("en", CocosStore.lang)
    }

    @Test
    fun instantDaysLeftFromExpiresAtThenCachedDays() {
        assertNull(CocosStore.instantDaysLeft())
        CocosStore.cachedDays = 7
        assertEquals(7, CocosStore.instantDaysLeft())
        // 36 hours ahead is 1.5 days, which instantDaysLeft reports as 2, so a part day counts as
        // a whole one, and a set expiresAt wins over cachedDays.
        CocosStore.expiresAt = System.currentTimeMillis() + 36 * 3_600_000L
        assertEquals(2, CocosStore.instantDaysLeft())
        // A past expiry gives 0, not a negative count.
        CocosStore.expiresAt = System.currentTimeMillis() - 1_000L
        assertEquals(0, CocosStore.instantDaysLeft())
    }
}
