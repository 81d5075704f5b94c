/*
 * One payment record, with an integer amount beside its currency string.
 */
package com.branolix.vpn

data class PaymentInfo(
    val id: String,
    val planName: String,
    val amountMinor: Int,
    val currency: String,
    val status: String,
    val date: String,
)
