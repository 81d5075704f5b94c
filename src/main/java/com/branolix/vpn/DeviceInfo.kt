/*
 * One device on the account and whether it is currently active.
 */
package com.branolix.vpn

data class DeviceInfo(
    val id: String,
    val name: String,
    val active: Boolean,
)
