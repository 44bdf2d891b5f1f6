/*
 * Builds a scrollable About page out of stacked rounded cards, all drawn with colors read from
 * LocalCocosColors. AboutScreen lays out a title, a version card, a description card and two
 * tappable link rows, and passes one shared shape to the private Card and LinkRow helpers. The
 * link rows do not open anything themselves: each tap hands a fixed address to the caller through
 * onOpenUrl.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.LocalCocosColors

/**
 * About page: version card, app description card and policy links.
 */
@Composable
fun AboutScreen(
    version: String,
    onOpenUrl: (String) -> Unit,
) {
    // The palette is read once here, while Card and LinkRow read the same composition local
    // themselves, so every part follows whichever palette is provided above this screen.
    val c = LocalCocosColors.current
    // One shape instance goes to every card and row so their corner radius matches; the helpers
    // use it both for clipping and for the border.
    val cardShape = RoundedCornerShape(12.dp)

    // The Box lets the width-capped column be centered with align(TopCenter); on screens narrower
    // than 560dp the column simply fills the width.
    Box(modifier = Modifier.fillMaxSize()) {
        // The whole card list scrolls so the policy links stay reachable on small screens.
        Column(
            modifier =
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t("about_title"),
                modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
                color = c.text0,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            // Card content runs in a ColumnScope, so these texts and the spacer stack vertically
            // inside the card's 16dp padding.
            Card(cardShape) {
                Text(
                    t("app_version"),
                    color = c.text0,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(4.dp))
                // The caller's version is appended right after a "v", so a version of 2.3 ends the
                // line with "v2.3"; the string is not reformatted.
                Text(
                    "Cocos VPN v$version",
                    color = c.text2,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            Card(cardShape) {
                Text(
                    t("about_app_section"),
                    color = c.text0,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(8.dp))
                // A 20sp line height on 13sp text adds extra space between the wrapped lines of
                // the long description.
                Text(
                    t("about_app_long"),
                    color = c.text1,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The tap only reports the policy address to onOpenUrl; opening it is left to the
            // caller.
            LinkRow(cardShape, emoji = "🔒", label = t("privacy_policy")) {
                onOpenUrl("https://vpn-app.example/policy.html")
            }
            Spacer(Modifier.height(12.dp))
            LinkRow(cardShape, emoji = "📄", label = t("terms_of_use")) {
                onOpenUrl("https://vpn-app.example/terms.html")
            }
            // The larger bottom spacer leaves room below the last link row at the end of the
            // scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Wraps content in a full-width column whose fill and border follow the given shape. clip comes
 * before background so the fill takes the rounded corners, and padding comes last so it only
 * insets the content.
 */
@Composable
private fun Card(
    shape: Shape,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalCocosColors.current
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.bg1)
                .border(BorderStroke(1.dp, c.border), shape)
                .padding(16.dp),
        content = content,
    )
}

/**
 * Draws a full-width tappable card row. clickable sits after clip and before padding, so the press
 * ripple stays inside the rounded shape and taps on the padding area also count.
 */
@Composable
private fun LinkRow(
    shape: Shape,
    emoji: String,
    label: String,
    onClick: () -> Unit,
) {
    val c = LocalCocosColors.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.bg1)
                .border(BorderStroke(1.dp, c.border), shape)
                .clickable(onClick = onClick)
                .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The inner row keeps the emoji and label together on the left, while SpaceBetween on the
        // outer row pushes the chevron to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 15.sp)
            Spacer(Modifier.size(8.dp))
            Text(label, color = c.text0, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Text("›", color = c.text2, fontSize = 20.sp)
    }
}
