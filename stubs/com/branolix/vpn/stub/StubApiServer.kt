// Stand-in for the account API server (not available here): an in-process JDK HttpServer on 127.0.0.1 with
// in-memory accounts that does the real work of each endpoint the app calls. Its payment page is the billing
// stand-in and answers unpaid: only markPaid, a test's own call, pays. Runs and tests use `shared`, which points
// BuildConfig.API_BASE_URL at it.
package com.branolix.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer {
    private class ApiError(val status: Int, message: String) : Exception(message)
    private class Plan(val id: String, val name: String, val deviceLimit: Int, val days: Long, val priceMinor: Int)
    private class Server(val id: String, val countryCode: String, val city: String, val online: Boolean, val latencyMs: Int?) {
        val publicKey = KeyPair().publicKey.toBase64()
    }
    private class Subscription(val plan: Plan, var expiresAt: Instant)
    private class Device(val id: String, var name: String, var publicKey: String? = null, var number: Int = 0)
    private class Payment(val id: String, val plan: Plan, val amountMinor: Int) {
        val createdAt: Instant = Instant.now()
        var status = "pending"
        var paid = false
        var paidAt: Instant? = null
    }
    private class Account(val referralCode: String) {
        var subscription: Subscription? = null
        var hadSubscription = false
        var trialUsed = false
        var claimedReferral = false
        var serverId: String? = null
        val devices = linkedMapOf<String, Device>()
        val pushTokens = mutableMapOf<String, String>()
        val payments = mutableListOf<Payment>()
        fun active() = subscription?.takeIf { it.expiresAt.isAfter(Instant.now()) }
    }
    private class Session(val account: Account, val deviceId: String) {
        var access = ""
        var refresh = ""
        var accessExpires: Instant = Instant.EPOCH
        var refreshExpires: Instant = Instant.EPOCH
    }

    private val plans = listOf(Plan("month", "1 месяц", 3, 30, 29_900), Plan("year", "12 месяцев", 5, 365, 249_000))
    private val trial = Plan("trial", "Пробный период", 1, 3, 0)
    private val servers = listOf(
        Server("de-1", "DE", "Франкфурт", true, 38),
        Server("nl-1", "NL", "Амстердам", true, 52),
        Server("fi-1", "FI", "Хельсинки", false, null),
    )
    private val smartRoutes = listOf("142.250.0.0/15", "157.240.0.0/16", "31.13.64.0/18", "104.244.40.0/21", "162.159.128.0/17")
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Session>()
    private val usedFingerprints = mutableSetOf<String>()
    private var devicesProvisioned = 0
    private lateinit var release: JSONObject
    private var http: HttpServer? = null
    var port = 0
        private set
    val baseUrl get() = "http://127.0.0.1:$port"

    init {
        publishRelease(70, "0.1.69", required = false)
    }

    /** Listens on 127.0.0.1 (the port of the last start, or a free one); the data outlives a stop. */
    @Synchronized
    fun start(): StubApiServer {
        if (http == null) {
            http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { handle(it) }
                executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                start()
            }
            port = http!!.address.port
        }
        return this
    }

    /** Stops listening, so calls fail as with no network. */
    @Synchronized
    fun stop() {
        http?.stop(0)
        http = null
    }

    // Calls that only a test or run makes; markPaid only a test.
    @Synchronized
    fun markPaid(paymentId: String) {
        payment(paymentId).paid = true
    }

    @Synchronized
    fun expireAccessTokens() = sessions.forEach { it.accessExpires = Instant.EPOCH }

    @Synchronized
    fun expireSessions() = sessions.forEach {
        it.accessExpires = Instant.EPOCH
        it.refreshExpires = Instant.EPOCH
    }

    @Synchronized
    fun expireSubscription(deviceId: String) {
        accounts.getValue(deviceId).subscription?.expiresAt = Instant.now().minusSeconds(1)
    }

    @Synchronized
    fun publishRelease(versionCode: Int, versionName: String, required: Boolean) {
        release = JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("required", required)
            .put("downloadUrl", "$SITE/download/branolix-$versionName.apk")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, body) = try {
            synchronized(this) {
                if (path.startsWith("/pay/")) 200 to payPage(path.removePrefix("/pay/"))
                else 200 to route(exchange.requestMethod, path, exchange).toString()
            }
        } catch (e: ApiError) {
            e.status to JSONObject().put("message", e.message).toString()
        } catch (e: Exception) {
            400 to JSONObject().put("message", "Неверный запрос: ${e.message}").toString()
        }
        val bytes = body.toByteArray()
        val type = if (path.startsWith("/pay/")) "text/html" else "application/json"
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun payPage(paymentId: String): String {
        val payment = payment(paymentId)
        return "<html><body><h1>Оплата ${payment.plan.name}: ${payment.amountMinor / 100} ₽</h1>" +
            "<p>Платёж ожидает оплаты</p></body></html>"
    }

    private fun payment(paymentId: String) =
        accounts.values.flatMap { it.payments }.firstOrNull { it.id == paymentId } ?: throw ApiError(404, "Платёж не найден")

    private fun route(method: String, path: String, exchange: HttpExchange): JSONObject {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        when ("$method $path") {
            "POST /v1/auth/device" -> {
                val deviceId = body.getString("deviceId")
                val account = accounts.getOrPut(deviceId) { Account(UUID.randomUUID().toString().take(8).uppercase()) }
                account.devices.getOrPut(deviceId) { Device(deviceId, "") }.name = body.optString("deviceName")
                return issueTokens(Session(account, deviceId).also { sessions += it })
            }
            "POST /v1/auth/refresh" -> {
                val token = body.getString("refreshToken")
                val session = sessions.firstOrNull { it.refresh == token && it.refreshExpires.isAfter(Instant.now()) }
                    ?: throw ApiError(401, "Сессия истекла")
                return issueTokens(session)
            }
            "GET /v1/routing/smart" -> return JSONObject().put("allowedIps", JSONArray(smartRoutes))
            "GET /v1/app/android/latest" -> return release
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = sessions.firstOrNull { it.access == token && it.accessExpires.isAfter(Instant.now()) }
            ?: throw ApiError(401, "Сессия истекла")
        val account = session.account
        val now = Instant.now()
        return when ("$method $path") {
            "POST /v1/account/device-metadata" -> JSONObject().also {
                account.devices[body.getString("deviceId")]?.name = body.getString("deviceName")
            }
            "POST /v1/notifications/token" -> JSONObject().also {
                account.pushTokens[body.getString("deviceId")] = body.getString("token")
            }
            "GET /v1/devices" -> JSONObject().put(
                "devices",
                JSONArray(account.devices.values.filter { it.publicKey != null }.map {
                    JSONObject().put("id", it.id).put("name", it.name)
                        .put("status", if (account.active() != null) "active" else "inactive")
                }),
            )
            "POST /v1/devices" -> provision(account, account.devices.getValue(session.deviceId), body)
            "POST /v1/devices/authorize" -> JSONObject().also { requireActive(account) }
            "GET /v1/subscription" -> JSONObject().put("subscription", account.active()?.let { subscriptionJson(it) } ?: JSONObject.NULL)
            "GET /v1/account/servers" -> {
                val current = currentServer(account)
                JSONObject().put("preferredServerId", account.serverId ?: JSONObject.NULL).put("currentServerId", current.id)
                    .put("currentCountryCode", current.countryCode)
                    .put("servers", JSONArray(servers.map {
                        JSONObject().put("id", it.id).put("countryCode", it.countryCode).put("city", it.city)
                            .put("healthStatus", if (it.online) "online" else "offline")
                            .put("latencyMs", it.latencyMs ?: JSONObject.NULL).put("isDefault", it == servers.first())
                    }))
            }
            "POST /v1/account/server-preference" -> JSONObject().also {
                val serverId = body.optString("serverId").takeUnless { body.isNull("serverId") }
                val server = serverId?.let { id -> servers.firstOrNull { it.id == id } ?: throw ApiError(404, "Сервер не найден") }
                if (server?.online == false) throw ApiError(409, "Сервер временно недоступен")
                account.serverId = serverId
            }
            "POST /v1/trial/status" -> trialStatus(account, body.getString("deviceFingerprint"))
            "POST /v1/trial/activate" -> {
                val fingerprint = body.getString("deviceFingerprint")
                if (!trialStatus(account, fingerprint).getBoolean("available")) throw ApiError(409, "Пробный период уже использован")
                account.trialUsed = true
                account.hadSubscription = true
                usedFingerprints += fingerprint
                val subscription = Subscription(trial, now.plus(Duration.ofDays(trial.days))).also { account.subscription = it }
                JSONObject().put("planId", trial.id).put("planName", trial.name).put("expiresAt", subscription.expiresAt.toString())
            }
            "GET /v1/payments/config" -> JSONObject().put("enabled", true).put("provider", "stub").put("recurringEnabled", false)
            "POST /v1/payments/quote" -> quote(account, plan(body.getString("planId")))
            "POST /v1/payments/create" -> {
                val plan = plan(body.getString("planId"))
                val payment = Payment(UUID.randomUUID().toString(), plan, quote(account, plan).getInt("amountMinor"))
                account.payments += payment
                JSONObject().put("paymentId", payment.id).put("paymentUrl", "$baseUrl/pay/${payment.id}").put("recurring", false)
            }
            "GET /v1/payments/pending" -> JSONObject().also {
                account.payments.filter { it.paid && it.status == "pending" }.forEach { payment ->
                    val current = account.active()
                    val from = if (current?.plan == payment.plan) current.expiresAt else now
                    account.subscription = Subscription(payment.plan, from.plus(Duration.ofDays(payment.plan.days)))
                    account.hadSubscription = true
                    payment.status = "succeeded"
                    payment.paidAt = now
                }
            }
            "GET /v1/payments" -> JSONObject().put("payments", JSONArray(account.payments.reversed().map {
                JSONObject().put("id", it.id).put("planName", it.plan.name).put("amountMinor", it.amountMinor)
                    .put("currency", "RUB").put("status", it.status).put("paidAt", it.paidAt?.toString() ?: JSONObject.NULL)
                    .put("createdAt", it.createdAt.toString())
            }))
            "GET /v1/referrals/me" -> JSONObject().put("code", account.referralCode).put("inviteUrl", "$SITE/?ref=${account.referralCode}")
            "POST /v1/referrals/claim" -> {
                val owner = accounts.values.firstOrNull { it.referralCode == body.getString("code") }
                val claimed = owner != null && owner !== account && !account.claimedReferral
                if (claimed) account.claimedReferral = true
                JSONObject().put("claimed", claimed)
            }
            else -> throw ApiError(404, "Не найдено: $method $path")
        }
    }

    private fun issueTokens(session: Session): JSONObject {
        val now = Instant.now()
        session.access = UUID.randomUUID().toString()
        session.refresh = UUID.randomUUID().toString()
        session.accessExpires = now.plus(Duration.ofHours(1))
        session.refreshExpires = now.plus(Duration.ofDays(30))
        return JSONObject().put("accessToken", session.access).put("refreshToken", session.refresh)
            .put("accessExpiresAt", session.accessExpires.toString()).put("refreshExpiresAt", session.refreshExpires.toString())
    }

    private fun requireActive(account: Account) =
        account.active() ?: throw ApiError(403, "Нужен активный тариф для подключения")

    private fun currentServer(account: Account) = servers.firstOrNull { it.id == account.serverId } ?: servers.first()

    private fun provision(account: Account, device: Device, body: JSONObject): JSONObject {
        val subscription = requireActive(account)
        val publicKey = body.getString("publicKey")
        if (Base64.getDecoder().decode(publicKey).size != 32) throw ApiError(400, "Неверный ключ устройства")
        val provisioned = account.devices.values.count { it.publicKey != null }
        if (device.publicKey == null && provisioned >= subscription.plan.deviceLimit) {
            throw ApiError(403, "Достигнут лимит устройств тарифа")
        }
        if (device.number == 0) device.number = ++devicesProvisioned
        device.publicKey = publicKey
        device.name = body.optString("name", device.name)
        val server = currentServer(account)
        return JSONObject().put("address", "10.66.${device.number / 256}.${device.number % 256}/32")
            .put("addressV6", "fd00:66::${Integer.toHexString(device.number)}/128").put("dns", JSONArray(listOf("1.1.1.1", "1.0.0.1")))
            .put("mtu", 1320).put("serverPublicKey", server.publicKey).put("endpoint", "${server.id}.vpn-service.example:51820")
            .put("allowedIps", JSONArray(listOf("0.0.0.0/0", "::/0"))).put("persistentKeepalive", 25)
    }

    private fun subscriptionJson(subscription: Subscription) = JSONObject().put("planId", subscription.plan.id)
        .put("planName", subscription.plan.name).put("deviceLimit", subscription.plan.deviceLimit)
        .put("expiresAt", subscription.expiresAt.toString())

    private fun trialStatus(account: Account, fingerprint: String): JSONObject {
        val deviceUsed = fingerprint in usedFingerprints
        return JSONObject().put("available", !account.trialUsed && !account.hadSubscription && !deviceUsed)
            .put("hasSubscriptionHistory", account.hadSubscription).put("deviceUsed", deviceUsed)
    }

    private fun plan(planId: String) = plans.firstOrNull { it.id == planId } ?: throw ApiError(404, "Тариф не найден")

    /** The price of [plan] less the unused part of the current plan; a renewal extends the current expiry. */
    private fun quote(account: Account, plan: Plan): JSONObject {
        val now = Instant.now()
        val current = account.active()
        val action = when {
            current == null -> "purchase"
            current.plan == plan -> "renew"
            else -> "change"
        }
        val credit = if (current == null || action == "renew") 0 else {
            val left = Duration.between(now, current.expiresAt).seconds.toDouble() / Duration.ofDays(current.plan.days).seconds
            minOf(plan.priceMinor, (current.plan.priceMinor * left).toInt())
        }
        val from = if (action == "renew") current!!.expiresAt else now
        return JSONObject().put("planId", plan.id).put("planName", plan.name).put("action", action)
            .put("amountMinor", plan.priceMinor - credit).put("fullPriceMinor", plan.priceMinor).put("creditMinor", credit)
            .put("expiresAt", from.plus(Duration.ofDays(plan.days)).toString()).put("deviceLimit", plan.deviceLimit)
    }

    companion object {
        private const val SITE = "https://vpn-service.example"

        /** One server per JVM, started on first use; BuildConfig.API_BASE_URL (read once) is pointed at it. */
        val shared: StubApiServer by lazy {
            StubApiServer().start().also { System.setProperty("branolix.apiBaseUrl", it.baseUrl) }
        }
    }
}
