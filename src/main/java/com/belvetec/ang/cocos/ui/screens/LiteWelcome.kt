/*
 * Plays a timed intro overlay. Three LaunchedEffect coroutines start together on first composition
 * and are staggered only by their delays: one reveals the title, one reveals the subtitle, and one
 * fades the whole overlay and then fires the callback. Each Animatable value is read either during
 * composition or inside a graphicsLayer block, so every animation frame updates the screen.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.theme.LocalCocosColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "Cocos VPN" fades in while sliding up, "Lite" then scales in with an overshoot.
 * After 1.75s the overlay fades out and `onDone` is called.
 */
@Composable
fun LiteWelcomeOverlay(onDone: () -> Unit) {
    val colors = LocalCocosColors.current
    val titleAlpha = remember { Animatable(0f) }
    val titleShift = remember { Animatable(18f) }
    val subAlpha = remember { Animatable(0f) }
    val subScale = remember { Animatable(0.6f) }
    var overlayAlpha by remember { mutableStateOf(1f) }
    val overlayA = remember { Animatable(1f) }

    // Keying on Unit runs this once per entry into composition. If the overlay leaves composition
    // early, all three coroutines are cancelled.
    LaunchedEffect(Unit) {
        delay(150)
        // coroutineScope waits for both child launches, so the fade and the slide run in parallel
        // rather than one after the other.
        coroutineScope {
            launchAnim { titleAlpha.animateTo(1f, animationSpec = tween(550, easing = FastOutSlowInEasing)) }
            launchAnim { titleShift.animateTo(0f, animationSpec = tween(550, easing = FastOutSlowInEasing)) }
        }
    }
    LaunchedEffect(Unit) {
        // Timeline: the title runs 150–700 ms, the subtitle 750–1300 ms, and the overlay fade
        // 1750–2200 ms, after which onDone runs.
        delay(750)
        coroutineScope {
            launchAnim { subAlpha.animateTo(1f, animationSpec = tween(450, easing = FastOutSlowInEasing)) }
            // EaseOutBack briefly overshoots above 1 before settling, which gives the pop effect.
            launchAnim { subScale.animateTo(1f, animationSpec = tween(550, easing = EaseOutBack)) }
        }
    }
    LaunchedEffect(Unit) {
        // hold before fading out
        delay(1750)
        overlayA.animateTo(0f, animationSpec = tween(450, easing = FastOutSlowInEasing))
        // This line is reached only if animateTo returns normally. Cancellation throws out of the
        // coroutine and skips the callback.
        onDone()
    }
    // Reading overlayA.value here recomposes the whole overlay on each fade frame.
    overlayAlpha = overlayA.value
    Box(
        Modifier
            .fillMaxSize()
            .alpha(overlayAlpha)
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF11151F), colors.bg0, Color(0xFF05070D),
                    ),
                    radius = 1600f,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Cocos VPN",
                modifier = Modifier.graphicsLayer {
                    // Values read inside graphicsLayer only re-run the layer block, not
                    // composition.
                    alpha = titleAlpha.value
                    translationY = titleShift.value * density
                },
                color = colors.text0, fontSize = 30.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Lite",
                modifier = Modifier
                    .padding(top = 2.dp)
                    .scale(subScale.value)
                    .alpha(subAlpha.value),
                color = colors.accent, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Wraps launch so each animation gets its own child coroutine; the Job is discarded.
 */
private fun CoroutineScope.launchAnim(block: suspend () -> Unit) {
    launch { block() }
}
