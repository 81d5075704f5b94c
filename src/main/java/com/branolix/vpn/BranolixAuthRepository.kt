/*
 * Signs this device in and keeps the resulting session. It sends the stored device id, display
 * name and platform to the device auth endpoint, saves the returned tokens in SecureSessionStore
 * and returns the id, all on the IO dispatcher.
 */
package com.branolix.vpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BranolixAuthRepository(private val context: Context) : AuthRepository {
    override suspend fun signInWithDevice(): String = withContext(Dispatchers.IO) {
        val deviceId = DeviceIdentityStore(context).getOrCreate().id
        val body = JSONObject().put("deviceId", deviceId).put("deviceName", DeviceMetadata.displayName())
            .put("platform", "android")
        val sessionStore = SecureSessionStore(context)
        // No access token is sent, because this call is what creates the session.
        val (status, text) = DashboardRepository(sessionStore).requestOnce("POST", "/v1/auth/device", body, accessToken = null)
        // A non-2xx status throws IllegalStateException carrying the server's message field, or
        // the default text when there is none. A blank body is read as {} so the message lookup
        // still works.
        check(status in 200..299) { JSONObject(text.ifBlank { "{}" }).optString("message", "Не удалось войти") }
        val json = JSONObject(text)
        // All four getString calls run before save, so an answer missing any field throws and
        // nothing is stored.
        sessionStore.save(
            BranolixSession(
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                accessExpiresAt = json.getString("accessExpiresAt"),
                refreshExpiresAt = json.getString("refreshExpiresAt"),
            ),
        )
        deviceId
    }
}
