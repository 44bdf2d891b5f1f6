/*
 * Reports an approval outcome; error defaults to null and limitReached to false.
 */
package com.belvetec.ang.cocos.net

data class QrApproveResult(
    val ok: Boolean,
    val error: String? = null,
    val limitReached: Boolean = false,
)
