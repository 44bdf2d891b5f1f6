package com.belvetec.ang.cocos.ui.screens

/**
 * UI state of an app update: idle, downloading with progress, installing, or failed.
 */
sealed class UpdateUi {
    object Idle : UpdateUi()
    /**
     * The percent value is not clamped; any Int is accepted.
     */
    data class Downloading(val percent: Int) : UpdateUi()
    object Installing : UpdateUi()
    object Error : UpdateUi()
}
