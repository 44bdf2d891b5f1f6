/*
 * Immutable support message; body and imageUrl may each be null.
 */
package com.belvetec.ang.cocos.net

data class SupportMsg(
    val id: Int,
    val sender: String,
    val body: String?,
    val imageUrl: String?,
    val createdAt: Long
)
