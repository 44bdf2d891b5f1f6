/*
 * Reusable Compose building blocks for the cocos screens: a gradient primary button, a text-only
 * ghost button, a single-line input and an error banner. Each one reads its palette from
 * LocalCocosColors at composition time, so the colours follow whatever the caller's theme
 * provides. Buttons and inputs take their shapes from CocosShapes, while the banner uses its own
 * 10dp rounded shape. The input is controlled: the caller owns the text through value and
 * onValueChange, and only the focus state is kept here.
 */
package com.belvetec.ang.cocos.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors

/** Primary button with an accent gradient background; shows a spinner while loading. */
@Composable
fun CocosPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val c = LocalCocosColors.current
    // Both gradient stops get the same alpha, so the whole fill dims. For example, enabled=true
    // with loading=true gives 0.5f, and the clickable below is switched off by the same condition.
    val alpha = if (enabled && !loading) 1f else 0.5f
    // The clip comes before the background and clickable, so both the gradient and the press
    // indication stay inside the button shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CocosShapes.button)
            .background(
                Brush.linearGradient(
                    listOf(c.accent.copy(alpha = alpha), c.accent2.copy(alpha = alpha)),
                ),
            )
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label entirely. The 52dp minimum height keeps
        // the button from shrinking when the text disappears.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Text-only ghost button. */
@Composable
fun CocosGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    soft: Boolean = false,
) {
    val c = LocalCocosColors.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = c.text1.copy(alpha = when {
                // The disabled state takes precedence over soft. For example, enabled=false with
                // soft=true gives 0.4f, not 0.7f.
                !enabled -> 0.4f
                soft -> 0.7f
                else -> 1f
            }),
            fontSize = 13.sp,
        )
    }
}

/**
 * Single-line text input: bg2 fill and a thin border that animates to the
 * accent colour on focus. [centered], [fontSize] and [letterSpacingEm]
 * adjust the text layout.
 */
@Composable
fun CocosInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    /** center the text and the placeholder */
    centered: Boolean = false,
    fontSize: Int = 16,
    letterSpacingEm: Float = 0f,
) {
    val c = LocalCocosColors.current
    // The same remembered source is passed to BasicTextField below, so the focus collected here is
    // the field's own focus. Because it is remembered, it survives recomposition instead of being
    // recreated each time.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The border fades between c.border and c.accent as focus changes, rather than switching
    // instantly.
    val borderColor by animateColorAsState(
        targetValue = if (focused) c.accent else c.border,
        label = "border",
    )
    // Used by both the outer Box and the decoration box, so the field and its placeholder sit in
    // the same position.
    val contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CocosShapes.input)
            .background(c.bg2)
            .border(BorderStroke(1.dp, borderColor), CocosShapes.input),
        contentAlignment = contentAlignment,
    ) {
        // The padding is applied on the field's own modifier, so the padded area belongs to the
        // text field rather than to the outer Box.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            enabled = enabled,
            textStyle = TextStyle(
                color = c.text0,
                fontSize = fontSize.sp,
                fontWeight = if (centered) FontWeight.SemiBold else FontWeight.Normal,
                letterSpacing = letterSpacingEm.em,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(c.accent),
            decorationBox = { inner ->
                Box(contentAlignment = contentAlignment) {
                    // The placeholder appears only while the value is empty. Both it and inner()
                    // share one Box, so the cursor draws on top of the placeholder text instead of
                    // beside it.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            // fill the box so centered alignment matches the
                            // text field's own textAlign
                            modifier = Modifier.fillMaxWidth(),
                            color = c.text2,
                            fontSize = fontSize.sp,
                            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                        )
                    }
                    // inner() must be called on every composition, because it is the actual
                    // editable text. Leaving it out would leave the field with no visible or
                    // editable content.
                    inner()
                }
            },
        )
    }
}

/** Error banner with danger-coloured fill, border and text. */
@Composable
fun CocosError(text: String, modifier: Modifier = Modifier) {
    val c = LocalCocosColors.current
    // One danger colour provides three layers: a 0.1 alpha fill, a 0.25 alpha border and
    // full-strength text. The same 10dp shape is used for both the clip and the border so their
    // edges line up.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.danger.copy(alpha = 0.1f))
            .border(1.dp, c.danger.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is centred both by the Box's contentAlignment and by textAlign. This keeps
        // wrapped lines centred too.
        Text(
            text,
            color = c.danger,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
