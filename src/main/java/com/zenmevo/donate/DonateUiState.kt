package com.zenmevo.donate

import com.zenmevo.data.DonationRecord
import com.zenmevo.data.PledgeCharity
import com.zenmevo.ui.UiText

/**
 * Full state bundle for the Donate screen: the donations list and the
 * independent charity search.
 */
data class DonateUiState(
    val loading: Boolean = true,
    // Set while a refresh or reload is in flight.
    val refreshing: Boolean = false,
    val totalDonated: Double = 0.0,
    val history: List<DonationRecord> = emptyList(),
    val loadError: UiText? = null,
    // Charity search.
    val searchQuery: String = "",
    val searching: Boolean = false,
    val searchResults: List<PledgeCharity> = emptyList(),
    val searchError: UiText? = null,
    // True once a search has completed.
    val searched: Boolean = false,
)
