/*
 * Fetches the newest Android release from the account API and turns its JSON into an
 * AppUpdateInfo. The work runs on the IO dispatcher, so the blocking read happens off the caller's
 * thread.
 */
package com.branolix.vpn

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdateRepository {
    /** The newest release that the server holds. */
    suspend fun latest(): AppUpdateInfo = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed so the path joins with exactly one slash. A missing
        // versionCode, versionName or downloadUrl throws, and network or parse errors reach the
        // caller. A missing required flag counts as false.
        val json = JSONObject(URL(BuildConfig.API_BASE_URL.trimEnd('/') + "/v1/app/android/latest").readText())
        AppUpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            required = json.optBoolean("required", false),
            downloadUrl = json.getString("downloadUrl"),
        )
    }
}
