package com.belvetec.ang.cocos.net

data class ExtraServer(val id: Int, val name: String, val country: String)
