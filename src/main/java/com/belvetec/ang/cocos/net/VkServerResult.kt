/*
 * Immutable pair of a peer string and an optional password.
 */
package com.belvetec.ang.cocos.net

data class VkServerResult(val peer: String, val password: String?)
