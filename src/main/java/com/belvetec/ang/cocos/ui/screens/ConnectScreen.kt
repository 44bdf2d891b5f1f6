/*
 * Renders the VPN power screen: a header with a settings gear and a subscription badge, a central
 * power button with status text, an optional update button, and a "go to bot" button at the
 * bottom. ConnectScreen computes one flag, needsRouting, and feeds it to the gear's pulse and dot,
 * to the power button's dimming and to the status line. The VK flags override the power button's
 * look through forceConnected and forceConnecting, without changing the status text. All user
 * actions leave through the callbacks, and the only state held here is animation state. Colors
 * come from LocalCocosColors, and strings come from t() with the language in LocalLang.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.cocos.i18n.Lang
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.daysWord
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.vpn.VpnController

/**
 * Power screen. The update button sits on an accent gradient,
 * "Перейти в бота" is styled as a calm secondary action, and a top-left
 * settings gear opens the settings.
 */
@Composable
fun ConnectScreen(
    status: VpnController.VpnStatus,
    subDays: Int?,
    updateAvailable: Boolean,
    updateProgress: UpdateUi,
    routingConfigured: Boolean,
    onPowerClick: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onUpdateClick: () -> Unit,
    settingsAttention: Boolean = false,
    /** Country of the active server; shows a flag in SubDaysBadge.
     *  null when no country is known. */
    activeServerCountry: String? = null,
    /** VK state: the power button shows the connected look and the badge
     *  shows the VK logo. */
    vkActive: Boolean = false,
    /** VK connecting state: the power button shows the connecting look. */
    vkConnecting: Boolean = false,
) {
    val c = LocalCocosColors.current
    val lang = LocalLang.current
    // Only CONNECTED counts here, so needsRouting can still be true during CONNECTING,
    // DISCONNECTING or ERROR.
    val connected = status.state == VpnController.State.CONNECTED
    // Routing must be configured before connecting: until then the power
    // button is dimmed and the settings gear pulses.
    val needsRouting = !routingConfigured && !connected && !vkActive

    // The layout is a header row, then a middle column with weight 1f that takes all remaining
    // height, then the update and bot buttons, which therefore sit at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // Header: gear (left) + status pill (right), one line.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Gear drawn in neon with a pulsing alpha while routing still
            // needs to be configured.
            val pulse = rememberInfiniteTransition(label = "gear")
            // The transition runs all the time and swings a from 0.35 to 1 and back every 700 ms.
            // Its value is only applied to the gear while needsRouting is true; otherwise the
            // alpha is a fixed 1f.
            val a by pulse.animateFloat(
                initialValue = 0.35f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(700), repeatMode = RepeatMode.Reverse,
                ),
                label = "gearPulse",
            )
            // Settings block marker:
            //  - neon pulsing → routing missing, must configure first
            //  - small red dot→ routing missing or settings need attention
            //  - dim outline  → neutral state
            val dotAttention = settingsAttention || needsRouting
            // This outer Box has no size of its own, so it wraps the 44 dp gear, and the dot's
            // TopEnd alignment places it on the gear's corner.
            Box {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .alpha(if (needsRouting) a else 1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.bg2)
                        .border(1.dp, if (needsRouting) c.neon else c.border, RoundedCornerShape(12.dp))
                        .clickable(onClick = onOpenSettings),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = t("settings_title"),
                        modifier = Modifier.size(22.dp),
                        tint = if (needsRouting) c.neon else c.text0,
                    )
                }
                // The dot also appears for settingsAttention alone, even when routing is
                // configured and the gear itself is drawn neutral.
                if (dotAttention) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(c.danger),
            )
        }
            }
            // The badge may emit nothing. In that case SpaceBetween leaves only the gear, at the
            // start of the row.
            SubDaysBadge(subDays, lang, activeServerCountry, vkActive)
        }

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // locked only dims the button. Taps still reach onPowerClick, because PowerButton
            // disables clicks only during a transition.
            PowerButton(
                status = status,
                locked = needsRouting,
                // VK shows the connected look, unless it is still
                // connecting — then the connecting look.
                forceConnected = vkActive && !vkConnecting,
                forceConnecting = vkConnecting,
                onClick = onPowerClick,
            )

            Spacer(Modifier.height(24.dp))

            // The branches are checked in order, so the routing hint replaces every connection
            // state. The else branch covers ERROR and any other state.
            val statusText = when {
                needsRouting -> t("configure_routing_first")
                status.state == VpnController.State.DISCONNECTED -> t("st_disconnected")
                status.state == VpnController.State.CONNECTING -> t("st_connecting")
                status.state == VpnController.State.CONNECTED -> t("st_connected")
                status.state == VpnController.State.DISCONNECTING -> t("st_disconnecting")
                else -> t("st_error")
            }
            // Only the routing hint uses the warning color; every connection state uses the normal
            // text color.
            Text(
                statusText,
                color = if (needsRouting) c.warning else c.text0,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The detail line needs three things: no routing hint, state ERROR, and a non-null
            // error code. It passes through mapVpnError, so the raw code is never shown.
            if (!needsRouting && status.state == VpnController.State.ERROR && status.error != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    mapVpnError(status.error, lang),
                    color = c.danger,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Update button when an update is available.
        if (updateAvailable) {
            // UpdateButton disables its own clicks while a download or install is running. Callers
            // only decide whether it appears.
            UpdateButton(updateProgress, onUpdateClick)
            Spacer(Modifier.height(10.dp))
        }

        // "Перейти в бота" — secondary, calm.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(CocosShapes.button)
                .background(c.bg2)
                .border(1.dp, c.border, CocosShapes.button)
                .clickable(onClick = onOpenAccount),
            contentAlignment = Alignment.Center,
        ) {
            Text(t("go_to_bot"), color = c.text0, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Update button on an accent gradient; its alpha pulses while idle. */
@Composable
private fun UpdateButton(ui: UpdateUi, onClick: () -> Unit) {
    val c = LocalCocosColors.current
    val pulse = rememberInfiniteTransition(label = "pulse")
    val a by pulse.animateFloat(
        initialValue = 0.85f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900), repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )
    // Downloading and Installing count as busy. In both, clickable(enabled = false) drops taps, so
    // a second update cannot start.
    val busy = ui is UpdateUi.Downloading || ui is UpdateUi.Installing
    // Example: Downloading with percent 42 gives t("downloading") + " 42%". The else branch covers
    // Idle and any other UpdateUi case.
    val label = when (ui) {
        is UpdateUi.Downloading -> t("downloading") + " " + ui.percent + "%"
        is UpdateUi.Installing -> t("installing")
        is UpdateUi.Error -> t("update_error")
        else -> t("update_available_short")
    }
    // Only Idle gets the 0.85 to 1 alpha pulse. Error and the busy states are drawn at full alpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(if (ui is UpdateUi.Idle) a else 1f)
            .clip(CocosShapes.button)
            .background(
                Brush.linearGradient(
                    listOf(c.accent, c.accent2),
                ),
            )
            .clickable(enabled = !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner appears only while installing. Downloading shows progress through the
            // percentage in the label instead.
            if (ui is UpdateUi.Installing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws the pill in the header's right corner from three optional inputs. When days is null, no
 * country is known and VK is off, it returns without emitting anything. The VK logo takes
 * precedence over the flag, and the days part with its colored dot appears only when days is
 * known.
 */
@Composable
private fun SubDaysBadge(days: Int?, lang: Lang, activeServerCountry: String? = null, vkActive: Boolean = false) {
    val c = LocalCocosColors.current
    // The pill is shown whenever we know ANY of: days, the
    // activeServerCountry, or vkActive. It carries an optional
    // VK logo or flag plus optional days-text:
    //   - days==null && no flag && !vk → nothing.
    //   - vkActive → VK logo.
    //   - otherwise a country flag, if known.
    //   - days!=null → dot + text, urgency coloring (red ≤3 days or expired).
    val hasFlag = !activeServerCountry.isNullOrBlank()
    if (days == null && !hasFlag && !vkActive) return
    // A null days falls back to 1, so a missing count is never treated as expired. Example: days 0
    // or -2 gives expired.
    val expired = (days ?: 1) <= 0
    // urgent needs a known count. Example: 3 days turns the pill red, 4 days keeps it green, and a
    // pill showing only a flag is never urgent.
    val urgent = days != null && (expired || days <= 3)
    val dot = if (urgent) c.danger else c.success
    val bg = if (urgent) c.danger.copy(alpha = 0.12f) else c.bg2
    val brd = if (urgent) c.danger.copy(alpha = 0.45f) else c.border
    val fg = if (urgent) c.danger else c.text0
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp) /* pill */)
            .background(bg)
            .border(androidx.compose.foundation.BorderStroke(1.dp, brd), RoundedCornerShape(999.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (vkActive) {
            // Tint Unspecified keeps the drawable's own colors.
            androidx.compose.material3.Icon(
                painterResource(R.drawable.ic_vk_logo),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified,
            )
            // The gap after the logo is 0 dp when no days text follows, so the pill does not end
            // with empty space.
            Spacer(Modifier.width(if (days != null) 8.dp else 0.dp))
        } else if (hasFlag) {
            // This branch is reached only when vkActive is false and the country string is
            // non-blank.
            Text(
                text = GeoCoords.flagEmoji(activeServerCountry),
                fontSize = 15.sp,
            )
            Spacer(Modifier.width(if (days != null) 8.dp else 0.dp))
        }
        if (days != null) {
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(6.dp))
            // Example: days 5 gives "5 " plus daysWord(5, lang). Expired counts show a fixed
            // phrase instead of a number.
            val label = if (expired) t("days_expired") else "$days " + daysWord(days, lang)
            Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Works out the connected, transitioning and error flags from the status and the two force flags.
 * It then animates the border, icon and background toward colors chosen from those flags, and adds
 * a breathing glow and a scale pulse during transitions.
 */
@Composable
private fun PowerButton(
    status: VpnController.VpnStatus,
    locked: Boolean = false,
    forceConnected: Boolean = false,
    forceConnecting: Boolean = false,
    onClick: () -> Unit,
) {
    val c = LocalCocosColors.current
    val state = status.state
    // forceConnected shows the "connected" look and suppresses the connecting
    // state; DISCONNECTING still counts as a transition.
    val isConnected = state == VpnController.State.CONNECTED || forceConnected
    val isConnecting = state == VpnController.State.CONNECTING || forceConnecting
    val isDisconnecting = state == VpnController.State.DISCONNECTING
    // forceConnected cancels a connecting state from either source. Example: state CONNECTING with
    // forceConnected gives isConnected true and isTransitioning false. DISCONNECTING still
    // transitions, and in that case isConnected is true as well.
    val isTransitioning = (isConnecting && !forceConnected) || isDisconnecting
    val isError = state == VpnController.State.ERROR

    // Colors for transitions.
    val neon = Color(0xFF00FF9D)   // goes in → neon green
    val danger = Color(0xFFFF8A3D) // goes out → orange
    val pulse = rememberInfiniteTransition(label = "power")
    val a by pulse.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(850),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // Orange marks only the way out. Connecting and the glow of a connected button use neon.
    val procColor = if (isDisconnecting) danger else neon

    // Border color with a smooth transition.
    val borderTarget = when {
        // Order matters: when isConnected and isTransitioning are both true, as in DISCONNECTING
        // with forceConnected, the border stays neon. The same order applies to the icon color
        // below.
        isConnected -> neon
        isTransitioning -> procColor
        isError -> c.danger
        else -> c.border
    }
    val borderColor by animateColorAsState(borderTarget, tween(300), label = "border")

    val iconTarget = when {
        isConnected -> neon
        isTransitioning -> procColor
        isError -> c.danger
        else -> c.text2
    }
    val iconColor by animateColorAsState(iconTarget, tween(300), label = "icon")
    // The dark green fill covers connecting as well as connected, including the forced states.
    // DISCONNECTING and ERROR use bg2.
    val bgTarget = if (isConnected || isConnecting) Color(0xFF0A1F17) else c.bg2
    val bgColor by animateColorAsState(bgTarget, tween(300), label = "bg")

    // Outer glow alpha + scale breathe during transitions.
    val glowAlpha = when {
        isConnected -> 0.55f
        // With a moving from 0 to 1 over 850 ms, the glow alpha swings between 0.20 and 0.65.
        // Example: a = 0.5 gives 0.425.
        isTransitioning -> 0.20f + a * 0.45f
        else -> 0f
    }
    // The scale breathes between 0.98 and 1.0. The glow and the main circle share it, so they
    // pulse together.
    val pulseScale = if (isTransitioning) 0.98f + a * 0.02f else 1f
    // Locked = dimmed to make the routing requirement legible.
    val lockAlpha = if (locked && !isConnected && !isTransitioning) 0.5f else 1f
    Box(
        modifier = Modifier.size(220.dp).alpha(lockAlpha),
        contentAlignment = Alignment.Center,
    ) {
        // The glow layer exists only while the button is connected or transitioning, because
        // glowAlpha is 0 in every other case.
        if (glowAlpha > 0f) {
            Box(
                modifier = Modifier
                    .size(210.dp)
                    .graphicsLayer {
                        alpha = glowAlpha
                        scaleX = pulseScale
                        scaleY = pulseScale
                    }
                    .clip(CircleShape)
                    .background(procColorForGlow(isConnected, procColor).copy(alpha = 0.18f)),
            )
        }
        Box(
            modifier = Modifier
                .size(180.dp)
                .graphicsLayer {
                    scaleX = pulseScale
                    scaleY = pulseScale
                }
                .clip(CircleShape)
                .background(bgColor)
                .border(if (isConnected || isTransitioning) 3.dp else 2.dp, borderColor, CircleShape)
                // Taps are ignored while a transition is running.
                .clickable(enabled = !isTransitioning, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // During a transition the spinner replaces the power icon entirely, in the same 64 dp
            // size and in procColor.
            if (isTransitioning) {
                // spinning ring = animation
                CircularProgressIndicator(
                    modifier = Modifier.size(64.dp),
                    color = procColor,
                    strokeWidth = 3.dp,
                )
            } else {
                Icon(
                    Icons.Filled.PowerSettingsNew,
                    contentDescription = t("toggle_vpn"),
                    modifier = Modifier.size(64.dp),
                    tint = iconColor,
                )
            }
        }
    }
}

/**
 * A connected button always glows with the same neon as the local neon in PowerButton. Otherwise
 * the glow follows procColor, which is orange only while disconnecting.
 */
private fun procColorForGlow(connected: Boolean, proc: Color): Color =
    if (connected) Color(0xFF00FF9D) else proc

/** Maps internal error codes to a human-readable phrase. Never shows raw text. */
private fun mapVpnError(err: String, lang: Lang): String = when (err) {
    "start_failed" -> if (lang == Lang.RU) "Не удалось подключиться" else "Failed to connect"
    "vpn_denied" -> if (lang == Lang.RU) "Разрешение VPN отклонено" else "VPN permission denied"
    "import_failed", "bad_key", "no_server" ->
        if (lang == Lang.RU) "Ключ повреждён или не поддерживается" else "Invalid or unsupported key"
    else -> if (lang == Lang.RU) "Ошибка подключения" else "Connection error"
}
