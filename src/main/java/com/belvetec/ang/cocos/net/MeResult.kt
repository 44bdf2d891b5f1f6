package com.belvetec.ang.cocos.net

data class MeResult(
    val unauthorized: Boolean = false,
    val userId: String? = null,
    val email: String? = null,
    val expiresAt: Long = 0,
    val daysLeft: Int = 0,
    val vless: String? = null,
    val hasSubscription: Boolean = false,
    val isBlocked: Boolean = false,
    val speedLimitMbps: Int = 0
)
