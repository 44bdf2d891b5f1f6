/*
 * Exposes the active profile's CAPTCHA_WBV_SOLVE_METHOD setting as a string flow by collecting
 * upstream preferences through CaptchaWbvSolveMethodCollector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptchaWbvSolveMethodFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CaptchaWbvSolveMethodCollector(collector))
    }
}
