/*
 * Shared colours, formatters and two small composables used across the screens. Dates and money
 * are formatted for Russian. A date that does not parse is shown as given rather than failing.
 */
package com.branolix.vpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The connect button's idle colour, also used faintly in the card border.
 */
val Blue = Color(0xFF2F6BFF)

/** The warning red of HomeGlassCardContent's expiry notice. */
val Red = Color(0xFFE5484D)

/**
 * Locale for country names and money.
 */
private val RUSSIAN = Locale("ru")

/** The Russian name of a country from its ISO code, e.g. "DE" → "Германия". */
fun countryName(code: String): String = Locale("", code).getDisplayCountry(RUSSIAN).ifBlank { code }

/**
 * For example, "1 месяц" becomes "Тариф: 1 месяц".
 */
fun String.displayPlanName(): String = "Тариф: $this"

/** An ISO-8601 instant as a local date, or the text itself when it is not one. */
fun formatDate(instant: String): String = runCatching {
    // Uses the phone's time zone, so an instant near midnight UTC can show the neighbouring day.
    DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(Instant.parse(instant))
}.getOrDefault(instant)

/**
 * Converts minor units to two decimals with a Russian comma: 29900 reads "299,00 ₽". The currency
 * is any suffix, such as "RUB".
 */
fun formatMoney(minor: Int, currency: String = "₽"): String = String.format(RUSSIAN, "%.2f %s", minor / 100.0, currency)

/** Shows the time left until [expiresAt]; returns null, showing nothing, when none is left or the date is unreadable. */
@Composable
fun SubscriptionCountdown(expiresAt: String): Unit? {
    // The current time is read only during composition, so the figure changes only when the caller
    // recomposes.
    val left = runCatching { Duration.between(Instant.now(), Instant.parse(expiresAt)) }.getOrNull()
    if (left == null || left.isNegative || left.isZero) return null
    // toHours counts every hour, so % 24 keeps what is left after whole days: 53 hours read "2 дн.
    // 5 ч".
    Text(
        "Осталось ${left.toDays()} дн. ${left.toHours() % 24} ч · до ${formatDate(expiresAt)}",
        modifier = Modifier.padding(top = 7.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        fontSize = 14.sp,
    )
    // Returning Unit rather than null lets a caller tell the shown case from the not-shown one.
    return Unit
}

/** The translucent rounded card on the home screen. */
@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    // Full-width, 24 dp rounded, mostly opaque white, with a faint blue border and a small shadow.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.75f),
        border = BorderStroke(1.dp, Blue.copy(alpha = 0.15f)),
        shadowElevation = 4.dp,
    ) {
        Column(Modifier.padding(18.dp), content = content)
    }
}
