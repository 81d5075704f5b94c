/*
 * Payment settings: an on/off switch, an optional provider, and recurring support.
 */
package com.branolix.vpn

data class PaymentConfig(
    val enabled: Boolean,
    val provider: String?,
    val recurringEnabled: Boolean,
)
