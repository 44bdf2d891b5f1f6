package com.belvetec.ang.cocos.ui.screens

import com.belvetec.ang.cocos.vpn.AppsRepo

/** Stable key bridge from the compose key lambda to the lazy index API. */
class RoutingItemKeyLambda(
    private val key: (AppsRepo.AppInfo) -> Any,
    private val items: List<AppsRepo.AppInfo>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
