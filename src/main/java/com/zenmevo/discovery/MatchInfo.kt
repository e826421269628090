/*
 * Immutable value held in DiscoveryUiState.match; data class equality compares both profile and
 * chatId.
 */
package com.zenmevo.discovery

import com.zenmevo.data.UserProfile

data class MatchInfo(
    val profile: UserProfile,
    val chatId: String,
)
