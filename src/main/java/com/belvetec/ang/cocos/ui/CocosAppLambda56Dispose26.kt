package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

class CocosAppLambda56Dispose26(
  private val registerBack: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
  /**
   * On dispose, the back callback is cleared via registerBack(null).
   */
  override fun dispose() {
                    registerBack(null)
                  }
}
