package com.branolix.vpn

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BranolixAuthRepository(private val context: Context) : AuthRepository {
    override suspend fun signInWithDevice(): String = withContext(Dispatchers.IO) {
        val deviceId = DeviceIdentityStore(context).getOrCreate().id
        val body = JSONObject().put("deviceId", deviceId).put("deviceName", DeviceMetadata.displayName())
            .put("platform", "android")
        val connection = URL(BuildConfig.API_BASE_URL.trimEnd('/') + "/v1/auth/device").openConnection() as HttpURLConnection
        val json = try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            check(ok) { JSONObject(text.ifBlank { "{}" }).optString("message", "Не удалось войти") }
            JSONObject(text)
        } finally {
            connection.disconnect()
        }
        SecureSessionStore(context).save(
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
