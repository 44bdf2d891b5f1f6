package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

class CocosAppLambda56Dispose10(
  private val registerBack: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
  /**
   * On dispose, passes null to registerBack to clear the back callback.
   */
  override fun dispose() {
                    registerBack(null)
                  }
}
