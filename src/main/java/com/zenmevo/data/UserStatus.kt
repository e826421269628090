package com.zenmevo.data

/**
 * A user's presence status with the time it last changed.
 */
data class UserStatus(
    val isOnline: Boolean = false,
    val lastChangedMillis: Long? = null
) {
    /**
     * True only when [isOnline] is set AND [lastChangedMillis] is present
     * and less than 60 s old.
     */
    fun isFreshlyOnline(): Boolean =
        isOnline && lastChangedMillis != null &&
                System.currentTimeMillis() - lastChangedMillis < ONLINE_FRESHNESS_MS
}
