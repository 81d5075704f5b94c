/*
 * Finds which apps from a fixed list are installed; the comment below names these as the apps
 * smart mode sends through the tunnel.
 */
package com.branolix.vpn

import android.content.Context

object SmartRouting {
    /** Apps that smart mode sends through the tunnel; the manifest's <queries> lets the app see them. */
    private val PROTECTED_PACKAGES = listOf(
        "com.google.android.youtube",
        "com.instagram.android",
        "com.facebook.katana",
        "com.twitter.android",
        "com.discord",
    )

    /**
     * getPackageInfo throws for a package that is absent or not visible, and runCatching turns
     * that into a filter-out. The result keeps the list's order.
     */
    fun installedProtectedPackages(context: Context): List<String> = PROTECTED_PACKAGES.filter {
        runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess
    }
}
