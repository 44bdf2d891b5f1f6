/*
 * Immutable update outcome; only available has no default value.
 */
package com.belvetec.ang.cocos.net

data class UpdateResult(
    val available: Boolean,
    val versionName: String? = null,
    val versionCode: Long = 0,
    val url: String? = null,
    val notes: String? = null
)
