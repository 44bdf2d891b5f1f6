/*
 * Checks DiagLog's file: a tagged line reads back as [tag] message, a clear leaves a cleared
 * marker, and an oversized file is cut from the front.
 */
package com.belvetec.ang.handler

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagLogTest {
    @Test
    fun applicationInitsTheFileThatLogReadAndClearUse() {
        DiagLog.log("T", "hello diag")
        assertTrue(DiagLog.readAll().contains("[T] hello diag"))
        DiagLog.clear()
        val after = DiagLog.readAll()
        assertFalse(after.contains("hello diag"))
        assertTrue(after.contains("LOGS CLEARED"))
    }

    @Test
    fun fileIsTrimmedPastItsSize() {
        DiagLog.clear()
        val line = "x".repeat(4_000)
        // 200 lines of 4,000 bytes come to about 800,000 bytes, so reading back under 310,000
        // bytes proves the trim.
        repeat(200) { DiagLog.append(line) }
        val all = DiagLog.readAll()
        assertTrue(all.startsWith("…(старые записи обрезаны)…"))
        assertTrue(all.toByteArray().size < 310_000)
    }
}
