/*
 * Hosts the Compose UI and turns launch intents into one-shot inputs for it. A referral code and a
 * notification screen name are read from each intent into Compose state, both on creation and in
 * onNewIntent, so new intents recompose BranolixApp with fresh values. BranolixApp receives
 * callbacks that reset each value to null, so it can act on each value once. On Android 13 and
 * later, it asks for notification permission on first creation.
 */
package com.branolix.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    /**
     * Null means nothing is pending; Compose state lets a value set later by onNewIntent reach the
     * UI.
     */
    private val incomingReferralCode = mutableStateOf<String?>(null)
    private val incomingNotificationScreen = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingReferralCode.value = referralCode(intent)
        incomingNotificationScreen.value = intent.getStringExtra("notification_screen")
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request; 1001 is the request code.
        if (
            Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
        setContent {
            // remember keeps one factory across recompositions, and viewModel reuses the stored
            // instance across configuration changes.
            val viewModel: BranolixViewModel = viewModel(factory = remember { BranolixViewModel.factory(applicationContext) })
            BranolixApp(
                viewModel = viewModel,
                incomingReferralCode = incomingReferralCode.value,
                onReferralCodeConsumed = remember(this) { { incomingReferralCode.value = null } },
                incomingNotificationScreen = incomingNotificationScreen.value,
                onNotificationScreenConsumed = remember(this) { { incomingNotificationScreen.value = null } },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later reads of intent would still return the original launch intent.
        setIntent(intent)
        // Replaces any value not yet consumed with what this intent yields.
        incomingReferralCode.value = referralCode(intent)
        incomingNotificationScreen.value = intent.getStringExtra("notification_screen")
    }
}
