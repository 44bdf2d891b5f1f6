package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

class CocosAppLambda56Dispose23(
  private val registerBack: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
  /**
   * registerBack(null) on dispose, so the back callback is cleared.
   */
  override fun dispose() {
                registerBack(null)
              }
}
