package com.belvetec.ang.cocos.ui.screens

/** Default content type: null for every item. */
object RoutingItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null gives every row the same content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
