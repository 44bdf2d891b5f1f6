/*
 * Shows a language picker with a heading and one tappable card per supported language, each with a
 * flag, a translated name and a check mark on the current one. The screen holds no state: the
 * caller passes the active language in and gets the tapped one back through the callback.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.cocos.i18n.Lang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors

/**
 * The highlight changes only when the caller recomposes with a new current, and tapping the
 * already selected row still calls onSelect.
 */
@Composable
fun LanguageScreen(current: Lang, onSelect: (Lang) -> Unit) {
    // Theme colours come from a composition local, so both composables follow whatever palette the
    // enclosing theme provides.
    val c = LocalCocosColors.current
    Box(Modifier.fillMaxSize()) {
        // The width cap plus TopCenter keeps the list centred on wide screens; the cap comes before
        // the fill, and padding after it, so content is at most 528dp wide.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .navigationBarsPadding()
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading and row labels go through t, so they show in the language the app is
            // currently using.
            Text(
                text = t("language_label"),
                color = c.text0,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 14.dp)
            )

            // Selection is an equality check against the single current value, so at most one row
            // is marked.
            LangRow(
                flag = "\uD83C\uDDF7\uD83C\uDDFA",
                label = t("language_ru"),
                selected = current == Lang.RU,
                onClick = { onSelect(Lang.RU) }
            )
            LangRow(
                flag = "\uD83C\uDDEC\uD83C\uDDE7",
                label = t("language_en"),
                selected = current == Lang.EN,
                onClick = { onSelect(Lang.EN) }
            )
            // Leaves empty space below the last card.
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun LangRow(flag: String, label: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalCocosColors.current
    // The top padding sits outside the clip and click area, so the gap between cards is neither
    // filled nor tappable. Clipping comes before the background and clickable, so the fill and
    // ripple follow the card shape. The inner padding comes last, so the whole padded card
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(CocosShapes.card)
            .background(c.bg1)
            .border(
                BorderStroke(1.dp, if (selected) c.accent else c.border),
                CocosShapes.card
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(flag, fontSize = 22.sp)
        Spacer(Modifier.size(14.dp))
        // Weight 1f lets the label take the remaining width, which pushes the check icon to the
        // right edge.
        Text(label, color = c.text0, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (selected) {
            // Only the selected row draws the check, in the same accent colour as its border.
            Icon(Icons.Default.Check, null, tint = c.accent, modifier = Modifier.size(22.dp))
        }
    }
}
