package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

class CocosAppLambda56Dispose12(
  private val registerBack: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
  /**
   * Leaving composition calls registerBack(null), dropping the back callback.
   */
  override fun dispose() {
                    registerBack(null)
                  }
}
