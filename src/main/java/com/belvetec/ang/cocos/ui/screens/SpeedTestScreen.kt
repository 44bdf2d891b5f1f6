/*
 * Runs a three-phase network speed test (ping, then download, then upload) through CocosApi and
 * shows it on a 270° dial with a smoothed needle and three result tiles. SpeedTestScreen holds all
 * the state. The phase string drives the readout label, the tile highlighting and the start/stop
 * button, while targetMbps receives live readings from the measure callbacks. A LaunchedEffect
 * eases displayMbps toward targetMbps on each frame, and Gauge draws only from displayMbps, so the
 * needle glides rather than jumps. speedToFrac maps a speed to a 0..1 position used by both the
 * needle and the ticks, and polar turns those angles into canvas points.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosGhostButton
import com.belvetec.ang.cocos.ui.CocosPrimaryButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.pow

/**
 * Readings above this are pinned to the end of the dial by speedToFrac, and 200 is also the last
 * tick label.
 */
private const val MAX_MBPS = 200.0
/**
 * Angles are measured clockwise from 12 o'clock, matching polar. 225° is lower-left, and the arc
 * ends at 495°, the same direction as 135°, which is lower-right.
 */
private const val ARC_START = 225.0
private const val ARC_SPAN = 270.0
private const val ARC_END = ARC_START + ARC_SPAN
/**
 * Clamps to 0..MAX_MBPS, then raises the ratio to 0.55, which widens the low end of the dial. 5
 * Mbps gives about 0.13 and 50 Mbps about 0.47, so the needle sits near 351°, just left of
 * straight up, while 200 gives 1.
 */
private fun speedToFrac(mbps: Double): Double =
    (mbps.coerceIn(0.0, MAX_MBPS) / MAX_MBPS).pow(0.55)

@Composable
fun SpeedTestScreen(onBack: () -> Unit) {
    val c = LocalCocosColors.current
    val lang = LocalLang.current
    val scope = rememberCoroutineScope()

    // Every check below compares these exact literals, so a new phase needs matching branches in
    // running, the readout label, the tiles and the button.
    var phase by remember { mutableStateOf("idle") }   // idle | ping | download | upload | done | error
    var ping by remember { mutableStateOf(0) }
    var download by remember { mutableStateOf(0.0) }
    var upload by remember { mutableStateOf(0.0) }
    var error by remember { mutableStateOf<String?>(null) }

    // targetMbps is where the needle should go, fed by the measure callbacks. displayMbps is the
    // eased value that is actually drawn.
    var targetMbps by remember { mutableStateOf(0.0) }
    var displayMbps by remember { mutableStateOf(0.0) }
    // Kept so stopTest can cancel the measurement in progress.
    var runJob by remember { mutableStateOf<Job?>(null) }

    val running = phase == "ping" || phase == "download" || phase == "upload"
    // Resolved during composition, so the coroutine can use the text without calling t itself.
    val noNetworkMsg = t("no_network")

    // Smooth the gauge needle toward targetMbps.
    LaunchedEffect(running, targetMbps) {
        // Keyed on running and targetMbps, so the loop restarts on each new reading and on start
        // or stop. Each 16 ms step covers 18% of the remaining gap: going from 0 toward 100 it
        // reads 18, then 32.8, then 44.9. Within 0.05 it snaps to the target, and once no test is
        // running it exits after settling.
        while (isActive) {
            val delta = targetMbps - displayMbps
            if (delta.absoluteValue < 0.05) {
                displayMbps = targetMbps
                if (!running) break
            } else {
                displayMbps += delta * 0.18
            }
            delay(16)
        }
    }

    fun startTest() {
        // A second run cannot overlap the first. The button also offers start only while no test
        // is running.
        if (running) return
        error = null
        // Clears earlier results and drops the needle to zero at once, without easing.
        ping = 0; download = 0.0; upload = 0.0
        targetMbps = 0.0; displayMbps = 0.0
        runJob = scope.launch {
            try {
                phase = "ping"
                val p = CocosApi.measurePing()
                // A negative value from CocosApi means failure. return@launch ends the coroutine
                // with the error shown.
                if (p < 0) { error = noNetworkMsg; phase = "error"; return@launch }
                ping = p

                phase = "download"
                // Each intermediate reading becomes the needle target, so the dial moves while the
                // download is still being measured.
                val d = CocosApi.measureDownload { targetMbps = it }
                if (d < 0) { error = noNetworkMsg; phase = "error"; return@launch }
                // The final figure replaces the last live reading, and the 400 ms pause holds it
                // on the dial before upload starts.
                download = d; targetMbps = d
                delay(400)

                phase = "upload"
                // Upload has its own catch so a failure here keeps ping and download results and
                // still reaches "done". A negative upload is simply not shown. A stop's
                // cancellation passes through both catches, so the idle state that stop set stays.
                try {
                    val u = CocosApi.measureUpload { targetMbps = it }
                    if (u >= 0) { upload = u; targetMbps = u; delay(400) }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    // an upload failure still ends the test as done
                }

                phase = "done"
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stopTest is not reported as a network error.
                // stopTest has already set the idle phase.
                throw e
            } catch (_: Throwable) {
                // Any other failure during ping or download ends the run with the no-network
                // message. The values measured so far stay in the tiles.
                error = noNetworkMsg
                phase = "error"
            }
        }
    }

    fun stopTest() {
        // Cancelling makes running false. The smoothing effect then restarts and eases the needle
        // down to the zero target before exiting. Any error text stays until the next start.
        runJob?.cancel()
        phase = "idle"
        targetMbps = 0.0
        // keep already-measured values visible
    }

    Column(
        Modifier.fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = t("speed_title"),
                color = c.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.height(12.dp))

        // Gauge card
        val cardShape = RoundedCornerShape(18.dp)
        Column(
            Modifier.fillMaxWidth()
                .shadow(12.dp, cardShape)
                .clip(cardShape)
                .background(c.bg1)
                .border(1.dp, c.border, cardShape)
                .padding(horizontal = 14.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Arc + center text in a square box
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Receives only the eased value, so redraws follow the smoothing loop rather than
                // the raw readings.
                Gauge(
                    displayMbps = displayMbps,
                    track = c.bg2,
                    gradA = c.accent, gradB = c.accent2,
                    tickMajor = c.text1, tickMinor = c.text2, labelColor = c.text1,
                    hubBorder = c.border, hubCenter = c.accent, bg0 = c.bg0,
                    modifier = Modifier.fillMaxSize(),
                )
                // Center readout
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Pushes the phase label below the centre, clear of the hub and the needle
                    // base.
                    Spacer(Modifier.height(70.dp))
                    Text(
                        text = when (phase) {
                            "ping" -> t("speed_ping")
                            "download" -> t("speed_download")
                            "upload" -> t("speed_upload")
                            "done" -> t("speed_done")
                            "error" -> t("speed_error")
                            else -> t("speed_idle")
                        },
                        color = if (running) c.accent2 else c.text2,
                        fontSize = 13.sp,
                        fontWeight = if (running) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }

            Spacer(Modifier.height(6.dp))

            // Stats grid
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A value of zero or less shows a dash. This covers both a run that has not
                // happened and an upload that returned a negative result.
                StatTile(
                    icon = "↓", label = t("speed_download"),
                    value = if (download > 0) fmt(download) else "—",
                    unit = t("unit_mbps"),
                    active = phase == "download",
                    modifier = Modifier.weight(1f),
                )
                StatTile(
                    icon = "↑", label = t("speed_upload"),
                    value = if (upload > 0) fmt(upload) else "—",
                    unit = t("unit_mbps"),
                    active = phase == "upload",
                    modifier = Modifier.weight(1f),
                )
                StatTile(
                    icon = "⚡", label = t("speed_ping_label"),
                    value = if (ping > 0) ping.toString() else "—",
                    unit = t("unit_ms"),
                    active = phase == "ping",
                    modifier = Modifier.weight(1f),
                )
            }

            // Shown only after a failed ping or download, or an exception. It is cleared by the
            // next start.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = c.danger, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(20.dp))

        // While a phase runs, only stop is offered. After done or error, the start label changes
        // to the again text.
        if (running) {
            CocosGhostButton(text = t("stop_btn"), onClick = ::stopTest)
        } else {
            CocosPrimaryButton(
                text = t(if (phase == "done" || phase == "error") "speed_again" else "speed_start"),
                onClick = ::startTest,
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Speeds of 100 or more are truncated to whole numbers: 123.9 gives "123". Below 100, one decimal
 * is rounded in the default locale: 9.87 gives "9.9", while 99.96 gives "100.0".
 */
private fun fmt(v: Double): String =
    if (v >= 100) v.toInt().toString() else "%.1f".format(v)

// ── Polar helper ────────────────────────────────────────────────────────────────
private fun polar(cx: Float, cy: Float, r: Float, deg: Double): Offset {
    // Subtracting 90° before cos and sin, with screen y pointing down, makes 0° point up and
    // angles grow clockwise. For example, 90° lands at (cx + r, cy).
    val rad = Math.toRadians(deg - 90.0) // -90 so 0° points up
    return Offset(cx + r * kotlin.math.cos(rad).toFloat(), cy + r * kotlin.math.sin(rad).toFloat())
}

// ── Gauge: Canvas drawing the 270° arc, ticks, needle, hub ──────────────────────
@Composable
private fun Gauge(
    displayMbps: Double,
    track: Color, gradA: Color, gradB: Color,
    tickMajor: Color, tickMinor: Color, labelColor: Color,
    hubBorder: Color, hubCenter: Color, bg0: Color,
    modifier: Modifier = Modifier,
) {
    val tickValues = listOf(0.0, 5.0, 10.0, 25.0, 50.0, 75.0, 100.0, 150.0, 200.0)
    val majors = setOf(0.0, 50.0, 100.0, 200.0)
    val textMeasurer = rememberTextMeasurer()
    val tickStyle = TextStyle(color = labelColor, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)

    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Stroke width and radius scale with the smaller side. A 400 px square gives a 20 px
        // stroke and a radius of about 162 px, so the arc stays inside the box.
        val stroke = size.minDimension * 0.05f
        val r = (size.minDimension * 0.406f)

        // needle angle based on current displayed speed
        val frac = speedToFrac(displayMbps)
        val needleDeg = ARC_START + frac * ARC_SPAN

        // Track arc (full 270°) — Compose uses 0° = 3 o'clock; convert from our top-origin degrees below
        val startCompose = (ARC_START - 90).toFloat() // our 225° (lower-left) → compose 135°
        // Compose arcs start at 3 o'clock and run clockwise, so 225° here is 135° there. The sweep
        // is the full ARC_SPAN.
        drawArc(
            color = track,
            startAngle = startCompose,
            sweepAngle = ARC_SPAN.toFloat(),
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )

        // Active progress arc with gradient
        val sweep = (frac * ARC_SPAN).toFloat().coerceAtLeast(0.01f)
        // The gradient runs diagonally from bottom-left to top-right, so the arc gains more of
        // gradB as it climbs.
        val grad = Brush.linearGradient(
            colors = listOf(gradA.copy(alpha = 0.85f), gradB),
            start = Offset(0f, size.height),
            end = Offset(size.width, 0f),
        )
        // Starts where the track starts and sweeps frac × 270°. The sweep is kept at 0.01° or
        // more, so it never reaches zero.
        drawArc(
            brush = grad,
            startAngle = startCompose,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )

        // Ticks + labels
        tickValues.forEach { v ->
            val deg = ARC_START + speedToFrac(v) * ARC_SPAN
            val major = v in majors
            // Radii are measured inward from the inner edge of the stroke, which is r - stroke/2.
            // Ticks start 6 px inside it and run to 16 px for majors or 11 px for minors.
            val a = polar(cx, cy, r - stroke / 2 - 6f, deg)
            val b = polar(cx, cy, r - stroke / 2 - if (major) 16f else 11f, deg)
            drawLine(
                color = if (major) tickMajor else tickMinor,
                start = a, end = b,
                strokeWidth = if (major) 2f else 1.2f,
                cap = StrokeCap.Round,
            )
            if (major) {
                // Labels sit 28 px inside the stroke and are centred on that point using the
                // measured text size.
                val lp = polar(cx, cy, r - stroke / 2 - 28f, deg)
                val res = textMeasurer.measure(v.toInt().toString(), tickStyle)
                drawText(res, topLeft = Offset(lp.x - res.size.width / 2f, lp.y - res.size.height / 2f))
            }
        }

        // Needle
        val tipR = r - stroke / 2 - 14f
        // The path is built pointing straight up. DrawScope rotation is clockwise in degrees, so
        // rotating by needleDeg uses the same convention as polar and the ticks.
        withTransform({
            rotate(needleDeg.toFloat(), pivot = Offset(cx, cy))
        }) {
            val needleLen = tipR
            val path = Path().apply {
                // The tip stops 14 px inside the stroke, between the minor and major tick ends.
                // The base is 8 px wide and 8 px below the centre.
                moveTo(cx, cy - needleLen)
                lineTo(cx + 4f, cy + 8f)
                lineTo(cx - 4f, cy + 8f)
                close()
            }
            drawPath(path, gradB)
        }

        // Hub
        val hubR = 14f
        // Drawn after the needle so the hub covers the needle base. The radial gradient ends in
        // the background colour at its rim.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFFE8EEF8), Color(0xFF3A4356), bg0),
                center = Offset(cx, cy), radius = hubR,
            ),
            radius = hubR, center = Offset(cx, cy),
        )
        drawCircle(
            color = hubBorder, radius = hubR, center = Offset(cx, cy),
            style = Stroke(width = 1f),
        )
        // The 5 px centre dot is drawn last, on top of the hub and its outline.
        drawCircle(
            color = hubCenter, radius = 5f, center = Offset(cx, cy),
        )
    }
}

// ── Small tile for download / upload / ping ─────────────────────────────────────
@Composable
private fun StatTile(
    icon: String, label: String, value: String, unit: String, active: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = LocalCocosColors.current
    val shape = RoundedCornerShape(14.dp)
    // An active tile gets an accent tint, an accent border and a filled icon box. Inactive tiles
    // use a faint white wash and the normal border.
    Row(
        modifier
            .clip(shape)
            .background(if (active) c.accent.copy(alpha = 0.10f) else Color(0x08FFFFFF))
            .border(1.dp, if (active) c.accent else c.border, shape)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(26.dp).clip(RoundedCornerShape(8.dp))
                .background(if (active) c.accent else c.bg2),
            contentAlignment = Alignment.Center,
        ) {
            Text(icon, color = if (active) Color.White else c.text1, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(7.dp))
        Column(horizontalAlignment = Alignment.Start) {
            // The label is upper-cased and kept to one line, so long translations cannot push the
            // value row down.
            Text(label.uppercase(), color = c.text2, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, color = c.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.width(2.dp))
                Text(unit, color = c.text2, fontSize = 9.sp)
            }
        }
    }
}
