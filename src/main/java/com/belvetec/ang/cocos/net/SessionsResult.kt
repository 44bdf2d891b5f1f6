/*
 * Immutable value holding one sessions outcome.
 */
package com.belvetec.ang.cocos.net

/**
 * Defaults: every flag false, sessionId 0, limit 3, empty session list.
 */
data class SessionsResult(
    val ok: Boolean = false,
    val failed: Boolean = false,
    val limitReached: Boolean = false,
    val sessionId: Int = 0,
    val limit: Int = 3,
    val sessions: List<SessionItem> = emptyList()
)
