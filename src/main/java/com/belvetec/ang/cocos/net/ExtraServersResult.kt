package com.belvetec.ang.cocos.net

data class ExtraServersResult(val online: Boolean, val servers: List<ExtraServer> = emptyList())
