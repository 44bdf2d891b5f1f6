/*
 * Carries a created code and its expiresAt, which defaults to zero, plus an optional error.
 */
package com.belvetec.ang.cocos.net

data class QrCreateResult(
    val ok: Boolean,
    val code: String? = null,
    val expiresAt: Long = 0L,
    val error: String? = null,
)
