package com.zenmevo.discovery

import com.zenmevo.data.UserPreferences
import com.zenmevo.data.UserProfile
import com.zenmevo.ui.UiText

/**
 * Starts in the loading state with no profile, prefs or match until they are set.
 */
data class DiscoveryUiState(
    val myProfile: UserProfile? = null,
    val prefs: UserPreferences? = null,
    val isLoading: Boolean = true,
    val loadingMore: Boolean = false,
    val queue: List<UserProfile> = emptyList(),
    val error: UiText? = null,
    val info: UiText? = null,
    // Match to present, with the matched profile and its chat.
    val match: MatchInfo? = null,
    // True while a swipe is being processed.
    val isProcessingSwipe: Boolean = false,
    // True while more profiles may still be loaded.
    val hasMore: Boolean = true,
    val bannerDismissed: Boolean = false,
    // True while a filter reset is in flight.
    val resettingFilters: Boolean = false,
) {
    /**
     * The profile on show is the head of the queue; null once the queue is empty.
     */
    val current: UserProfile? get() = queue.firstOrNull()
}
