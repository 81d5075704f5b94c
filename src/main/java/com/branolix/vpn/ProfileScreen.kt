/*
 * Draws the profile screen and its sub-pages on a shared scaffold with a back button. The profile
 * lists the account's devices, the device id and one button per ProfileLinkIcon. INVITE shares the
 * referral link, UPDATE asks the view model for a check, and every other icon opens the
 * ProfilePage of the same name, so the two enums must share names. Every sub-page except payments
 * only links out to the site. Payments loads its list once sign-in has settled and shows loading,
 * error or empty text.
 */
package com.branolix.vpn

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Base of the site pages. A page's name is lowercased and appended after a slash, so FAQ opens the
 * site's faq page.
 */
private const val SITE = "https://vpn-service.example"

/**
 * getValue is called for every ProfileLinkIcon and for every ProfilePage's title, so a missing
 * entry throws while composing.
 */
private val LINK_TITLES = mapOf(
    ProfileLinkIcon.INVITE to "Пригласить друга",
    ProfileLinkIcon.PAYMENTS to "История платежей",
    ProfileLinkIcon.FAQ to "Вопросы и ответы",
    ProfileLinkIcon.SUPPORT to "Поддержка",
    ProfileLinkIcon.PRIVACY to "Политика конфиденциальности",
    ProfileLinkIcon.TERMS to "Условия использования",
    ProfileLinkIcon.OFFER to "Публичная оферта",
    ProfileLinkIcon.REFUND to "Возврат средств",
    ProfileLinkIcon.UPDATE to "Проверить обновления",
)

/**
 * Server payment statuses in Russian; an unknown status is shown as sent.
 */
private val PAYMENT_STATUSES = mapOf("succeeded" to "оплачен", "pending" to "ожидает оплаты", "canceled" to "отменён")

/**
 * A scrollable column with a back button and title above the content, shared by the profile and
 * its sub-pages.
 */
@Composable
private fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = onBack) { Text("‹ Назад") }
        Text(title, style = MaterialTheme.typography.titleLarge)
        content()
    }
}

@Composable
internal fun ProfileScreen(state: AppState, viewModel: BranolixViewModel, onOpen: (ProfilePage) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    Page("Профиль", onBack) {
        // Counts active devices against the plan's limit; for example, one active device with a
        // limit of 1 reads "Устройства: 1 из 1".
        Text("Устройства: ${state.devices.count { it.active }} из ${state.deviceLimit}")
        state.devices.forEach { Text("${it.name} — ${if (it.active) "активно" else "не активно"}") }
        Text("ID устройства: ${state.deviceId}")
        // One button per icon, in enum order. ProfilePage.valueOf throws if an icon outside INVITE
        // and UPDATE has no page of that name.
        ProfileLinkIcon.entries.forEach { icon ->
            TextButton(
                onClick = {
                    when (icon) {
                        // Opens a share chooser holding the referral link as plain text, titled
                        // like the button.
                        ProfileLinkIcon.INVITE -> context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, state.referralLink),
                                LINK_TITLES.getValue(icon),
                            ),
                        )
                        // Any result text from the check appears below as updateStatusMessage.
                        ProfileLinkIcon.UPDATE -> viewModel.checkForUpdates(manual = true)
                        else -> onOpen(ProfilePage.valueOf(icon.name))
                    }
                },
            ) { Text(LINK_TITLES.getValue(icon)) }
        }
        state.updateStatusMessage?.let { Text(it) }
    }
}

@Composable
internal fun ProfilePageScreen(page: ProfilePage, state: AppState, viewModel: BranolixViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // The title is looked up through the ProfileLinkIcon of the same name.
    Page(LINK_TITLES.getValue(ProfileLinkIcon.valueOf(page.name)), onBack) {
        // Every page except payments is just a link to the site. return@Page ends the content
        // lambda, so no payment UI is composed.
        if (page != ProfilePage.PAYMENTS) {
            Button(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/${page.name.lowercase()}")))
            }) { Text("Открыть на сайте") }
            return@Page
        }
        // Runs on first composition and again on each auth change, but loads only when not signing
        // in. A page opened during sign-in therefore loads once auth settles.
        LaunchedEffect(state.auth) { if (state.auth != AuthStatus.SIGNING_IN) viewModel.loadPayments() }
        val error = state.paymentsError
        when {
            // Shows the spinner while loading or signing in, otherwise the error in red or the
            // empty text. The list below is drawn in every case, so earlier rows stay visible
            // under a spinner or error.
            state.paymentsLoading || state.auth == AuthStatus.SIGNING_IN -> CircularProgressIndicator()
            error != null -> Text(error, color = Red)
            state.payments.isEmpty() -> Text("Платежей пока нет")
        }
        // For example, 29900 in RUB with status pending reads "… · 299,00 RUB · ожидает оплаты".
        state.payments.forEach {
            Text(
                "${formatDate(it.date)} · ${it.planName} · ${formatMoney(it.amountMinor, it.currency)} · " +
                    PAYMENT_STATUSES.getOrDefault(it.status, it.status),
            )
        }
    }
}
