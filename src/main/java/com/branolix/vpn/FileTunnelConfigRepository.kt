/*
 * Returns the active tunnel configuration, reusing the saved config file when present and
 * otherwise registering this device with the API to provision a new one. Provisioning generates a
 * key pair, posts the public key, writes the server's answer as config text, then parses it. The
 * stored text holds only server data; smart-mode changes (an app list and the smart route list)
 * are applied each time the text is parsed. A 401 from device registration triggers one token
 * refresh and one retry. Both files are written to a temporary file and then renamed into place.
 */
package com.branolix.vpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * All network and file work runs inside getOrProvisionActiveConfig on Dispatchers.IO; the private
 * helpers block and assume they are called from there.
 */
class FileTunnelConfigRepository(private val context: Context) : TunnelConfigRepository {
    /**
     * Stored without smart-mode edits, so switching smartMode changes the parsed result without
     * provisioning again.
     */
    private val configFile = context.filesDir.resolve("tunnel.conf")
    /**
     * Raw JSON of the last smart-routing response that passed validation, read back when a fresh
     * fetch fails.
     */
    private val smartRoutesFile = context.filesDir.resolve("smart-routes.json")
    private val sessionStore = SecureSessionStore(context)

    override suspend fun getOrProvisionActiveConfig(smartMode: Boolean): Config = withContext(Dispatchers.IO) {
        // Routes are fetched before the saved-file check, so smart mode makes a network request
        // even when the saved config is reused; null means neither the fetch nor the cache gave a
        // list.
        val routes = if (smartMode) loadSmartAllowedIps() else null
        val session = sessionStore.load()
        if (configFile.exists()) {
            val content = configFile.readText(Charsets.UTF_8)
            if (content.contains("")) {
                return@withContext parseSaved(smartMode, routes)
            }
            configFile.delete()
        }
        // The session is only required on the provisioning path.
        val currentSession = session ?: throw IllegalStateException("Войдите в аккаунт ещё раз")
        // A new key pair for every provisioning; the private key is kept only in the written
        // config file.
        val keyPair = KeyPair()
        val body = deviceBody(keyPair)
        val json = try {
            post("/v1/devices", body, currentSession.accessToken)
        } catch (_: SessionExpiredException) {
            // The refreshed session is saved before the retry, so it is kept even if the retry
            // fails; a second 401 propagates as SessionExpiredException.
            val refreshed = refresh(currentSession.refreshToken)
            sessionStore.save(refreshed)
            post("/v1/devices", body, refreshed.accessToken)
        }
        saveConfig(keyPair, json, smartMode, routes)
    }

    /**
     * The next getOrProvisionActiveConfig call then registers a new device.
     */
    override fun invalidateConfig() {
        configFile.delete()
    }

    private fun deviceBody(keyPair: KeyPair) = JSONObject()
        .put("name", DeviceMetadata.displayName())
        .put("platform", "android")
        .put("publicKey", keyPair.publicKey.toBase64())
        .put("migration", true)

    private fun saveConfig(
        keyPair: KeyPair,
        json: JSONObject,
        smartMode: Boolean,
        smartAllowedIps: List<String>?,
    ): Config {
        // getString and getInt throw if the server omits a required field, and this happens before
        // any file is written.
        val text = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${keyPair.privateKey.toBase64()}")
            appendLine("Address = ${json.getString("address")}, ${json.getString("addressV6")}")
            appendLine("DNS = ${json.arrayValues("dns")}")
            // Uses 1320 when the response has no mtu.
            appendLine("MTU = ${json.optInt("mtu", 1320)}")
            json.optJSONObject("")?.let { section ->
                val keys = listOf("", "", "", "", "", "", "", "", "")
                keys.forEach { key ->
                    if (section.has(key)) appendLine("$key = ${section.get(key)}")
                }
            }
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${json.getString("serverPublicKey")}")
            appendLine("Endpoint = ${json.getString("endpoint")}")
            appendLine("AllowedIPs = ${json.arrayValues("allowedIps")}")
            appendLine("PersistentKeepalive = ${json.getInt("persistentKeepalive")}")
        }
        // Writing to a temporary file first means a failed write leaves the existing config
        // untouched.
        val temporary = context.filesDir.resolve("tunnel.conf.tmp")
        temporary.writeText(text, Charsets.UTF_8)
        if (configFile.exists()) {
            configFile.delete()
        }
        // Throws IllegalStateException if the rename fails, after the old config has already been
        // deleted.
        check(temporary.renameTo(configFile)) { "Не удалось сохранить настройки подключения" }
        // Parses the in-memory text rather than reading the file back.
        return parseText(text, smartMode, smartAllowedIps)
    }

    private fun parseSaved(smartMode: Boolean, smartAllowedIps: List<String>?): Config =
        parseText(configFile.readText(Charsets.UTF_8), smartMode, smartAllowedIps)

    private fun parseText(text: String, smartMode: Boolean, smartAllowedIps: List<String>?): Config =
        if (!smartMode) {
            text.byteInputStream().buffered().use(Config::parse)
        } else {
            val smartApplications = SmartRouting.installedProtectedPackages(context)
            // With no protected packages installed, smart mode parses the unmodified text and the
            // smart routes are ignored.
            if (smartApplications.isEmpty()) {
                text.byteInputStream().buffered().use(Config::parse)
            } else {
                // Adds the app list directly under the section header; packages a.b and c.d give
                // "IncludedApplications = a.b, c.d".
                val preparedText = text.replace(
                    "[Interface]",
                    "[Interface]\nIncludedApplications = ${smartApplications.joinToString(", ")}",
                )
                // The pattern runs to the end of the line, so each AllowedIPs value is replaced; a
                // null or empty route list keeps the server's value.
                val smartText = if (smartAllowedIps.isNullOrEmpty()) preparedText else preparedText.replace(
                    Regex("AllowedIPs = .*"),
                    "AllowedIPs = ${smartAllowedIps.joinToString(", ")}",
                )
                smartText.byteInputStream().buffered().use(Config::parse)
            }
        }

    // Falls back to the last cached route list when fetching fresh routes fails.
    private fun loadSmartAllowedIps(): List<String>? = runCatching {
        val json = get("/v1/routing/smart")
        val routes = json.arrayValuesList("allowedIps")
        // An empty list counts as a failure, so it is never cached and the cached list is used
        // instead.
        require(routes.isNotEmpty()) { "Пустой список маршрутов" }
        val temporary = context.filesDir.resolve("smart-routes.json.tmp")
        temporary.writeText(json.toString(), Charsets.UTF_8)
        if (smartRoutesFile.exists()) {
            smartRoutesFile.delete()
        }
        // A failed rename also falls through to the cached list.
        check(temporary.renameTo(smartRoutesFile))
        routes
    }.getOrNull() ?: runCatching {
        // A missing or malformed cache yields null.
        JSONObject(smartRoutesFile.readText(Charsets.UTF_8)).arrayValuesList("allowedIps")
    }.getOrNull()

    private fun JSONObject.arrayValues(key: String): String {
        return arrayValuesList(key).joinToString(", ")
    }

    private fun JSONObject.arrayValuesList(key: String): List<String> {
        val array = getJSONArray(key)
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun get(path: String): JSONObject {
        // trimEnd removes only trailing whitespace, so path must begin with its own slash.
        val connection = (URL(BuildConfig.API_BASE_URL.trimEnd() + path)
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Reading responseCode sends the request; on an error status the error body is read
            // instead of the input stream.
            val stream = if (connection.responseCode in 200..299)
                connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Any status outside 200..299 throws here, after the body has been read.
            check(connection.responseCode in 200..299) { "Маршруты временно недоступны" }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A null token sends no Authorization header, which is how refresh calls it.
     */
    private fun post(path: String, body: JSONObject, accessToken: String?): JSONObject {
        val connection = (URL(BuildConfig.API_BASE_URL.trimEnd() + path)
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            if (accessToken != null) setRequestProperty("Authorization", "Bearer $accessToken")
        }
        try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            val stream = if (connection.responseCode in 200..299)
                connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // 401 is checked before the general status check so the caller can tell an expired
            // session from other errors.
            if (connection.responseCode == 401) throw SessionExpiredException()
            check(connection.responseCode in 200..299) {
                // The server's message field becomes the exception message; a blank body is parsed
                // as an empty object, so the default text is used.
                JSONObject(text.ifBlank { "{}" }).optString("message", "Не удалось подключить устройство")
            }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A 401 here surfaces to the caller of getOrProvisionActiveConfig as SessionExpiredException;
     * all four fields must be present or getString throws.
     */
    private fun refresh(refreshToken: String): BranolixSession {
        val response = post(
            "/v1/auth/refresh",
            JSONObject().put("refreshToken", refreshToken),
            null,
        )
        return BranolixSession(
            accessToken = response.getString("accessToken"),
            refreshToken = response.getString("refreshToken"),
            accessExpiresAt = response.getString("accessExpiresAt"),
            refreshExpiresAt = response.getString("refreshExpiresAt"),
        )
    }
}
