/*
 * Enum of three steps, named EMAIL, CODE and QR.
 */
package com.belvetec.ang.cocos.ui.screens

internal enum class Step { EMAIL, CODE, QR }
