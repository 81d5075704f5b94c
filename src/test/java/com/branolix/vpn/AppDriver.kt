/*
 * Test helper that launches MainActivity, takes the view model the activity uses, and offers
 * user-level steps. These steps wait for text, click, resume, advance the main looper's clock,
 * relaunch and read started intents. Waits poll Compose idleness plus a condition, because network
 * results finish on real threads. launch must run before anything that reads viewModel, backend or
 * state.
 */
package com.branolix.vpn

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.branolix.vpn.stub.StubApiServer
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.GoBackend
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Drives MainActivity under Robolectric against the stub API server, as a user would: for the tests and the
 * start example. Each driver is a new phone (its own ANDROID_ID); the app's data is Robolectric's, new per test.
 */
class AppDriver(private val compose: ComposeTestRule) {
    /**
     * One server instance is shared by every driver. A change a test makes, such as stopping it or
     * publishing a release, lasts into later tests unless undone.
     */
    val server = StubApiServer.shared
    val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until launch; the test's tearDown closes it.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    lateinit var viewModel: BranolixViewModel
    /**
     * The cast throws if the view model holds any other backend.
     */
    val backend get() = viewModel.backend as GoBackend
    /**
     * A snapshot taken at each read.
     */
    val state get() = viewModel.state.value

    init {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
    }

    fun launch(intent: Intent = Intent()): BranolixViewModel {
        // setClassName sends any given intent, such as a VIEW link, to MainActivity.
        scenario = ActivityScenario.launch(intent.setClassName(context, MainActivity::class.java.name))
        // Waits so that onCreate and the first composition are done before the view model is
        // fetched.
        compose.waitForIdle()
        // The same activity and factory make ViewModelProvider return the activity's existing
        // instance, not a new one.
        scenario!!.onActivity { viewModel = ViewModelProvider(it, BranolixViewModel.factory(it))[BranolixViewModel::class.java] }
        return viewModel
    }

    /** Waits up to 10 s; network calls run on real threads and hand their results to the idled main looper. */
    fun waitUntil(condition: () -> Boolean) {
        // 10 s in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            // On timeout, the failure lists what is on screen.
            check(System.nanoTime() < end) { "still not so after 10 s; on screen: ${screenTexts()}" }
            // The short sleep gives background threads time before the next idle pass.
            Thread.sleep(20)
        }
    }

    /**
     * Matches substrings, so "Германия" also finds "Германия, Берлин".
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = waitUntil { shows(text) }

    fun click(text: String) {
        waitFor(text)
        // Acts on the first match when several nodes contain the text.
        val node = compose.onAllNodesWithText(text, substring = true)[0]
        // Scrolling fails for nodes outside a scroll container, and that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** The user leaves the app and comes back to it. */
    fun resume() {
        // Dropping to STARTED and back fires ON_PAUSE then ON_RESUME, which triggers the app's
        // resume refresh.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
    }

    /** Lets [seconds] of the app's clock pass (timers, polls, reconnect delays). */
    fun advance(seconds: Long) {
        // Runs main-looper tasks scheduled within that span, such as retry delays.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        compose.waitForIdle()
    }

    /** Closes the app and starts it with [intent]; with [wipeData], as another account on this phone. */
    fun relaunch(intent: Intent = Intent(), wipeData: Boolean = false) {
        scenario!!.close()
        // Uses commit rather than apply, so the preferences are empty before the relaunch reads
        // them. ANDROID_ID is untouched, so this is still the same phone.
        if (wipeData) listOf("branolix", "branolix_session").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        launch(intent)
    }

    /** The activities the app started since the last call, oldest first (pages, shares, permission requests). */
    fun opened(): List<Intent> = generateSequence { shadowOf(context).nextStartedActivity }.toList().asReversed()

    /** The signed-in home screen with an activated trial, its success dialog dismissed. */
    fun launchWithTrial(): BranolixViewModel {
        launch()
        activateTrial()
        return viewModel
    }

    /**
     * Waits for the first load so the trial button reflects the real state. It then taps it,
     * dismisses the success dialog and waits for the plan.
     */
    fun activateTrial() {
        waitUntil { !state.initialDataLoading }
        click("Попробовать бесплатно")
        click("OK")
        waitUntil { state.activePlanId != null && !state.initialDataLoading }
    }

    fun connect() {
        click("Подключить")
        waitUntil { state.connection == ConnectionStatus.CONNECTED }
    }

    /** The texts on screen, one line per window (dialogs are windows of their own). */
    fun screenTexts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().map { root ->
        val texts = mutableListOf<String>()
        // Walks the tree depth-first, collecting text and toggle states such as "[On]".
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { texts += "[${it.name}]" }
            node.children.forEach(::walk)
        }
        walk(root)
        // Joins each window's texts into one line separated by " | ".
        texts.joinToString(" | ")
    }
}
