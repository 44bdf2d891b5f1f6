/*
 * Holds three integer prices, defaulting to 20 per day, 3000 yearly and 0 device.
 */
package com.belvetec.ang.cocos.net

data class PricesResult(
    val perDayRub: Int = 20,
    val yearRub: Int = 3000,
    val devicePriceRub: Int = 0,
)
