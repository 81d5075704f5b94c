/*
 * Describes one released build of the Android app, as the update check reads it.
 */
package com.branolix.vpn

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val required: Boolean,
    val downloadUrl: String,
)
