/*
 * Exposes the active profile's captcha solve method as a string flow by collecting upstream
 * preferences through CaptchaSolveMethodCollector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptchaSolveMethodFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CaptchaSolveMethodCollector(collector))
    }
}
