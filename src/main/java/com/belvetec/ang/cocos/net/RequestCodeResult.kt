/*
 * Reports a code request outcome with an optional error and retryAfter, both defaulting to null.
 */
package com.belvetec.ang.cocos.net

data class RequestCodeResult(
    val ok: Boolean,
    val error: String? = null,
    val retryAfter: Int? = null,
)
