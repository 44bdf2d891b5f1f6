/*
 * Renders the settings screen as a scrollable column of tappable cards, each of which only invokes
 * the navigation callback the caller passed in. A logout button sits in the header, and a
 * confirmation overlay is drawn over the same screen. The routing flag and the unread count decide
 * which cards get the pulsing danger border and blinking dot. `CocosFlavor.LITE` removes the
 * speed, language and logs cards. Logout is two-step: the header button only sets local state that
 * shows `ConfirmDialog`, and only its confirm action calls `onLogout`.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.cocos.CocosFlavor
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.Lang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.CocosEmojiFont
import com.belvetec.ang.cocos.theme.LocalCocosColors

/**
 * Settings — cards: emoji + title + subtitle + chevron.
 * Attention (danger stroke + blinking dot): routing needs attention or unread notifications.
 */
@Composable
fun SettingsScreen(
    lang: Lang,
    routingNeedsAttention: Boolean,
    notificationsUnread: Int,
    onBack: () -> Unit,
    onOpenRouting: () -> Unit,
    onOpenSpeed: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSessions: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenLogs: () -> Unit,
    onLogout: () -> Unit,
) {
    val c = LocalCocosColors.current
    // `remember` has no keys, so the ID is read once when the screen enters composition; a later
    // change in `CocosStore.userId` shows only after the screen is recreated.
    val userId = remember { CocosStore.userId }
    // Plain `remember`, not `rememberSaveable`, so an open logout dialog closes on recreation (for
    // example, on rotation).
    var showLogoutConfirm by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        // Modifier order matters here. `fillMaxSize` followed by `widthIn(max = 560.dp)` fills up
        // to 560dp wide, and `align(TopCenter)` centres that column on wider screens. The 16dp
        // padding then comes inside that width.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .widthIn(max = 560.dp)
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 14.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // `weight(1f)` gives the title block all width left after the fixed 40dp logout
                // button, so a long title cannot push the button off-screen.
                Column(Modifier.weight(1f)) {
                    Text(t("settings_title"), color = c.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // A blank ID hides the whole line rather than showing an empty "ID: " label.
                    if (userId.isNotBlank()) {
                        Text("ID: $userId", color = c.text2, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
                // The click only raises `showLogoutConfirm`; `onLogout` itself is reached solely
                // through the dialog's confirm action.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.danger.copy(alpha = 0.08f))
                        .border(1.dp, c.danger.copy(alpha = 0.30f), RoundedCornerShape(12.dp))
                        .clickable { showLogoutConfirm = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Logout,
                        contentDescription = t("logout"),
                        tint = c.danger,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // One flag drives both the subtitle key and the attention styling, so the warning text
            // and the red border appear together.
            SettingsCard(
                emoji = "🌐", title = t("routing_label"),
                sub = t(if (routingNeedsAttention) "routing_sub_need" else "routing_sub_default"),
                attention = routingNeedsAttention, onClick = onOpenRouting,
            )
            Spacer(Modifier.height(12.dp))
            // Speed test — Full only.
            if (!CocosFlavor.LITE) {
                SettingsCard(emoji = "⚡", title = t("speed_label"), sub = t("speed_sub"), onClick = onOpenSpeed)
                Spacer(Modifier.height(12.dp))
            }
            // Example: 3 unread gives the `notifications_sub_new` text followed by " 3", plus
            // attention styling. Zero or a negative count falls back to the default subtitle with
            // no attention.
            val notifSub = if (notificationsUnread > 0) "${t("notifications_sub_new")} $notificationsUnread"
                           else t("notifications_sub_default")
            SettingsCard(
                emoji = "🔔", title = t("notifications_label"), sub = notifSub,
                attention = notificationsUnread > 0, onClick = onOpenNotifications,
            )
            Spacer(Modifier.height(12.dp))
            SettingsCard(emoji = "📱", title = t("sessions_label"), sub = t("sessions_sub"), onClick = onOpenSessions)
            Spacer(Modifier.height(12.dp))
            SettingsCard(emoji = "📡", title = t("srv_title"), sub = t("direct_connection"), onClick = onOpenServers)
            Spacer(Modifier.height(12.dp))
            // Language — Full only.
            if (!CocosFlavor.LITE) {
                // Any language other than `Lang.RU` shows the English label.
                SettingsCard(
                    emoji = "🌍", title = t("language_label"),
                    sub = if (lang == Lang.RU) t("language_ru") else t("language_en"),
                    onClick = onOpenLanguage,
                )
                Spacer(Modifier.height(12.dp))
            }
            SettingsCard(emoji = "ℹ️", title = t("about_label"), sub = t("about_sub"), onClick = onOpenAbout)
            // Logs — Full only.
            if (!CocosFlavor.LITE) {
                // The gap is placed before the logs card rather than after the about card, so a
                // LITE build ends on about with only the final 24dp spacer.
                Spacer(Modifier.height(12.dp))
                SettingsCard(emoji = "🧾", title = t("logs_label"), sub = t("logs_sub"), onClick = onOpenLogs)
            }
            Spacer(Modifier.height(24.dp))
        }

        // The dialog is emitted after the column inside the same `Box`, so it is drawn on top of
        // the cards and receives touches first.
        if (showLogoutConfirm) {
            // Confirm hides the dialog before calling `onLogout`. Cancel and a tap on the scrim
            // only hide it.
            ConfirmDialog(
                emoji = "🚪",
                title = t("logout_confirm_title"),
                desc = t("logout_confirm_desc"),
                confirmLabel = t("logout"),
                cancelLabel = t("cancel"),
                onConfirm = {
                    showLogoutConfirm = false
                    onLogout()
                },
                onCancel = { showLogoutConfirm = false },
            )
        }
    }
}

@Composable
private fun SettingsCard(
    emoji: String,
    title: String,
    sub: String,
    attention: Boolean = false,
    onClick: () -> Unit,
) {
    val c = LocalCocosColors.current
    // The infinite transition exists only while `attention` is true and is disposed when the flag
    // turns false. Alpha runs 0.35 → 0.70 in 800ms and back in reverse, indefinitely.
    val stroke = if (attention) {
        val tr = rememberInfiniteTransition(label = "att")
        val a by tr.animateFloat(
            0.35f, 0.70f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "attA",
        )
        c.danger.copy(alpha = a)
    } else c.border

    // `clip` precedes `background` and `clickable`, so the fill and the ripple follow the card
    // shape. `padding` comes after `clickable`, so the whole card, including its padding, is the
    // tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CocosShapes.card)
            .background(c.bg1)
            .border(1.dp, stroke, CocosShapes.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Emoji — own font, no emoji-compat replacement.
        Text(
            emoji, fontSize = 17.sp, fontFamily = CocosEmojiFont,
            style = androidx.compose.ui.text.TextStyle(
                platformStyle = androidx.compose.ui.text.PlatformTextStyle(
                    emojiSupportMatch = androidx.compose.ui.text.EmojiSupportMatch.None,
                ),
            ),
        )
        Spacer(Modifier.width(12.dp))
        // The inner column uses `weight(1f, fill = false)`. It takes only its text width, which
        // keeps the blinking dot right after the text instead of at the far edge. Long text can
        // still grow until the chevron.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f, fill = false)) {
                Text(title, color = c.text0, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(sub, color = c.text2, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
            }
            if (attention) {
                Spacer(Modifier.width(6.dp))
                BlinkingDot()
            }
        }
        // The chevron is plain text, drawn in the subtitle colour.
        Text("›", color = c.text2, fontSize = 20.sp)
    }
}

@Composable
private fun BlinkingDot() {
    val c = LocalCocosColors.current
    val tr = rememberInfiniteTransition(label = "dot")
    // Alpha runs 1 → 0.45 over 1100ms and back, a different period from the 800ms card border
    // pulse.
    val a by tr.animateFloat(1f, 0.45f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "dotA")
    // `RoundedCornerShape(50)` means 50 percent corners, which turns the 9dp box into a circle.
    Box(
        modifier = Modifier
            .size(9.dp)
            .alpha(a)
            .clip(RoundedCornerShape(50))
            .background(c.danger),
    )
}

/** App-style centered confirm dialog (used for logout). */
@Composable
private fun ConfirmDialog(
    emoji: String,
    title: String,
    desc: String,
    confirmLabel: String,
    cancelLabel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = LocalCocosColors.current
    // The scrim fills the screen's root `Box` at 80% black, and any tap on it counts as cancel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.80f))
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // `widthIn(max = 340.dp)` applies before the 24dp horizontal padding. The clipped, filled
        // card is therefore at most 340 − 48 = 292dp wide, with the margin taken from inside the
        // cap.
        Column(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .padding(horizontal = 24.dp)
                .clip(CocosShapes.card)
                .background(c.bg1)
                .border(1.dp, c.border, CocosShapes.card)
                .clickable(interactionSource = null, indication = null) {}   // taps on the card stay off the scrim
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Unlike `SettingsCard`, this emoji uses the default font and emoji settings.
            Text(emoji, fontSize = 36.sp)
            Spacer(Modifier.height(12.dp))
            Text(title, color = c.text0, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(desc, color = c.text2, fontSize = 13.sp)
            Spacer(Modifier.height(20.dp))
            // The confirm action is the filled danger-coloured button, and the cancel button below
            // is only outlined.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.danger)
                    .clickable(onClick = onConfirm)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(confirmLabel, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
            // This button calls the same `onCancel` as the scrim, so both ways of dismissing
            // behave identically.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, c.border, RoundedCornerShape(12.dp))
                    .clickable(onClick = onCancel)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(cancelLabel, color = c.text1, fontSize = 15.sp)
            }
        }
    }
}
