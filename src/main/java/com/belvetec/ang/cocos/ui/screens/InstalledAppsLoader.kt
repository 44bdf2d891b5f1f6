/*
 * Wraps the installed-app query as a suspend function of a coroutine scope.
 */
package com.belvetec.ang.cocos.ui.screens

import android.content.Context
import com.belvetec.ang.cocos.vpn.AppsRepo
import kotlinx.coroutines.CoroutineScope

/** Loads the installed-app list. */
internal class InstalledAppsLoader(
    private val context: Context,
) : suspend (CoroutineScope) -> List<AppsRepo.AppInfo> {
    /**
     * The scope is unused; the list comes directly from AppsRepo.listApps.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<AppsRepo.AppInfo> = AppsRepo.listApps(context)
}
