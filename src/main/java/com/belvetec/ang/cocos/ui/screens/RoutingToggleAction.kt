/*
 * Adapts one app's row tap into a plain no-argument callback that hands the routing state to
 * routingScreenToggle.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belvetec.ang.cocos.vpn.AppsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Row tap handler: toggles [app] in the routing selection. */
internal class RoutingToggleAction(
    private val app: AppsRepo.AppInfo,
    private val selected: SnapshotStateMap<String, Boolean>,
    private val wasConnected: Boolean,
    private val scope: CoroutineScope,
    private val reconnectJob: MutableState<Job?>,
    private val onReconnect: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The app is identified only by its package name, which is also the key used in the
        // selected map.
        routingScreenToggle(selected, wasConnected, scope, reconnectJob, onReconnect, app.pkg)
    }
}
