package com.zenmevo

import androidx.compose.runtime.MutableState
import com.zenmevo.data.PresenceManager
import kotlinx.coroutines.delay

/**
 * Sends a heartbeat every 20 seconds, forever.
 *
 * Each heartbeat carries the current visibility setting; failures are ignored.
 */
internal suspend fun presenceHeartbeat(userId: String, isVisible: MutableState<Boolean>) {
    // Stops only on cancellation, which delay throws outside runCatching.
    while (true) {
        // The first heartbeat is sent 20 seconds after start.
        delay(20_000)
        runCatching { PresenceManager.heartbeat(userId, isVisible.value) }
    }
}
