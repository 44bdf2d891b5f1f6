/*
 * Holds an ok flag plus optional vless and error strings, both null unless given.
 */
package com.belvetec.ang.cocos.net

data class ActivateServerResult(
    val ok: Boolean,
    val vless: String? = null,
    val error: String? = null,
)
