package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.DisposableEffectResult

class CocosAppLambda56Dispose28(
  private val registerBack: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
  /**
   * Dispose passes null to registerBack, clearing the back callback.
   */
  override fun dispose() {
                    registerBack(null)
                  }
}
