package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal is a no-op; nothing is released when the effect leaves.
 */
class CocosAppLambda56Dispose1 : DisposableEffectResult {
  override fun dispose() = Unit
}
