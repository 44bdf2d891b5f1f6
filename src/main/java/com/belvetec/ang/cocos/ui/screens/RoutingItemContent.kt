/*
 * Draws one routing-list row for a given index and builds its tap handler from the shared
 * selection map, connection flag, scope and reconnect job.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belvetec.ang.cocos.vpn.AppsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Lazy-list row content: one [AppRow] per app with a remembered toggle handler. */
class RoutingItemContent(
    private val items: List<AppsRepo.AppInfo>,
    private val selected: SnapshotStateMap<String, Boolean>,
    private val wasConnected: Boolean,
    private val scope: CoroutineScope,
    private val onReconnect: () -> Unit,
    private val reconnectJob: MutableState<Job?>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, since the lookup is not bounds-checked.
        val app = items[index]
        // A package missing from the map counts as unchecked, the same as an explicit false.
        val isChecked = selected[app.pkg] == true
        // The handler is rebuilt only when app, wasConnected, scope or onReconnect change, so
        // AppRow gets the same instance across recompositions.
        val onToggle: () -> Unit =
            remember(
                app,
                wasConnected,
                scope,
                onReconnect,
            ) {
                RoutingToggleAction(app, selected, wasConnected, scope, reconnectJob, onReconnect)
            }
        AppRow(app = app, checked = isChecked, onToggle = onToggle)
    }
}
