package com.belvetec.ang.cocos.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.net.ExtraServer
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 3D globe drawn natively on [Canvas]. The textured sphere is rasterized on a background
 * dispatcher: each rotation step builds pixels in a reused int buffer, swaps the double-buffered
 * bitmap of the [SphereBuffer], and publishes it through a `mutableStateOf` that the Canvas reads.
 * Earth textures come from assets; if the day texture fails to load, no sphere is drawn.
 */

private const val RENDER_PX = 512

@Composable
fun NativeGlobe(
    servers: List<ExtraServer>,
    activeId: Int,
    baseActive: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    drawBackground: Boolean = true
) {
    val ctx = LocalContext.current
    val measurer = rememberTextMeasurer()
    // flag pill layouts, re-measured only when the country set changes
    val flagLayouts = remember(servers, baseActive) {
        // RU is included whenever the base marker is shown, so its pill has a layout.
        val countries = HashSet<String>()
        if (baseActive) countries.add("RU")
        servers.forEach { countries.add(it.country) }
        val style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Normal)
        val layouts = HashMap<String, TextLayoutResult>(countries.size)
        for (cc in countries) {
            layouts[cc] = measurer.measure(GeoCoords.flagEmoji(cc), style)
        }
        layouts
    }

    // decoded once off the main thread; null until loaded (or if loading failed)
    var earth by remember { mutableStateOf<EarthTex?>(null) }
    LaunchedEffect(Unit) {
        earth = withContext(Dispatchers.IO) {
            try {
                // inScaled=false: decode the source pixels 1:1, without density scaling
                val opts = BitmapFactory.Options().apply { inScaled = false }
                fun loadPixels(name: String): Triple<IntArray, Int, Int>? {
                    val bmp = runCatching { ctx.assets.open(name).use { BitmapFactory.decodeStream(it, null, opts) } }
                        .getOrNull() ?: return null
                    return try {
                        val w = bmp.width; val h = bmp.height
                        val px = IntArray(w * h)
                        bmp.getPixels(px, 0, w, 0, 0, w, h)   // one JNI copy
                        // Pixels are already copied into px, so the bitmap is no longer needed.
                        bmp.recycle()
                        Triple(px, w, h)
                    } catch (t: Throwable) { null }
                }
                // The day texture is required; without it EarthTex stays null and no sphere is
                // rasterized. The clouds are optional.
                val day = loadPixels("globe/tex/earth_day.jpg") ?: return@withContext null
                val clouds = loadPixels("globe/tex/earth_clouds.png")
                EarthTex(day.first, day.second, day.third, clouds?.first, clouds?.second ?: 0, clouds?.third ?: 0)
            } catch (t: Throwable) { null }
        }
    }

    val rot = remember { GlobeRotation() }
    val stars = remember { generateStars(140) }

    // the currently-published rasterized sphere + the orientation it was rendered at (read by Canvas)
    var sphere by remember { mutableStateOf<ImageBitmap?>(null) }
    val renderedYaw = remember { mutableFloatStateOf(0f) }
    val renderedPitch = remember { mutableFloatStateOf(0.30f) }

    // UI-only animation clocks
    val pulse = remember { mutableFloatStateOf(0f) }          // active-marker heartbeat 0..1
    val cloudDrift = remember { mutableFloatStateOf(0f) }     // extra yaw of the cloud layer

    // single clock: animate rotation + pulse + cloud drift every frame
    LaunchedEffect(Unit) {
        var last = 0L
        var pulseAccum = 0f
        while (true) withFrameNanos { now ->
            val dt = if (last == 0L) 0.016f else ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
            last = now
            rot.step(dt)
            cloudDrift.floatValue += 0.02f * dt                              // ~1 rev / ~5 min
            pulseAccum += dt
            if (pulseAccum >= 0.05f) {                                       // pulse updated at ~20 fps
                pulseAccum = 0f
                val t = now / 1_000_000_000.0
                // The pulse uses absolute time, so its phase does not depend on the 20 fps
                // throttle. Its period is 2π / 2.6 ≈ 2.4 s.
                pulse.floatValue = sin(t * 2.6).toFloat() * 0.5f + 0.5f      // heartbeat 0..1
            }
        }
    }

    // background raster loop: when rotation changed, rebuild the sphere buffer and publish it
    val tex = earth
    LaunchedEffect(tex) {
        val src = tex ?: return@LaunchedEffect
        val buf = SphereBuffer(RENDER_PX)
        var lastYaw = Float.NaN; var lastPitch = Float.NaN
        while (true) {
            val yaw = rot.yaw; val pitch = rot.pitch
            // NaN forces the first render. After that, a change of 0.006 rad (about 0.34°) in yaw
            // or pitch is needed. Cloud drift alone never triggers a re-raster.
            val moved = lastYaw.isNaN() ||
                abs(yaw - lastYaw) > 0.006f || abs(pitch - lastPitch) > 0.006f
            if (moved) {
                val cloudYaw = yaw + cloudDrift.floatValue   // clouds = globe yaw + their own slow drift
                val img = withContext(Dispatchers.Default) {
                    renderSphere(src, buf, yaw, pitch, cloudYaw)
                    buf.bitmap.asImageBitmap()
                }
                // The bitmap and the yaw/pitch it was rasterized at are published together. The
                // Canvas projects markers from these values, not from live rot, so dots stay
                // aligned with the image.
                sphere = img
                renderedYaw.floatValue = yaw
                renderedPitch.floatValue = pitch
                lastYaw = yaw; lastPitch = pitch
            }
            delay(33L)                                  // ~30 fps re-raster cadence
        }
    }
    // nothing to release on dispose
    DisposableEffect(Unit) { onDispose { } }

    val markersRef = remember { mutableStateOf<List<ProjectedMarker>>(emptyList()) }

    val modifier2 = modifier.pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets drags start even when a child already consumed the
            // down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            rot.onDragStart()
            var lastPos = down.position
            var moved = false
            while (true) {
                val event = awaitPointerEvent()
                // If the original pointer is absent from this event, the first change stands in
                // for it.
                val ch = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull()
                if (ch != null && ch.pressed) {
                    val p = ch.position
                    val dx = p.x - lastPos.x; val dy = p.y - lastPos.y
                    // The check uses the total distance from the press, so a slow drag made of
                    // small steps is no tap either. A press counts as a tap only within 2 px.
                    if (hypot((p.x - down.position.x).toDouble(), (p.y - down.position.y).toDouble()) > 2f) moved = true
                    rot.onDrag(dx, dy); lastPos = p; ch.consume()
                } else {
                    // The tap is tested against the markers recorded by the last draw. If the
                    // pointer vanished (ch == null), the drag ends without selecting.
                    if (ch != null && !moved) hitTest(down.position, markersRef.value)?.let(onSelect)
                    rot.onDragEnd()
                    break
                }
            }
        }
    }

    Canvas(modifier2) {
        val yaw = renderedYaw.floatValue
        val pitch = renderedPitch.floatValue
        val t = pulse.floatValue
        val w = size.width; val h = size.height
        // The bitmap is scaled from RENDER_PX to 92% of the shorter side.
        val diameter = min(w, h) * 0.92f
        val cx = w / 2f
        val cy = h * 0.54f            // globe sits slightly below center
        val r = diameter / 2f

        // space backdrop + stars
        if (drawBackground) drawStars(stars, w, h)

        // the rasterized textured sphere — drawn in display space, no matrix transform; its edge
        // is already transparent so it blends onto the backdrop
        sphere?.let { bmp ->
            drawImage(
                image = bmp,
                dstOffset = IntOffset((cx - r).toInt(), (cy - r).toInt()),
                dstSize = IntSize((2 * r).toInt(), (2 * r).toInt()),
                filterQuality = FilterQuality.Medium
            )
        }

        // atmosphere halo, soft ring around the limb
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.Transparent, Color.Transparent, Color(0x334F8CFF), Color.Transparent),
                center = Offset(cx, cy), radius = r * 1.09f
            ),
            radius = r * 1.09f, center = Offset(cx, cy)
        )

        // markers + flag pills, projected (also recorded for hit-testing)
        val markers = projectMarkers(servers, activeId, baseActive, cx, cy, r, yaw, pitch, t)
        markersRef.value = markers
        drawMarkers(markers, flagLayouts)
    }
}

/**
 * Fill [buf] with an orthographic view of the textured sphere at [yaw]/[pitch], with the
 * optional cloud layer at [cloudYaw]. Background beyond the limb is transparent.
 */
internal fun renderSphere(src: EarthTex, buf: SphereBuffer, yaw: Float, pitch: Float, cloudYaw: Float) {
    val size = buf.size
    val px = buf.pixels
    val tw = src.w; val th = src.h; val tex = src.pixels
    // clouds: optional second RGBA layer (transparent gaps), drifted at [cloudYaw] so it circulates
    val cpx = src.clouds; val cw = src.cw; val ch = src.ch
    val rad = size / 2f
    // pitch sin/cos (constant per frame)
    val cosP = cos(pitch.toDouble()); val sinP = sin(pitch.toDouble())
    // light direction (constant)
    val lx = 0.5; val ly = 0.45; val lz = 0.90
    val ll = Math.sqrt(lx * lx + ly * ly + lz * lz)
    val lxn = lx / ll; val lyn = ly / ll; val lzn = lz / ll
    val dyaw = yaw.toDouble(); val dcloudYaw = cloudYaw.toDouble()

    var idx = 0
    for (j in 0 until size) {
        val ny = (j - rad) / rad
        for (i in 0 until size) {
            val nx = (i - rad) / rad
            val r2 = nx * nx + ny * ny
            // A pixel value of 0 has alpha 0. This transparent corner is what lets the Canvas
            // blend the disc onto the backdrop.
            if (r2 > 1.0) { px[idx++] = 0; continue }

            val z = Math.sqrt(1.0 - r2)
            // Screen rows grow downward, so y is negated to make +y point north.
            val x = nx.toDouble(); val y = -ny.toDouble()
            // pitch about X
            val y1 = y * cosP - z * sinP; val z1 = y * sinP + z * cosP
            // yaw about Y -> sphere-local point, shared by land + clouds + shading
            val lat = asin(y1.coerceIn(-1.0, 1.0))
            val rawLng = atan2(x, z1)
            // Double modulo folds the shifted longitude into [0, 2π) even when it is negative. For
            // example, -0.5 gives -0.5 % 2π = -0.5, then +2π = 5.78, then % 2π = 5.78, so u ≈
            // 0.92.
            val lng = ((rawLng + dyaw) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI)
            val u = lng / (2 * Math.PI)
            // Latitude +π/2 maps to v = 0 (top row), 0 maps to 0.5, and -π/2 maps to 1.
            val v = 0.5 - lat / Math.PI
            // Rounding can make u * tw reach tw, so the index is clamped into the texture.
            var tx = (u * tw).toInt(); if (tx >= tw) tx = tw - 1; if (tx < 0) tx = 0
            var ty = (v * th).toInt(); if (ty >= th) ty = th - 1; if (ty < 0) ty = 0
            val texel = tex[ty * tw + tx]

            // lambert-ish + limb shade
            val d = x * lxn + y1 * lyn + z1 * lzn
            // d lies in [-1, 1], so 0.72 + 0.5d ranges over [0.22, 1.22]. The lower clamp keeps
            // the night side at 62% or brighter.
            val shade = (0.72 + d * 0.5).coerceIn(0.62, 1.25)
            // Rim darkening runs from 0.82 at the limb (z = 0) to 1.0 at the center.
            val rim = 0.82 + 0.18 * z
            val s = shade * rim

            var rr = ((texel ushr 16) and 0xFF) * s
            var gg = ((texel ushr 8) and 0xFF) * s
            var bb = (texel and 0xFF) * s

            // clouds: separate layer that circulates on its own (cloudYaw = globe yaw + drift)
            if (cpx != null && cw > 0 && ch > 0) {
                val clng = ((rawLng + dcloudYaw) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI)
                var cx = ((clng / (2 * Math.PI)) * cw).toInt(); if (cx >= cw) cx = cw - 1; if (cx < 0) cx = 0
                var cyv = (v * ch).toInt(); if (cyv >= ch) cyv = ch - 1; if (cyv < 0) cyv = 0
                val cp = cpx[cyv * cw + cx]
                val ca = (cp ushr 24) and 0xFF
                // Texels with alpha 4 or less are treated as empty sky.
                if (ca > 4) {
                    val cs = (0.75 + d * 0.45).coerceIn(0.6, 1.2) * (0.85 + 0.15 * z)
                    // ck is at most 0.85, so even fully opaque cloud lets 15% of the land through.
                    val ck = (ca / 255.0) * 0.85
                    rr = (1.0 - ck) * rr + cs * 255.0 * ck
                    gg = (1.0 - ck) * gg + cs * 255.0 * ck
                    bb = (1.0 - ck) * bb + cs * 255.0 * ck
                }
            }

            // s can exceed 1, so channels are clamped before packing.
            val R = rr.toInt().coerceIn(0, 255); val G = gg.toInt().coerceIn(0, 255); val B = bb.toInt().coerceIn(0, 255)
            px[idx++] = (0xFF shl 24) or (R shl 16) or (G shl 8) or B
        }
    }
    // The swap comes before the write, so setPixels targets whatever buf.bitmap is after swapping.
    // The caller reads buf.bitmap only after this returns.
    buf.swap()
    buf.bitmap.setPixels(px, 0, size, 0, 0, size, size)   // one JNI write onto the back buffer
}

private fun generateStars(n: Int): List<Star> {
    // The fixed seed keeps the star field identical across compositions.
    val rnd = Random(20260709)
    return List(n) { Star(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat() * 1.4f + 0.5f, rnd.nextFloat() * 0.6f + 0.3f) }
}

private fun DrawScope.drawStars(stars: List<Star>, w: Float, h: Float) {
    drawRect(brush = Brush.radialGradient(
        colors = listOf(Color(0xFF0A0F1C), Color(0xFF05070D), Color(0xFF02030A)),
        center = Offset(w * 0.5f, h * 0.3f), radius = max(w, h) * 1.1f
    ))
    for (s in stars) drawCircle(Color.White.copy(alpha = s.a), s.r, Offset(s.x * w, s.y * h))
}

private fun projectMarkers(
    servers: List<ExtraServer>, activeId: Int, baseActive: Boolean,
    cx: Float, cy: Float, r: Float, yaw: Float, pitch: Float, pulse: Float
): List<ProjectedMarker> {
    val cosP = cos(pitch.toDouble()); val sinP = sin(pitch.toDouble())
    fun project(id: Int, cc: String, lat: Double, lng: Double): ProjectedMarker {
        val la = Math.toRadians(lat); val lo = Math.toRadians(lng) - yaw
        val x = cos(la) * sin(lo); val y = sin(la); val z = cos(la) * cos(lo)
        // This is the inverse of the pitch rotation in renderSphere, and lo subtracts the yaw that
        // renderSphere adds. This keeps the dots on the same texels the bitmap shows.
        val y1 = y * cosP + z * sinP
        // The -0.05 margin keeps a marker visible slightly past the limb, so it does not blink out
        // just as it reaches the edge.
        val front = (-y * sinP + z * cosP) > -0.05
        val sx = cx + (r * x).toFloat(); val sy = cy - (r * y1).toFloat()
        // Id -999 is the base RU marker, and activeId 0 means no server is active.
        val isActive = (id == activeId && activeId != 0) || (id == -999 && baseActive)
        return ProjectedMarker(id, cc, sx, sy, front, isActive, pulse)
    }
    val list = mutableListOf<ProjectedMarker>()
    // Countries without coordinates get no marker.
    if (baseActive) GeoCoords.forCountry("RU")?.let { list.add(project(-999, "RU", it.lat, it.lng)) }
    servers.forEach { s -> GeoCoords.forCountry(s.country)?.let { list.add(project(s.id, s.country, it.lat, it.lng)) } }
    return list
}

private fun DrawScope.drawMarkers(markers: List<ProjectedMarker>, flagLayouts: Map<String, TextLayoutResult>) {
    val pillBg = Color(0xD10A0E16)            // translucent dark pill
    val pillBorder = Color(0x8C78A0FF)        // soft blue border
    for (m in markers) {
        if (!m.front) continue                       // hide behind the planet
        val baseR = 4.5f
        if (m.active) {                              // soft pulsing halo on the active server
            val haloR = 7f + baseR + m.pulse * 6f
            val c = if (m.id == -999) Color(0xFFFFBE5A) else Color(0xFF5AAAFF)
            drawCircle(c, haloR, Offset(m.x, m.y), alpha = m.pulse * 0.28f + 0.22f)
        }
        val dot = if (m.id == -999) Color(0xFFFFC24D) else Color(0xFF66B0FF)
        drawCircle(dot, baseR, Offset(m.x, m.y))
        drawCircle(Color.White, baseR * 0.42f, Offset(m.x, m.y))

        // A country missing from flagLayouts still gets its dot, just no pill.
        val flag = flagLayouts[m.country] ?: continue
        val padH = 8f; val padV = 4f
        val pillW = flag.size.width + padH * 2; val pillH = flag.size.height + padV * 2
        val gap = baseR + 8f
        // The pill's bottom edge sits baseR + gap = 17 px above the dot center.
        val px = m.x - pillW / 2f; val py = m.y - baseR - gap - pillH
        // soft drop shadow + pill body + border
        drawRoundRect(Color.Black.copy(alpha = 0.28f), Offset(px, py + 1.5f), Size(pillW, pillH), CornerRadius(pillH * 0.42f))
        drawRoundRect(pillBg, Offset(px, py), Size(pillW, pillH), CornerRadius(pillH * 0.42f))
        drawRoundRect(pillBorder, Offset(px, py), Size(pillW, pillH), CornerRadius(pillH * 0.42f), style = Stroke(width = 1.4f))
        drawText(flag, topLeft = Offset(px + padH, py + padV))
    }
}

private fun hitTest(p: Offset, markers: List<ProjectedMarker>): Int? {
    var best: ProjectedMarker? = null; var bestD = Float.MAX_VALUE
    for (m in markers) {
        if (!m.front || m.id == -999) continue
        val d = hypot((p.x - m.x).toDouble(), (p.y - m.y).toDouble()).toFloat()
        // The nearest front-facing server within 40 px wins. The base marker is never selectable,
        // and null means no hit.
        if (d < 40f && d < bestD) { bestD = d; best = m }
    }
    return best?.id
}
