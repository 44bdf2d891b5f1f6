package com.belvetec.ang.dto

/** One imported server: a vless share link taken apart, as the core and the screens read it. */
data class ServerConfig(
    val configType: String,
    val remarks: String,
    val server: String,
    val port: Int,
    val id: String,
    val params: Map<String, String> = emptyMap(),
    val subscriptionId: String = "",
)
