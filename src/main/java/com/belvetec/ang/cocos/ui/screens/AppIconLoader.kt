/*
 * Wraps the icon lookup for one app as a suspend function of a coroutine scope, so callers can run
 * it as a loading block.
 */
package com.belvetec.ang.cocos.ui.screens

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.belvetec.ang.cocos.vpn.AppsRepo
import kotlinx.coroutines.CoroutineScope

/** Loads the app's icon bitmap. */
internal class AppIconLoader(
    private val context: Context,
    private val app: AppsRepo.AppInfo,
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * The scope is unused; the result, possibly null, comes straight from AppsRepo.appIcon for the
     * app's package name.
     */
    override suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? = AppsRepo.appIcon(context, app.pkg)
}
