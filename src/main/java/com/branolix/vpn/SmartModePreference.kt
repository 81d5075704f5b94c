/*
 * Stores the smart mode switch in the shared "branolix" preferences. When nothing has been saved,
 * it reads as on.
 */
package com.branolix.vpn

import android.content.Context

class SmartModePreference(context: Context) {
    private val preferences = context.getSharedPreferences("branolix", Context.MODE_PRIVATE)

    fun load(): Boolean = preferences.getBoolean("smartMode", true)

    fun save(enabled: Boolean) {
        preferences.edit().putBoolean("smartMode", enabled).apply()
    }
}
