package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

// Unregisters the back handler when the effect leaves the composition.
class ClearBackOnDispose(
    private val registerBack: (Any?) -> Unit
) : DisposableEffectResult {
    /**
     * Always passes null; this object never supplies a handler of its own.
     */
    override fun dispose() {
        registerBack(null)
    }
}
