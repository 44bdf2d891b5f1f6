/*
 * Provides a dispose result that releases nothing.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** No-op dispose handler. */
class RoutingScreenDisposable : DisposableEffectResult {
    /**
     * Empty because the effect holds no resource to clean up.
     */
    override fun dispose() {
    }
}
