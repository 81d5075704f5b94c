/*
 * The token pair and their expiry times, kept as the strings the server sent.
 */
package com.branolix.vpn

data class BranolixSession(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: String,
    val refreshExpiresAt: String,
)
