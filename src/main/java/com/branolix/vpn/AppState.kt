/*
 * Holds the app's screen state as one data class whose properties are all vals, so a change is
 * made by building a new instance, for example with the generated copy. Every property has a
 * default, so AppState() starts out signed out and disconnected, with initial data loading, no
 * active plan, a device limit of zero and zero traffic counters.
 */
package com.branolix.vpn

/**
 * Data class equality compares every property, so two states holding the same values count as
 * equal.
 */
data class AppState(
    val auth: AuthStatus = AuthStatus.SIGNED_OUT,
    val connection: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val message: String = "Войдите, чтобы начать",
    val devices: List<DeviceInfo> = emptyList(),
    val accountOwner: Boolean = true,
    val activePlanName: String = "Нет активного тарифа",
    val activePlanId: String? = null,
    val deviceLimit: Int = 0,
    val subscriptionExpiresAt: String? = null,
    val trialAvailable: Boolean = true,
    val trialUsedOnDevice: Boolean = false,
    val activationSuccess: String? = null,
    val activationInProgress: Boolean = false,
    val pendingPlanQuote: PlanQuote? = null,
    val activationError: String? = null,
    val smartMode: Boolean = true,
    val deviceId: String = "",
    val downloadedBytes: Long = 0,
    val uploadedBytes: Long = 0,
    val initialDataLoading: Boolean = true,
    val payments: List<PaymentInfo> = emptyList(),
    val paymentsLoading: Boolean = false,
    val paymentsError: String? = null,
    val availableUpdate: AppUpdateInfo? = null,
    val updateCheckInProgress: Boolean = false,
    val updateStatusMessage: String? = null,
    val referralLink: String = "https://vpn-service.example",
    val servers: List<ServerOption> = emptyList(),
    val preferredServerId: String? = null,
    val currentServerId: String? = null,
    val currentServerCountryCode: String? = null,
    val serverSelectionInProgress: Boolean = false
)
