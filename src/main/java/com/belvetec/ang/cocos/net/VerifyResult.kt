/*
 * Immutable verification outcome; only ok is required, strings default to null and numbers to
 * zero.
 */
package com.belvetec.ang.cocos.net

data class VerifyResult(
    val ok: Boolean,
    val error: String? = null,
    val token: String? = null,
    val userId: String? = null,
    val email: String? = null,
    val vless: String? = null,
    val expiresAt: Long = 0,
    val daysLeft: Int = 0
)
