/*
 * Checks that a first start with the API unreachable shows the failure text, and that tapping
 * retry once the server is back reaches the next screen and stores a session.
 */
package com.branolix.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.branolix.vpn.stub.StubApiServer
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = StubApiServer.shared

    /**
     * Order 0 makes this rule wrap the activity rule, so MainActivity starts while the server is
     * down; after() restarts the server for later tests.
     */
    @get:Rule(order = 0)
    val offline = object : ExternalResource() {
        override fun before() = server.stop()

        override fun after() {
            server.start()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartWithoutServerShowsFailureThenRetryCreatesTheAccount() {
        val app = AppDriver(rule)
        app.waitFor("Не удалось создать профиль. Проверьте интернет и попробуйте снова")
        server.start()
        app.click("Повторить")
        app.waitFor("Попробовать бесплатно")
        assertNotNull(SecureSessionStore(rule.activity).load())
    }
}
