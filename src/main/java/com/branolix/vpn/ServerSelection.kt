/*
 * The preferred and current server, with the list to pick from.
 */
package com.branolix.vpn

data class ServerSelection(
    val preferredServerId: String?,
    val currentServerId: String?,
    val currentCountryCode: String?,
    val servers: List<ServerOption>,
)
