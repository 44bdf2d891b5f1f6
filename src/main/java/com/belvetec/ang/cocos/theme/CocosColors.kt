package com.belvetec.ang.cocos.theme

import androidx.compose.ui.graphics.Color

/**
 * Cocos VPN design tokens. The dark and light palettes share the same
 * semantic slots, so screens can use them without caring which mode is active.
 */
data class CocosColors(
    val bg0: Color,
    val bg1: Color,
    val bg2: Color,
    val border: Color,
    val text0: Color,
    val text1: Color,
    val text2: Color,
    val accent: Color,
    val accent2: Color,
    val success: Color,
    val danger: Color,
    val warning: Color,
    val neon: Color,
    val neonBright: Color,
    val isDark: Boolean,
)
