/*
 * Draws the home card body: a server row, a divider, the plan line and, when needed, a red
 * subscription warning. Tapping the row only sets showServerSelection to true, and whoever owns
 * that state decides what opens. The server name falls back through the preferred, default and
 * current country, and compact only narrows the divider's vertical padding.
 */
package com.branolix.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Содержимое GlassCard на главном экране.
 * fillMaxWidth + clip + clickable → серверный селектор, divider, статус подписки.
 */
@Composable
internal fun ColumnScope.HomeGlassCardContent(
    showServerSelection: MutableState<Boolean>,
    compact: Boolean,
    hasAccess: Boolean,
    state: AppState,
) {
    // clip comes before clickable so the press indication is cut to the 14 dp rounded shape
    // instead of drawing as a plain rectangle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable { showServerSelection.value = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the width left after the arrow, which pushes the arrow
        // to the row's end.
        Column(modifier = Modifier.weight(1.0f)) {
            Text(
                "Сервер",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 13.sp,
            )
            // Предпочтительный сервер → сервер по умолчанию → текущая страна → «Автоматически»
            val preferredServerId = state.preferredServerId
            // A preferred id that matches no server, or a match without a countryCode, yields null
            // here, so a stale id falls through to the default server's country.
            val preferredCountry = if (preferredServerId == null)
                null
            else
                state.servers.firstOrNull { it.id == preferredServerId }?.countryCode?.let(::countryName)
            val serverName = preferredCountry
                ?: state.servers.firstOrNull { it.isDefault }?.countryCode?.let(::countryName)
                ?: state.currentServerCountryCode?.let(::countryName)
                ?: "Автоматически"
            Text(
                serverName,
                modifier = Modifier.padding(top = 5.dp),
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "›",
            color = Blue,
            fontSize = 30.sp,
            fontWeight = FontWeight.Light,
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = if (compact) 10.dp else 15.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    )
    // When hasAccess is false, activePlanName is not shown even if it is set.
    Text(
        text = if (hasAccess) state.activePlanName.displayPlanName() else "Тариф: нет активной подписки",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
        fontWeight = FontWeight.SemiBold,
    )
    // countdownShown is null only when there is no expiry timestamp; otherwise it holds whatever
    // SubscriptionCountdown returns.
    val countdownShown = state.subscriptionExpiresAt?.let { expiresAt ->
        SubscriptionCountdown(expiresAt)
    }
    // The warning needs both a null countdownShown and no trial on offer, and trialUsedOnDevice
    // then picks between the used-trial text and the expired text.
    if (countdownShown == null && !state.trialAvailable) {
        Text(
            if (state.trialUsedOnDevice) "Пробный период уже использован · выберите тариф"
            else "Срок истёк — продлите подписку",
            modifier = Modifier.padding(top = 7.dp),
            color = Red,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
