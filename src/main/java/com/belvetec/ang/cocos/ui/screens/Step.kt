package com.belvetec.ang.cocos.ui.screens

/**
 * Ordinals follow declaration order: EMAIL, CODE, then QR.
 */
private enum class Step { EMAIL, CODE, QR }
