/*
 * Builds the device name sent at sign-in from the Build fields.
 */
package com.branolix.vpn

import android.os.Build

/**
 * For example, manufacturer "Acme" with model "Acme X1" gives "Acme X1", while model "X1" gives
 * "Acme X1".
 */
object DeviceMetadata {
    /** "Manufacturer Model", without the manufacturer twice when the model already starts with it. */
    fun displayName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"
}
