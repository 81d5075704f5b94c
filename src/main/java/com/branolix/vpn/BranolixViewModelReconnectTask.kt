/*
 * Waits out a backoff delay, then reconnects only if a connection is still requested and not yet
 * established.
 */
package com.branolix.vpn

import kotlin.math.min
import kotlinx.coroutines.delay

private class BranolixViewModelReconnectTask(
    private val immediate: Boolean,
    private val model: BranolixViewModel,
) {
    suspend fun run() {
        // Exponential backoff: doubles per attempt, capped at 30 seconds.
        val delayMillis =
            if (immediate) 0L else min(30_000L, 1_000L shl minOf(model.reconnectAttempt, 5))
        // Attempt 0 waits 1 s and attempt 3 waits 8 s; from attempt 5 on, 32 s is capped to 30 s.
        model.reconnectAttempt += 1
        if (delayMillis > 0) delay(delayMillis)
        model.reconnectJob = null
        if (model.connectionRequested && model.mutableState.value.connection != ConnectionStatus.CONNECTED) {
            model.connect()
        }
    }
}
