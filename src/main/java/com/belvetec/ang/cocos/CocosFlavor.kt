package com.belvetec.ang.cocos

/** Флаг сборки: COCOS LITE (VK-вход) или FULL. */
object CocosFlavor {
    /**
     * Always true, so every build takes the LITE branches.
     */
    val LITE: Boolean get() = true

    // Ссылка-приглашение звонка VK.
    const val LITE_VK_LINK = "https://vk.com/call/join/CALL_INVITE_PLACEHOLDER"
}
