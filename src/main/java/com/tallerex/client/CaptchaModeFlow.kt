/*
 * Maps stored preferences to strings by collecting upstream through a CaptchaModeCollector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptchaModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps its own downstream collector anew.
        upstream.collect(CaptchaModeCollector(collector))
    }
}
