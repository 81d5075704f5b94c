/*
 * Whether a trial can start, with flags for past subscriptions and earlier use on this device.
 */
package com.branolix.vpn

data class TrialStatus(
    val available: Boolean,
    val hasSubscriptionHistory: Boolean,
    val deviceUsed: Boolean,
)
