/*
 * Referral code paired with its invite URL, both non-null strings.
 */
package com.branolix.vpn

data class ReferralInfo(
    val code: String,
    val inviteUrl: String,
)
