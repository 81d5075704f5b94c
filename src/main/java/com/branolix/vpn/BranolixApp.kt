/*
 * Builds the app's Compose UI from the view model's AppState: a home screen, a profile screen and
 * the profile's sub-pages, with any pending dialogs composed over whichever one is shown.
 * Navigation lives in two saveable values, profileOpen and page. page takes priority, and back
 * clears page first, then profileOpen. Two one-shot inputs, a referral code and a notification
 * screen name, are acted on in effects and then handed back through their consumed callbacks.
 * Buttons only call view model methods; the screens never change AppState themselves.
 */
package com.branolix.vpn

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/** The plans on sale: ids of the server's catalogue, with their names. */
private val PLANS = listOf("month" to "1 месяц", "year" to "12 месяцев")

/**
 * The caller must clear each incoming value when its consumed callback fires. A referral code left
 * set would be claimed again on the next change of auth status.
 */
@Composable
fun BranolixApp(
    viewModel: BranolixViewModel,
    incomingReferralCode: String?,
    onReferralCodeConsumed: () -> Unit,
    incomingNotificationScreen: String?,
    onNotificationScreenConsumed: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the open screen across rotation and process recreation.
    var profileOpen by rememberSaveable { mutableStateOf(false) }
    var page by rememberSaveable { mutableStateOf<ProfilePage?>(null) }
    // Every resume asks the view model to refresh the subscription. This is how a payment finished
    // outside the app shows up on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshSubscription() }
    // An invite code is claimed once the account is signed in.
    LaunchedEffect(incomingReferralCode, state.auth) {
        // The effect is keyed on auth as well, so a code that arrives while still signing in waits
        // and fires once auth becomes SIGNED_IN.
        if (incomingReferralCode != null && state.auth == AuthStatus.SIGNED_IN) {
            viewModel.claimReferral(incomingReferralCode)
            onReferralCodeConsumed()
        }
    }
    LaunchedEffect(incomingNotificationScreen) {
        if (incomingNotificationScreen != null) {
            // Matches the extra against ProfilePage names, ignoring case; for example "payments"
            // opens PAYMENTS. An unknown name leaves the page as it was but is still consumed.
            page = ProfilePage.entries.firstOrNull { it.name.equals(incomingNotificationScreen, ignoreCase = true) } ?: page
            onNotificationScreenConsumed()
        }
    }
    // Enabled only away from the home screen, so at home the back press goes to the system. One
    // press pops one level.
    BackHandler(enabled = page != null || profileOpen) { if (page != null) page = null else profileOpen = false }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Copied to a local val because page is a delegated var, which cannot be smart cast to
            // non-null inside the when.
            val current = page
            when {
                current != null -> ProfilePageScreen(current, state, viewModel) { page = null }
                profileOpen -> ProfileScreen(state, viewModel, onOpen = { page = it }) { profileOpen = false }
                else -> HomeScreen(state, viewModel) { profileOpen = true }
            }
            // Composed after whichever screen is showing, so a quote, message or update prompt can
            // appear over any of them.
            Dialogs(state, viewModel)
        }
    }
}

/**
 * Home screen. Every control reads state and forwards taps to the view model; only the server
 * list's open flag is kept locally.
 */
@Composable
private fun HomeScreen(state: AppState, viewModel: BranolixViewModel, onProfile: () -> Unit) {
    // Uses remember rather than rememberSaveable, so the open list closes on rotation and whenever
    // the profile replaces the home screen.
    val showServerSelection = remember { mutableStateOf(false) }
    // CONNECTING counts as active, so a tap during a connect disconnects instead of starting a
    // second connect.
    val active = state.connection == ConnectionStatus.CONNECTED || state.connection == ConnectionStatus.CONNECTING
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Branolix VPN", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onProfile) { Text("Профиль") }
        }
        if (state.initialDataLoading) CircularProgressIndicator()
        Text(state.message, textAlign = TextAlign.Center)
        if (state.auth == AuthStatus.SIGNED_OUT) {
            // The retry button appears only when signed out, and it repeats device registration.
            Button(onClick = viewModel::registerDeviceAccount) { Text("Повторить") }
        }
        Button(
            onClick = { if (active) viewModel.disconnect() else viewModel.connect() },
            colors = ButtonDefaults.buttonColors(containerColor = if (active) Red else Blue),
        ) {
            // ERROR and DISCONNECTED both read Подключить, so after a failure the same button
            // tries again.
            Text(
                when (state.connection) {
                    ConnectionStatus.CONNECTED -> "Отключить"
                    ConnectionStatus.CONNECTING -> "Подключение…"
                    else -> "Подключить"
                },
            )
        }
        if (state.connection == ConnectionStatus.CONNECTED) {
            // Traffic shows only while CONNECTED; for example, 2048 bytes down and 1024 up read "↓
            // 2.0 КБ   ↑ 1.0 КБ".
            Text("↓ ${formatBytes(state.downloadedBytes)}   ↑ ${formatBytes(state.uploadedBytes)}")
        }
        GlassCard {
            // The MutableState itself is passed in, not its value, so code inside the card can
            // open or close the list below. Access means any non-null active plan.
            HomeGlassCardContent(showServerSelection, compact = false, hasAccess = state.activePlanId != null, state = state)
        }
        if (showServerSelection.value) {
            // Picking a server, or null for automatic, also closes the list.
            val choose = { serverId: String? ->
                viewModel.selectServer(serverId)
                showServerSelection.value = false
            }
            TextButton(onClick = { choose(null) }) { Text("Автоматически") }
            // Offline servers read недоступен and are disabled. Online ones show their latency,
            // such as "52 мс", or just "в сети" when the latency is null.
            state.servers.forEach { server ->
                val status = if (!server.online) "недоступен" else server.latencyMs?.let { "$it мс" } ?: "в сети"
                TextButton(onClick = { choose(server.id) }, enabled = server.online) {
                    // Builds a label such as "Нидерланды, Амстердам · 52 мс", with the country
                    // named in Russian from its code.
                    Text("${countryName(server.countryCode)}, ${server.city} · $status")
                }
            }
        }
        // toggleable on the whole row makes the label tappable too. The Switch gets a null
        // onCheckedChange, so it only displays and one tap toggles exactly once.
        Row(
            Modifier.toggleable(value = state.smartMode, onValueChange = { viewModel.setSmartMode(it) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Умный режим", Modifier.weight(1f))
            Switch(checked = state.smartMode, onCheckedChange = null)
        }
        // The trial is offered only to a signed-in account with no active plan, while
        // trialAvailable is set.
        if (state.auth == AuthStatus.SIGNED_IN && state.trialAvailable && state.activePlanId == null) {
            Button(onClick = { viewModel.activateTrial() }) { Text("Попробовать бесплатно") }
        }
        // Each plan button only requests a quote; the change is confirmed only from the quote
        // dialog.
        PLANS.forEach { (planId, name) ->
            OutlinedButton(onClick = { viewModel.requestPlanChange(planId) }) { Text(name) }
        }
    }
}

/**
 * Each dialog shows while its state field is non-null and closes only through a view model call,
 * so several can be composed at once.
 */
@Composable
private fun Dialogs(state: AppState, viewModel: BranolixViewModel) {
    val context = LocalContext.current
    // Amounts are in minor units; for example 29900 reads "299,00 ₽". An outside tap and Отмена
    // both dismiss the quote.
    state.pendingPlanQuote?.let { quote ->
        AlertDialog(
            onDismissRequest = viewModel::dismissPlanQuote,
            title = { Text(quote.planName) },
            text = {
                Text(
                    "К оплате: ${formatMoney(quote.amountMinor)}\nПолная цена: ${formatMoney(quote.fullPriceMinor)}\n" +
                        "Зачёт за текущий тариф: ${formatMoney(quote.creditMinor)}\n" +
                        "Действует до: ${formatDate(quote.expiresAt)}\nУстройств: ${quote.deviceLimit}",
                )
            },
            confirmButton = { Button(onClick = { viewModel.confirmPlanChange() }) { Text("Оплатить") } },
            dismissButton = { TextButton(onClick = viewModel::dismissPlanQuote) { Text("Отмена") } },
        )
    }
    state.activationError?.let { MessageDialog(it, viewModel::dismissActivationError) }
    state.activationSuccess?.let { MessageDialog("Пробный период активирован: $it", viewModel::dismissActivationSuccess) }
    // Скачать opens downloadUrl through ACTION_VIEW and leaves the dialog up. A required release
    // gets no Позже button, so onDismissRequest is its only route to dismissUpdate.
    state.availableUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("Доступна версия ${update.versionName}") },
            text = { Text(if (update.required) "Это обновление обязательно" else "Рекомендуем обновить приложение") },
            confirmButton = {
                Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))) }) {
                    Text("Скачать")
                }
            },
            dismissButton = if (update.required) null else {
                { TextButton(onClick = viewModel::dismissUpdate) { Text("Позже") } }
            },
        )
    }
}

/**
 * OK, back and an outside tap all run the same onDismiss.
 */
@Composable
private fun MessageDialog(text: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
    )
}

/**
 * Uses binary units with one decimal: 1536 reads "1.5 КБ", 1048576 reads "1.0 МБ", and anything
 * below 1024 is plain bytes such as "512 Б". Unlike formatMoney, this uses the default locale, so
 * the decimal mark follows the phone.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f ГБ".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f МБ".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.1f КБ".format(bytes / (1L shl 10).toDouble())
    else -> "$bytes Б"
}
