/*
 * Carries a payment outcome; error, paymentUrl and orderId default to null.
 */
package com.belvetec.ang.cocos.net

data class PaymentResult(
    val ok: Boolean,
    val error: String? = null,
    val paymentUrl: String? = null,
    val orderId: String? = null,
)
