/*
 * Persists the four session strings under fixed keys in the private "branolix_session" preferences
 * and reads them back in the same order.
 */
package com.branolix.vpn

import android.content.Context

/** The account session, kept in this app's private preferences. */
class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("branolix_session", Context.MODE_PRIVATE)

    fun load(): BranolixSession? {
        // The non-local return leaves load with null as soon as any key is missing, so a partly
        // written session reads as no session.
        val values = KEYS.map { preferences.getString(it, null) ?: return null }
        // Positions follow KEYS: access token, refresh token, access expiry, refresh expiry.
        return BranolixSession(values[0], values[1], values[2], values[3])
    }

    fun save(session: BranolixSession) {
        // The fields must be listed in KEYS order, because zip pairs them by position.
        val values = listOf(session.accessToken, session.refreshToken, session.accessExpiresAt, session.refreshExpiresAt)
        // One editor writes all four keys and applies them together.
        preferences.edit().apply { KEYS.zip(values).forEach { (key, value) -> putString(key, value) } }.apply()
    }

    fun clear() {
        // Clears the whole file, not just the four keys.
        preferences.edit().clear().apply()
    }

    private companion object {
        val KEYS = listOf("accessToken", "refreshToken", "accessExpiresAt", "refreshExpiresAt")
    }
}
