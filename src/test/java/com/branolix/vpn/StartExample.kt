/*
 * Drives the app through AppDriver on an empty compose rule. It launches the app, then turns each
 * step into a driver, backend or stub-server call. After every step, show() waits for the screen
 * to settle and then prints it.
 */
package com.branolix.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example (README), the Android host's part only: it starts the stub API server, launches MainActivity
 * under Robolectric, lets it settle and prints the texts on screen, what the app opened and the tunnel's config.
 * Then it runs the ";"-separated steps of -Dsteps, printing the screen after each: a text to tap, or one of
 * `:wait SECONDS`, `:traffic RX TX`, `:resume`, `:back`, `:expire`, `:offline`, `:online`, `:fresh`,
 * `:release VERSIONCODE NAME REQUIRED`, `:install PACKAGE`, `:open URL`, `:notify SCREEN`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = AppDriver(compose)

    @Test
    fun start() {
        app.launch()
        show("start")
        // Steps are split on ";" and trimmed, and blank ones are dropped, so with no steps
        // property only the start screen prints. Only the first space-separated word is matched
        // against the commands, so a text to tap that contains spaces still reaches click whole.
        System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val words = step.split(' ')
            // Commands read their arguments by position: ":traffic 100 20" passes 100 and 20, and
            // an argument that is missing or not a number throws and ends the run.
            when (words[0]) {
                ":wait" -> app.advance(words[1].toLong())
                ":traffic" -> app.backend.addTraffic(words[1].toLong(), words[2].toLong())
                ":resume" -> app.resume()
                ":back" -> app.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                ":expire" -> app.server.expireSessions()
                ":offline" -> app.server.stop()
                ":online" -> app.server.start()
                ":fresh" -> app.relaunch(wipeData = true)
                ":release" -> app.server.publishRelease(words[1].toInt(), words[2], words[3].toBoolean())
                ":install" -> shadowOf(app.context.packageManager).installPackage(PackageInfo().apply { packageName = words[1] })
                ":open" -> app.relaunch(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
                ":notify" -> app.relaunch(Intent().putExtra("notification_screen", words[1]))
                else -> app.click(step)
            }
            show(step)
        }
    }

    /** Waits until the screen stops changing (network calls run on real threads), then prints it. */
    private fun show(step: String) {
        var last = emptyList<String>()
        var stable = 0
        // The screen counts as settled only when four polls in a row (about a second at 250 ms
        // each) return the same texts, and any change resets the count to zero.
        while (stable < 4) {
            Thread.sleep(250)
            compose.waitForIdle()
            val now = app.screenTexts()
            stable = if (now == last) stable + 1 else 0
            last = now
        }
        println("\n== $step")
        last.forEach { println("  [окно] $it") }
        app.opened().forEach { intent ->
            val target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
            // When the intent has no data, as with a share of plain text, its EXTRA_TEXT is
            // printed instead.
            println("  [открыто] ${target.action} ${target.dataString ?: target.getStringExtra(Intent.EXTRA_TEXT)}")
        }
        app.backend.config?.sections?.let { println("  [туннель] $it") }
    }
}
