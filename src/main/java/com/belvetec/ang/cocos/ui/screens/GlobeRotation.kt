/*
 * Tracks yaw and pitch in Compose float state, so readers recompose when they change. The drag
 * callbacks set both angles directly. step, called once per frame, then applies decaying yaw
 * momentum after a drag, or a slow spin otherwise.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.runtime.mutableFloatStateOf
import kotlin.math.abs

internal class GlobeRotation {
    private val _yaw = mutableFloatStateOf(0f)
    private val _pitch = mutableFloatStateOf(0.30f)
    private var dragging = false
    private var yawVel = 0f
    var yaw: Float
        get() = _yaw.floatValue
        set(v) { _yaw.floatValue = v }
    var pitch: Float
        get() = _pitch.floatValue
        set(v) { _pitch.floatValue = v }

    fun onDragStart() {
        dragging = true
        yawVel = 0f
    }

    fun onDrag(dx: Float, dy: Float) {
        val k = 0.005f
        yaw += dx * k
        // Pitch is kept within ±1.15, while yawVel keeps only the latest drag delta as release
        // momentum.
        pitch = (pitch - dy * k).coerceIn(-1.15f, 1.15f)
        yawVel = dx * k
    }

    fun onDragEnd() {
        dragging = false
    }

    /** Advances one frame: decaying drag inertia, otherwise a slow auto-spin scaled by dt. */
    fun step(dt: Float) {
        if (dragging) return
        // Momentum counts only above 2e-4 and ignores dt; at 0.94 decay, 0.01 drops below the
        // threshold after 64 steps.
        if (abs(yawVel) > 2e-4f) {
            yaw += yawVel
            yawVel *= 0.94f
        } else {
            yaw += 0.05f * dt
        }
    }
}
