package com.belvetec.ang.cocos.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.belvetec.ang.R

/**
 * Bundled colour emoji font (Noto Color Emoji).
 */
val CocosEmojiFont = FontFamily(Font(R.font.noto_color_emoji))
