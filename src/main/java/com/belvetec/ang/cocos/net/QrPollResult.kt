/*
 * Requires ok and status; the other fields default to null, or to zero for expiresAt and daysLeft.
 */
package com.belvetec.ang.cocos.net

data class QrPollResult(
    val ok: Boolean,
    val status: String,
    val token: String? = null,
    val userId: String? = null,
    val email: String? = null,
    val vless: String? = null,
    val expiresAt: Long = 0L,
    val daysLeft: Int = 0,
)
