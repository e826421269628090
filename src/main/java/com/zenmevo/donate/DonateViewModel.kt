/*
 * Keeps the donation screen's state in a single StateFlow that the UI observes. load records the
 * user id and runs fetch, and refresh reruns fetch only after load has been called. Charity search
 * has two entry points, a debounced one and an immediate one, and both go through runSearch. They
 * share one job, so starting a new search cancels the earlier one.
 */
package com.zenmevo.donate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.DonateRepository
import com.zenmevo.data.PledgeCharitySearch
import com.zenmevo.ui.UiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Both collaborators default to new instances, so callers can pass in their own.
 */
class DonateViewModel(
    private val repository: DonateRepository = DonateRepository(),
    private val charitySearch: PledgeCharitySearch = PledgeCharitySearch(),
) : ViewModel() {

    private val _state = MutableStateFlow(DonateUiState())
    val state: StateFlow<DonateUiState> = _state.asStateFlow()

    /**
     * Set by load. fetch returns early while this is null.
     */
    private var userId: String? = null
    /**
     * Holds the pending or running search so that a newer query can cancel it.
     */
    private var searchJob: Job? = null

    fun load(userId: String) {
        this.userId = userId
        viewModelScope.launch {
            // Clears any earlier error at the start, so only failures from this fetch are shown
            // afterwards.
            _state.update { it.copy(loading = true, loadError = null) }
            fetch()
            _state.update { it.copy(loading = false) }
        }
    }

    fun refresh() {
        if (userId == null) return
        // Prevents a refresh from running at the same time as the initial load.
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true) }
            fetch()
            _state.update { it.copy(refreshing = false) }
        }
    }

    fun clearError() = _state.update { it.copy(loadError = null) }

    // Charity search. Debounced as the query changes;
    // searchNow runs straight away.
    fun onSearchQueryChange(query: String) {
        _state.update { it.copy(searchQuery = query, searchError = null) }
        searchJob?.cancel()
        // A trimmed query under two characters, such as " a ", clears the results and the searched
        // flag without sending a request.
        if (query.trim().length < 2) {
            _state.update { it.copy(searching = false, searchResults = emptyList(), searched = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the job during this delay, so only a query left unchanged for
            // 500 ms reaches runSearch.
            delay(500)
            runSearch(query)
        }
    }

    fun searchNow() {
        val query = _state.value.searchQuery
        // Uses the same two-character minimum as the debounced path.
        if (query.trim().length < 2) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch { runSearch(query) }
    }

    fun clearSearchError() = _state.update { it.copy(searchError = null) }

    private suspend fun runSearch(query: String) {
        _state.update { it.copy(searching = true, searchError = null) }
        try {
            val results = charitySearch.search(query)
            _state.update { it.copy(searching = false, searchResults = results, searched = true) }
        } catch (e: CancellationException) {
            // A newer query or a cleared field cancelled this search; its state stands.
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    searching = false,
                    searchError = e.message?.let(UiText::Plain)
                        ?: UiText.Res(R.string.donate_could_not_search_charities),
                    searched = true,
                )
            }
        }
    }

    // The stats query and the history query are independent, so a failure in one
    // shouldn't clobber the data that did load from the other.
    private suspend fun fetch() {
        // If load was never called, fetch returns without changing the state.
        val uid = userId ?: return
        try {
            val total = repository.getTotalDonated(uid)
            _state.update { it.copy(totalDonated = total) }
        } catch (e: Exception) {
            // If both queries fail, the history error written later replaces this message.
            _state.update { it.copy(loadError = e.message?.let(UiText::Plain) ?: UiText.Res(R.string.donate_could_not_load_your_total_donated)) }
        }
        try {
            val history = repository.getDonationHistory(uid)
            _state.update { it.copy(history = history) }
        } catch (e: Exception) {
            _state.update { it.copy(loadError = e.message?.let(UiText::Plain) ?: UiText.Res(R.string.donate_could_not_load_donation_history)) }
        }
    }
}
