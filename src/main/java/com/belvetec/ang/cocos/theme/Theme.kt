/*
 * Builds the app theme: it picks one of two fixed palettes by darkTheme (the system setting by
 * default), maps a few of that palette's slots onto a Material 3 colour scheme and typography, and
 * publishes the full palette through LocalCocosColors. Composables inside CocosTheme can read both
 * MaterialTheme and LocalCocosColors.current. The two always agree on dark or light mode because
 * both are built from the same palette.
 */
package com.belvetec.ang.cocos.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val DarkCocosColors = CocosColors(
    bg0 = Color(0xFF0B0D12),
    bg1 = Color(0xFF11141B),
    bg2 = Color(0xFF181C26),
    border = Color(0xFF232836),
    text0 = Color(0xFFF3F5FA),
    text1 = Color(0xFFAAB1C0),
    text2 = Color(0xFF6B7385),
    accent = Color(0xFF4F8CFF),
    accent2 = Color(0xFF6AA1FF),
    success = Color(0xFF2ECC71),
    danger = Color(0xFFFF5A5A),
    warning = Color(0xFFFFB547),
    neon = Color(0xFF00C47A),
    neonBright = Color(0xFF00FF9D),
    isDark = true,
)

val LightCocosColors = CocosColors(
    bg0 = Color(0xFFF4F6FB),
    bg1 = Color(0xFFFFFFFF),
    bg2 = Color(0xFFEEF1F7),
    border = Color(0xFFDDE2EC),
    text0 = Color(0xFF0F1320),
    text1 = Color(0xFF4A5160),
    text2 = Color(0xFF8A92A3),
    accent = Color(0xFF3066F0),
    accent2 = Color(0xFF4F82FF),
    success = Color(0xFF1AAA55),
    danger = Color(0xFFE63946),
    warning = Color(0xFFD68A1D),
    neon = Color(0xFF00B870),
    neonBright = Color(0xFF00D488),
    isDark = false,
)

val DarkBgTop = Color(0xFF1A2034)
val LightBgTop = Color(0xFFE6ECFA)

/**
 * As a static local, a change in the provided palette recomposes the whole subtree instead of
 * tracking individual readers; code outside any CocosTheme gets the dark palette as the default.
 */
val LocalCocosColors = staticCompositionLocalOf { DarkCocosColors }

/**
 * Text colours come from the palette, so text follows the active mode; text styles not listed here
 * keep their Material 3 defaults.
 */
private fun cocosTypography(c: CocosColors): Typography = Typography(
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        color = c.text0,
    ),
    bodyLarge = TextStyle(fontSize = 16.sp, color = c.text0),
    bodyMedium = TextStyle(fontSize = 14.sp, color = c.text0),
    bodySmall = TextStyle(fontSize = 13.sp, color = c.text1),
    labelSmall = TextStyle(fontSize = 11.sp, color = c.text2),
)

@Composable
fun CocosTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val cocos = if (darkTheme) DarkCocosColors else LightCocosColors
    // Only seven Material slots are overridden and the rest keep darkColorScheme or
    // lightColorScheme defaults, so this branch still matters even though both calls get identical
    // arguments.
    val m3 = if (darkTheme) {
        darkColorScheme(
            primary = cocos.accent,
            onPrimary = Color.White,
            background = cocos.bg0,
            onBackground = cocos.text0,
            surface = cocos.bg1,
            onSurface = cocos.text0,
            error = cocos.danger,
        )
    } else {
        lightColorScheme(
            primary = cocos.accent,
            onPrimary = Color.White,
            background = cocos.bg0,
            onBackground = cocos.text0,
            surface = cocos.bg1,
            onSurface = cocos.text0,
            error = cocos.danger,
        )
    }
    // The palette is provided outside MaterialTheme, so content sees both.
    CompositionLocalProvider(LocalCocosColors provides cocos) {
        MaterialTheme(
            colorScheme = m3,
            typography = cocosTypography(cocos),
            content = content,
        )
    }
}
