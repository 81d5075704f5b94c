/*
 * The active plan: its id, name, device limit and expiry text.
 */
package com.branolix.vpn

data class SubscriptionInfo(
    val planId: String,
    val planName: String,
    val deviceLimit: Int,
    val expiresAt: String,
)
