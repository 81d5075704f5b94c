/*
 * One server in the picker; a null latency shows as just "в сети".
 */
package com.branolix.vpn

data class ServerOption(
    val id: String,
    val countryCode: String,
    val city: String,
    val online: Boolean,
    val latencyMs: Int?,
    val isDefault: Boolean,
)
