package com.zenmevo

import androidx.compose.runtime.MutableState
import com.zenmevo.data.PresenceManager

/**
 * Marks the user online with the current visibility setting, ignoring any failure.
 */
internal suspend fun presenceSetOnline(userId: String, isVisible: MutableState<Boolean>) {
    // Visibility is read once per call; later changes need another call.
    runCatching { PresenceManager.setOnline(userId, isVisible.value) }
}
