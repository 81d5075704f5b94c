/*
 * Puts device sign-in behind one suspend call that returns the device id.
 */
package com.branolix.vpn

interface AuthRepository {
    /** Signs in as this device (creating its account on first use), stores the session and returns the device id. */
    suspend fun signInWithDevice(): String
}
