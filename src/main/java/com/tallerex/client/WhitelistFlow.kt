/*
 * Exposes the active profile's IS_WHITELIST flag as a Boolean flow by collecting upstream
 * preferences through WhitelistCollector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WhitelistFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WhitelistCollector(collector))
    }
}
