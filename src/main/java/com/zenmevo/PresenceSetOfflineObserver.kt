package com.zenmevo

import com.zenmevo.data.PresenceManager

/** Best-effort offline signal sent from the presence observer. */
internal suspend fun presenceSetOfflineObserver(userId: String) {
    // Failures, cancellation included, are dropped; the caller cannot detect success.
    runCatching { PresenceManager.setOffline(userId) }
}
