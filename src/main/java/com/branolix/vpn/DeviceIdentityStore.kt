/*
 * Gives this install one device id, stored in the "branolix" preferences that SmartModePreference
 * also uses. Clearing that file makes the next call create a new id.
 */
package com.branolix.vpn

import android.content.Context
import java.util.UUID

/** This install's device id: a random UUID made on first use and kept. */
class DeviceIdentityStore(context: Context) {
    private val preferences = context.getSharedPreferences("branolix", Context.MODE_PRIVATE)

    /**
     * The first call stores a new random UUID and later calls return it. apply writes in the
     * background, but the preferences object already holds the value.
     */
    fun getOrCreate(): Identity = Identity(
        preferences.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceId", it).apply() },
    )

    class Identity(val id: String)
}
