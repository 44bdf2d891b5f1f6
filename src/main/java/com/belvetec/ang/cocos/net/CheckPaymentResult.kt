/*
 * Payment check result: fields other than ok default to empty, false or zero.
 */
package com.belvetec.ang.cocos.net

data class CheckPaymentResult(
  val ok: Boolean,
  val status: String = "",
  val activated: Boolean = false,
  val daysLeft: Int = 0,
)
