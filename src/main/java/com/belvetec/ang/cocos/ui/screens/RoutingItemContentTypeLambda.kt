package com.belvetec.ang.cocos.ui.screens

import com.belvetec.ang.cocos.vpn.AppsRepo

/** Content-type bridge from the item lambda to the lazy index API. */
class RoutingItemContentTypeLambda(
    private val contentType: (AppsRepo.AppInfo) -> Any,
    private val items: List<AppsRepo.AppInfo>,
) : (Int) -> Any {
    /**
     * An index outside items throws, as in the key bridge.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
