/*
 * Wraps the account backend's JSON-over-HTTP API for the dashboard. Each public suspend method
 * builds an optional JSON body, sends it through request, and maps the returned JSONObject into a
 * data class or discards it. request runs on the IO dispatcher and reads tokens from the shared
 * sessionStore. On a 401 it refreshes the tokens once, saves the new session and retries.
 * requestOnce performs a single HttpURLConnection exchange and returns the status with the body
 * text. Every call through request needs a saved session, and a successful refresh replaces it for
 * all later calls.
 */
package com.branolix.vpn

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * sessionStore is read on every request and overwritten after a successful token refresh.
 */
class DashboardRepository(private val sessionStore: SecureSessionStore) {

    suspend fun updateDeviceMetadata(deviceId: String, deviceName: String, platform: String) {
        request(
            "POST",
            "/v1/account/device-metadata",
            JSONObject().put("deviceId", deviceId).put("deviceName", deviceName).put("platform", platform),
        )
    }

    suspend fun registerPushToken(deviceId: String, token: String) {
        request(
            "POST",
            "/v1/notifications/token",
            JSONObject().put("deviceId", deviceId).put("token", token).put("platform", "android"),
        )
    }

    /**
     * A device counts as active only when status is exactly "active"; any other value gives false,
     * and a missing id, name or status throws JSONException.
     */
    suspend fun devices(): List<DeviceInfo> {
        val response = request("GET", "/v1/devices")
        val devices = response.getJSONArray("devices")
        return List(devices.length()) { index ->
            val item = devices.getJSONObject(index)
            DeviceInfo(
                id = item.getString("id"),
                name = item.getString("name"),
                active = item.getString("status") == "active",
            )
        }
    }

    suspend fun subscription(): SubscriptionInfo? {
        val response = request("GET", "/v1/subscription")
        // A missing or non-object "subscription" value means no subscription and returns null;
        // once the object is present, all four fields are required.
        val item = response.optJSONObject("subscription") ?: return null
        return SubscriptionInfo(
            planId = item.getString("planId"),
            planName = item.getString("planName"),
            deviceLimit = item.getInt("deviceLimit"),
            expiresAt = item.getString("expiresAt"),
        )
    }

    suspend fun authorizeConnection() {
        request("POST", "/v1/devices/authorize")
    }

    suspend fun servers(): ServerSelection {
        val response = request("GET", "/v1/account/servers")
        val items = response.getJSONArray("servers")
        // Treats blank text and the literal "null" as absent, so a missing key (optString gives
        // "") and a JSON null that reads back as "null" both become null.
        fun String?.normalized(): String? = takeUnless { it.isNullOrBlank() || it == "null" }
        val servers = List(items.length()) { index ->
            val item = items.getJSONObject(index)
            // -1 marks a missing latency, and any negative value becomes null: latencyMs 0 stays
            // 0, while -5 or an absent key gives null.
            val latency = item.optInt("latencyMs", -1)
            // online is true only for a healthStatus of exactly "online"; a missing key reads as
            // "" and gives false.
            ServerOption(
                id = item.getString("id"),
                countryCode = item.getString("countryCode"),
                city = item.getString("city"),
                online = item.optString("healthStatus") == "online",
                latencyMs = latency.takeIf { it >= 0 },
                isDefault = item.optBoolean("isDefault", false),
            )
        }
        return ServerSelection(
            preferredServerId = response.optString("preferredServerId").normalized(),
            currentServerId = response.optString("currentServerId").normalized(),
            currentCountryCode = response.optString("currentCountryCode").normalized(),
            servers = servers,
        )
    }

    /**
     * A null serverId is sent as an explicit JSON null, because putting a Kotlin null would leave
     * the key out of the body.
     */
    suspend fun selectServer(serverId: String?) {
        request(
            method = "POST",
            path = "/v1/account/server-preference",
            body = JSONObject().put("serverId", serverId ?: JSONObject.NULL),
        )
    }

    suspend fun planQuote(planId: String): PlanQuote {
        val response = request("POST", "/v1/payments/quote", JSONObject().put("planId", planId))
        // fullPriceMinor falls back to amountMinor and creditMinor to 0. For example, amountMinor
        // 29900 with neither optional key gives a full price of 29900 and a credit of 0.
        return PlanQuote(
            planId = response.getString("planId"),
            planName = response.getString("planName"),
            action = response.getString("action"),
            amountMinor = response.getInt("amountMinor"),
            fullPriceMinor = response.optInt("fullPriceMinor", response.getInt("amountMinor")),
            creditMinor = response.optInt("creditMinor", 0),
            expiresAt = response.getString("expiresAt"),
            deviceLimit = response.getInt("deviceLimit"),
        )
    }

    /**
     * Missing flags default to false, and a blank or "null" provider becomes null.
     */
    suspend fun paymentConfig(): PaymentConfig {
        fun String?.normalized(): String? = takeUnless { it.isNullOrBlank() || it == "null" }
        val response = request("GET", "/v1/payments/config")
        return PaymentConfig(
            enabled = response.optBoolean("enabled", false),
            provider = response.optString("provider").normalized(),
            recurringEnabled = response.optBoolean("recurringEnabled", false),
        )
    }

    /**
     * recurring reflects the server's answer, not the autoRenew flag that was sent, and defaults
     * to false.
     */
    suspend fun createPayment(planId: String, autoRenew: Boolean = false): CreatedPayment {
        val response = request(
            "POST",
            "/v1/payments/create",
            JSONObject().put("planId", planId).put("autoRenew", autoRenew),
        )
        return CreatedPayment(
            paymentId = response.getString("paymentId"),
            paymentUrl = response.getString("paymentUrl"),
            recurring = response.optBoolean("recurring", false),
        )
    }

    /**
     * The response body is ignored; only success or a thrown error matters to callers.
     */
    suspend fun refreshPendingPayment() {
        request("GET", "/v1/payments/pending")
    }

    /**
     * Returns the raw response object without mapping it.
     */
    suspend fun activateTrial(deviceFingerprint: String): JSONObject =
        request("POST", "/v1/trial/activate", JSONObject().put("deviceFingerprint", deviceFingerprint))

    suspend fun trialStatus(deviceFingerprint: String): TrialStatus {
        val response = request("POST", "/v1/trial/status", JSONObject().put("deviceFingerprint", deviceFingerprint))
        // "available" is required and throws if absent, while the other two flags default to
        // false.
        return TrialStatus(
            response.getBoolean("available"),
            response.optBoolean("hasSubscriptionHistory"),
            response.optBoolean("deviceUsed"),
        )
    }

    suspend fun payments(): List<PaymentInfo> {
        val response = request("GET", "/v1/payments")
        val items = response.getJSONArray("payments")
        return List(items.length()) { index ->
            val item = items.getJSONObject(index)
            // date prefers paidAt and falls back to createdAt when paidAt is missing, blank or
            // "null"; createdAt is then required.
            PaymentInfo(
                id = item.getString("id"),
                planName = item.getString("planName"),
                amountMinor = item.getInt("amountMinor"),
                currency = item.getString("currency"),
                status = item.getString("status"),
                date = item.optString("paidAt").takeUnless { it.isNullOrBlank() || it == "null" }
                    ?: item.getString("createdAt"),
            )
        }
    }

    suspend fun referralInfo(): ReferralInfo {
        val response = request("GET", "/v1/referrals/me")
        return ReferralInfo(
            code = response.getString("code"),
            inviteUrl = response.getString("inviteUrl"),
        )
    }

    /**
     * Returns false when the response has no "claimed" flag.
     */
    suspend fun claimReferral(code: String): Boolean {
        val response = request("POST", "/v1/referrals/claim", JSONObject().put("code", code))
        return response.optBoolean("claimed", false)
    }

    /**
     * Non-2xx answers become IllegalStateException carrying the server's "message", or a fallback
     * text, while a 401 that survives refresh becomes DashboardSessionExpiredException.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject = JSONObject(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // Without a stored session, the call fails before any network traffic.
        val stored = sessionStore.load() ?: error("Войдите в аккаунт заново")
        var response = requestOnce(method, path, body, stored.accessToken)
        // On 401 the session is refreshed once and the request is retried with the new token.
        if (response.first == 401) {
            // The refresh call sends no Authorization header and authenticates only through the
            // stored refresh token.
            val refreshed = requestOnce(
                method = "POST",
                path = "/v1/auth/refresh",
                body = JSONObject().put("refreshToken", stored.refreshToken),
                accessToken = null,
            )
            // A failed refresh raises session expiry without touching the stored session.
            if (refreshed.first !in 200..299) throw DashboardSessionExpiredException()
            val json = JSONObject(refreshed.second)
            val renewedSession = BranolixSession(
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                accessExpiresAt = json.getString("accessExpiresAt"),
                refreshExpiresAt = json.getString("refreshExpiresAt"),
            )
            // The renewed session is saved before the retry, so later calls use the new tokens
            // even if the retry fails.
            sessionStore.save(renewedSession)
            response = requestOnce(method, path, body, renewedSession.accessToken)
        }
        // Only one refresh is attempted per call, so a 401 on the retried request ends the
        // session.
        if (response.first == 401) throw DashboardSessionExpiredException()
        if (response.first !in 200..299) {
            // A blank error body is treated as {} so the fallback message is used; a non-JSON
            // error body throws JSONException instead.
            val errorBody = JSONObject(response.second.ifBlank { "{}" })
            error(errorBody.optString("message", "Не удалось выполнить запрос"))
        }
        // A 2xx answer must carry a JSON object, since an empty body throws JSONException here.
        JSONObject(response.second)
    }

    /**
     * Reports non-2xx statuses as data rather than throwing, while connection and I/O failures
     * propagate to the caller.
     */
    internal fun requestOnce(
        method: String,
        path: String,
        body: JSONObject,
        accessToken: String?,
    ): Pair<Int, String> {
        // Trimming the trailing slash avoids a double slash, since every path starts with "/".
        val baseUrl = BuildConfig.API_BASE_URL.trimEnd('/')
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            // Connect and read each time out after 12 seconds.
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Only POST writes the body, so the empty default body passed for GET is never sent.
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            // errorStream can be null when no error body exists, which yields an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            Pair(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            // disconnect runs even when reading or writing throws.
            connection.disconnect()
        }
    }
}
