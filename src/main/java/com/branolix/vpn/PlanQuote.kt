/*
 * Quote for a plan action: charged amount, full price, credit, expiry and device limit.
 */
package com.branolix.vpn

data class PlanQuote(
    val planId: String,
    val planName: String,
    val action: String,
    val amountMinor: Int,
    val fullPriceMinor: Int,
    val creditMinor: Int,
    val expiresAt: String,
    val deviceLimit: Int,
)
