package com.zenmevo

import com.zenmevo.data.PresenceManager

/**
 * Marks the user offline, ignoring any failure.
 */
internal suspend fun presenceSetOffline(userId: String) {
    // runCatching also swallows cancellation, so no failure reaches the caller.
    runCatching { PresenceManager.setOffline(userId) }
}
