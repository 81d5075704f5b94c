/*
 * Persists a smart mode change and, only while connected, re-checks the subscription and
 * authorization and reapplies a tunnel config for the new mode; any failure sets the ERROR state
 * with a message.
 */
package com.branolix.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BranolixViewModel.applySmartMode(enabled: Boolean) {
    // Same value as now: nothing is saved and the tunnel is not touched.
    if (enabled == mutableState.value.smartMode) {
        return
    }
    val wasConnected = mutableState.value.connection == ConnectionStatus.CONNECTED
    smartModePreference.save(enabled)
    mutableState.value = mutableState.value.copy(smartMode = enabled)
    if (!wasConnected) {
        return
    }
    runCatching {
        withContext(Dispatchers.IO) { applySmartModeIo() }
        dashboardRepository.subscription() ?: error("Срок подписки истёк — продлите тариф")
        dashboardRepository.authorizeConnection()
        // Smart mode on requests the exit config; off requests the non-exit one.
        val config = repository.getOrProvisionActiveConfig(exit = enabled)
        withContext(Dispatchers.IO) { applyTunnelConfigIo(config) }
    }.onFailure { throwable ->
        mutableState.value = mutableState.value.copy(
            connection = ConnectionStatus.ERROR,
            message = throwable.message ?: "Не удалось изменить режим подключения",
        )
    }
}
