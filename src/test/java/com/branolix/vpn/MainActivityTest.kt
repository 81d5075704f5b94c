/*
 * Robolectric tests that drive the whole app through AppDriver against the shared API server. Each
 * test gets a fresh driver and therefore a fresh phone identity, and tearDown closes the activity.
 * Tests that stop the server or publish a release restore it in finally, since later tests see the
 * same server.
 */
package com.branolix.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Tunnel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's features after sign-in, through MainActivity, the real view model and repositories, and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new class instance per test, so each test gets its own driver.
     */
    private val app = AppDriver(compose)
    /**
     * Builds a new store on every read, so load always sees the current preferences.
     */
    private val sessions get() = SecureSessionStore(app.context)

    @After
    fun tearDown() {
        app.scenario?.close()
    }

    /**
     * Reads one key of the Peer section of the config the backend holds; null when no config is
     * set.
     */
    private fun peer(key: String) = app.backend.config?.sections?.get("Peer")?.get(key)

    @Test
    fun dashboardLoadsAndAnExpiredSessionSignsInAgain() {
        app.launch()
        // Passes once the three servers and a referral link have loaded.
        app.waitUntil { app.state.servers.size == 3 && app.state.referralLink.contains("?ref=") }
        app.waitFor("Германия")
        // Keeps the old session, has the server reject all sessions, then resumes. The test passes
        // once a different session is stored and auth is back to SIGNED_IN.
        val expired = sessions.load()!!
        app.server.expireSessions()
        app.resume()
        app.waitUntil { sessions.load().let { it != null && it != expired } && app.state.auth == AuthStatus.SIGNED_IN }
        app.waitFor("Попробовать бесплатно")
    }

    @Test
    fun connectsAndDisconnectsOnlyWithAPlanAndReconnectsAfterADrop() {
        app.launch()
        app.waitUntil { !app.state.initialDataLoading }
        // Without a plan, connect is refused: the backend gets no config and no tunnel.conf is
        // written.
        app.click("Подключить")
        app.waitFor("Приобретите тариф для подключения")
        assertNull(app.backend.config)
        assertFalse(File(app.context.filesDir, "tunnel.conf").exists())

        app.activateTrial()
        app.connect()
        app.waitFor("Интернет защищён")
        // The written tunnel file carries the MTU the app sets.
        assertTrue(File(app.context.filesDir, "tunnel.conf").readText().contains("MTU = 1320"))
        // Simulates the backend dropping the tunnel; advancing a second lets the reconnect run.
        app.backend.setState(app.viewModel.tunnel, Tunnel.State.DOWN, null)
        app.advance(1)
        app.waitUntil { app.state.connection == ConnectionStatus.CONNECTED }

        app.click("Отключить")
        app.waitFor("Подключить")
        assertEquals(ConnectionStatus.DISCONNECTED, app.state.connection)
        assertNull(app.backend.config)

        // A failed attempt is retried with backoff, also when the retry fails at once.
        app.server.stop()
        app.click("Подключить")
        // With the server down, the first attempt fails and a retry is scheduled. After one second
        // that retry fails too and another is pending.
        app.waitUntil { app.viewModel.reconnectJob?.isActive == true }
        app.advance(1)
        app.waitUntil { app.viewModel.reconnectJob?.isActive == true }
        app.server.start()
        // Advancing two seconds lets the pending retry run against the restarted server.
        app.advance(2)
        app.waitUntil { app.state.connection == ConnectionStatus.CONNECTED }
        app.click("Отключить")
        app.waitFor("Подключить")

        // Once the subscription has lapsed, connect clears the plan and sets no config.
        app.server.expireSubscription(app.state.deviceId)
        app.click("Подключить")
        app.waitFor("Тариф: нет активной подписки")
        assertNull(app.state.activePlanId)
        assertNull(app.backend.config)
    }

    @Test
    fun trafficCountersShowWhileConnectedAndZeroAfter() {
        app.launchWithTrial()
        app.connect()
        // 2048 bytes down and 1024 up read as "2.0 КБ" and "1.0 КБ" after one second passes.
        app.backend.addTraffic(2048, 1024)
        app.advance(1)
        app.waitFor("↓ 2.0 КБ   ↑ 1.0 КБ")
        app.click("Отключить")
        app.waitUntil { app.state.connection == ConnectionStatus.DISCONNECTED }
        // The counters return to zero on disconnect.
        assertEquals(0L, app.state.downloadedBytes + app.state.uploadedBytes)
    }

    @Test
    fun smartModeRebuildsTheTunnelWithSmartRoutesAndProtectedApps() {
        // Installs one listed package, so smart mode includes exactly that app.
        shadowOf(app.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.instagram.android" })
        app.launchWithTrial()
        app.connect()
        assertEquals("com.instagram.android", app.backend.config!!.sections["Interface"]!!["IncludedApplications"])
        val smartRoutes = peer("AllowedIPs")
        // In smart mode the peer routes the smart list rather than everything.
        assertTrue(smartRoutes!!.startsWith("142.250.0.0/15"))

        app.click("Умный режим")
        // Turning smart mode off reconnects with all IPv4 and IPv6 routed and no app filter, and
        // saves the switch as off.
        app.waitUntil { app.state.connection == ConnectionStatus.CONNECTED && peer("AllowedIPs") == "0.0.0.0/0, ::/0" }
        assertNull(app.backend.config!!.sections["Interface"]!!["IncludedApplications"])
        assertFalse(SmartModePreference(app.context).load())
        assertTrue(File(app.context.filesDir, "smart-routes.json").exists())
    }

    @Test
    fun choosingAServerWhileConnectedReconnectsToIt() {
        app.launchWithTrial()
        app.connect()
        // The default server's endpoint host starts with "de-1.".
        assertTrue(peer("Endpoint")!!.startsWith("de-1."))
        // Tapping the current country opens the picker; picking the Amsterdam row reconnects
        // there.
        app.click("Германия")
        app.click("Нидерланды, Амстердам · 52 мс")
        app.waitUntil { app.state.connection == ConnectionStatus.CONNECTED && peer("Endpoint")?.startsWith("nl-1.") == true }
        app.waitFor("Нидерланды")
        assertEquals("nl-1", app.state.preferredServerId)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        BranolixAuthRepository(app.context).signInWithDevice()
        val before = sessions.load()!!
        app.server.expireAccessTokens()
        // With expired access tokens the call still answers, with no subscription, and the stored
        // access token has changed.
        assertNull(DashboardRepository(sessions).subscription())
        assertNotEquals(before.accessToken, sessions.load()!!.accessToken)
    }

    @Test
    fun trialActivatesOncePerPhoneWithItsMessages() {
        app.launch()
        app.waitUntil { !app.state.initialDataLoading }
        app.click("Попробовать бесплатно")
        app.waitFor("Пробный период активирован: Пробный период")
        app.click("OK")
        app.waitFor("Тариф: Пробный период")

        // Wiping data gives a new account on the same phone, and the trial is refused per phone.
        app.relaunch(wipeData = true)
        app.waitFor("Пробный период на этом устройстве уже использован — выберите тариф")
        assertFalse(app.shows("Попробовать бесплатно"))
        // Called directly because the trial button is hidden.
        app.viewModel.activateTrial()
        app.waitUntil { app.state.activationError == "Пробный период уже использован" }
        app.click("OK")
        app.waitUntil { app.state.activationError == null }
        assertNull(app.state.activePlanId)
    }

    @Test
    fun planPurchaseQuotesOpensAnUnpaidPaymentAndAppliesItOncePaid() {
        app.launch()
        app.waitUntil { !app.state.initialDataLoading }
        // The year plan quotes 2490,00 ₽; cancelling clears the quote.
        app.click("12 месяцев")
        app.waitFor("К оплате: 2490,00 ₽")
        app.click("Отмена")
        app.waitUntil { app.state.pendingPlanQuote == null }

        app.click("1 месяц")
        app.waitFor("К оплате: 299,00 ₽")
        app.click("Оплатить")
        app.waitFor("Завершите оплату в открывшемся окне")
        // The newest VIEW intent is the payment page, and its last path segment is the payment id
        // that markPaid takes.
        val page = app.opened().last { it.action == Intent.ACTION_VIEW }.data!!
        runBlocking {
            // Before payment, refreshing the pending payment still leaves no subscription.
            app.viewModel.dashboardRepository.refreshPendingPayment()
            assertNull(app.viewModel.dashboardRepository.subscription())
        }

        app.server.markPaid(page.lastPathSegment!!)
        // Resuming refreshes the plan after payment.
        app.resume()
        app.waitFor("Тариф: 1 месяц")
        app.click("12 месяцев")
        app.waitUntil { app.state.pendingPlanQuote != null }
        val change = app.state.pendingPlanQuote!!
        assertEquals("change", change.action)
        // Changing a month plan bought moments ago credits about its whole 299,00 ₽, 29800 to
        // 29900 minor units, allowing for elapsed time. The amount due is the full price less that
        // credit.
        assertTrue(change.creditMinor in 29_800..29_900)
        assertEquals(change.fullPriceMinor - change.creditMinor, change.amountMinor)
    }

    @Test
    fun paymentHistoryListsPaymentsAndShowsItsError() {
        app.launch()
        app.waitUntil { !app.state.initialDataLoading }
        app.click("1 месяц")
        app.click("Оплатить")
        app.waitFor("Завершите оплату в открывшемся окне")
        app.click("Профиль")
        app.click("История платежей")
        // The pending payment is listed with its date, plan, amount in RUB and status.
        app.waitFor("1 месяц · 299,00 RUB · ожидает оплаты")

        app.click("‹ Назад")
        // With the server stopped, opening the history shows whatever error message the view model
        // sets. finally restarts the server for later tests.
        app.server.stop()
        try {
            app.click("История платежей")
            app.waitUntil { app.state.paymentsError != null }
            app.waitFor(app.state.paymentsError!!)
        } finally {
            app.server.start()
        }
    }

    @Test
    fun inviteLinkIsSharedAndClaimedByAnInvitedPhone() {
        app.launch()
        app.waitUntil { app.state.referralLink.contains("?ref=") }
        val link = app.state.referralLink
        app.click("Профиль")
        app.click("Пригласить друга")
        // The chooser's inner intent carries the same referral link as its text.
        val share = app.opened().last { it.action == Intent.ACTION_CHOOSER }
        assertEquals(link, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Opening the invite link as a new account on this phone makes the app claim the code
        // after sign-in.
        app.relaunch(Intent(Intent.ACTION_VIEW, Uri.parse(link)), wipeData = true)
        app.waitUntil { !app.state.initialDataLoading && app.state.referralLink.contains("?ref=") }
        // The app claimed the code already, so a second claim is refused.
        assertFalse(runBlocking { app.viewModel.dashboardRepository.claimReferral(link.substringAfter("?ref=")) })
    }

    @Test
    fun updatesAreOfferedAtStartAndCheckedByHand() {
        // Release 71 is offered at start. finally puts release 70 back, which this test treats as
        // current, so later tests see no update.
        app.server.publishRelease(71, "0.1.70", required = false)
        try {
            app.launch()
            app.waitFor("Доступна версия 0.1.70")
            app.click("Скачать")
            // Скачать opens the release's apk address.
            assertTrue(app.opened().last().dataString!!.endsWith("/branolix-0.1.70.apk"))
            app.click("Позже")
            app.waitUntil { app.state.availableUpdate == null }

            app.server.publishRelease(70, "0.1.69", required = false)
            app.click("Профиль")
            app.click("Проверить обновления")
            app.waitFor("Установлена актуальная версия")

            app.server.publishRelease(72, "0.2.0", required = true)
            app.click("Проверить обновления")
            app.waitFor("Это обновление обязательно")
            // A required release stays on screen after dismissUpdate and has no Позже button.
            app.viewModel.dismissUpdate()
            assertTrue(app.shows("Доступна версия 0.2.0") && !app.shows("Позже"))
        } finally {
            app.server.publishRelease(70, "0.1.69", required = false)
        }
    }

    @Test
    fun profileShowsDevicesAndOpensItsPages() {
        app.launchWithTrial()
        app.connect()
        // Resuming reloads the profile data, so the device list fills.
        app.resume()
        app.waitUntil { app.state.devices.isNotEmpty() }
        app.click("Профиль")
        app.waitFor("Устройства: 1 из 1")
        app.waitFor("— активно")
        app.waitFor("ID устройства: ${app.state.deviceId}")
        app.click("Вопросы и ответы")
        app.click("Открыть на сайте")
        // The FAQ page's button opens the site's faq page.
        assertEquals("https://vpn-service.example/faq", app.opened().last().dataString)
        app.click("‹ Назад")
        app.waitFor("ID устройства")
    }

    @Test
    fun notificationScreenExtraOpensThatPage() {
        // The extra "payments" opens the payments page, matched ignoring case.
        app.launch(Intent().putExtra("notification_screen", "payments"))
        app.waitFor("История платежей")
        // A new account shows the empty text and no error.
        app.waitFor("Платежей пока нет")
        assertEquals(null, app.state.paymentsError)
    }
}
