/*
 * Drives a swipeable queue of candidate profiles and publishes everything through one StateFlow of
 * DiscoveryUiState. load gathers preferences, the caller's profile, and the swiped, matched and
 * blocked id sets, then pages profiles from the repository starting at a random point and wrapping
 * once to 0.0. maybeFetchMore keeps topping the queue up while fewer than five cards remain. Full
 * rebuilds go through filterCurrentBatch, which re-filters both the current queue and every
 * fetched page against the in-memory id sets, so those sets must change before a rebuild. Swipe,
 * block and report drop the head card and share isProcessingSwipe so their actions don't overlap;
 * load must run first, since the public actions return early while userId is null.
 */
package com.zenmevo.discovery

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.DocumentSnapshot
import com.zenmevo.R
import com.zenmevo.data.DiscoveryRepository
import com.zenmevo.data.LocationHelper
import com.zenmevo.data.PreferencesRepository
import com.zenmevo.data.ProfileRepository
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.data.UserPreferences
import com.zenmevo.data.UserProfile
import com.zenmevo.data.filterProfiles
import com.zenmevo.ui.UiText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the Discover tab: loads a paginated queue of candidate profiles (filtered by the user's
 * preferences, leaving out ones already swiped, skipped, matched or blocked), and records swipes —
 * detecting matches and creating a chat when one happens.
 */
class DiscoveryViewModel(
    private val discoveryRepository: DiscoveryRepository = DiscoveryRepository(),
    private val profileRepository: ProfileRepository = ProfileRepository(),
    private val preferencesRepository: PreferencesRepository = PreferencesRepository(),
    private val trustSafetyRepository: TrustSafetyRepository = TrustSafetyRepository(),
) : ViewModel() {

    /**
     * Code here reads _state.value synchronously to decide what to do next, so the update order
     * within a coroutine matters.
     */
    private val _state = MutableStateFlow(DiscoveryUiState())
    val state: StateFlow<DiscoveryUiState> = _state.asStateFlow()

    /**
     * Set only by load; until then every public action except the dismiss and clear calls returns
     * without doing anything.
     */
    private var userId: String? = null

    // Feed state
    private var paginatedProfiles: List<UserProfile> = emptyList()
    /**
     * Paging cursor passed to getPaginatedProfiles; null restarts the query from the chosen start
     * point instead of continuing after a document.
     */
    private var lastVisible: DocumentSnapshot? = null
    /**
     * False while paging from sessionStartPoint. The first short or final page flips it to true so
     * later queries start at 0.0; a second short page ends paging by setting hasMore to false.
     */
    private var hasWrappedAround = false
    /**
     * Math.random gives a value in [0.0, 1.0), used as the query start point; load rolls a new one
     * each time.
     */
    private var sessionStartPoint = Math.random()

    /**
     * These sets are passed by reference into filterProfiles on every rebuild. swipedIds holds
     * persisted swipes, while skippedIds is local only and refresh empties it.
     */
    private val swipedIds = mutableSetOf<String>()
    private val skippedIds = mutableSetOf<String>()
    private val activeMatchIds = mutableSetOf<String>()
    private val blockedIds = mutableSetOf<String>()

    /**
     * Holds the pending auto-clear timer so a newer banner or clearMessages can cancel it.
     */
    private var infoClearJob: Job? = null
    /**
     * Makes refreshDeviceLocation a one-shot until refresh clears the flag.
     */
    private var locationRefreshAttempted = false

    /** Shows a self-dismissing informational banner (e.g. filters cleared, thanks for reporting). */
    private fun showInfo(info: UiText) {
        // Without this cancel, an older timer could wipe the new banner before its own 3.5 seconds
        // are up.
        infoClearJob?.cancel()
        _state.update { it.copy(info = info) }
        infoClearJob = viewModelScope.launch {
            delay(3_500)
            _state.update { it.copy(info = null) }
        }
    }

    /**
     * Runs asynchronously and returns at once; the queue left over in state is kept and merged
     * with the fresh first page by filterCurrentBatch.
     */
    fun load(userId: String, myProfile: UserProfile) {
        this.userId = userId
        viewModelScope.launch {
            _state.update { it.copy(myProfile = myProfile, isLoading = true, error = null) }

            try {
                // Fetch user data sequentially
                val prefs = preferencesRepository.getOrCreatePreferences(userId)
                // A profile fetch failure falls back to the passed profile, and a blocked-list
                // failure falls back to an empty set, but a failure in preferences, swipes or
                // matches aborts into the catch block.
                val freshProfile = runCatching { profileRepository.getOrCreateProfile(userId) }.getOrNull() ?: myProfile
                val swiped = discoveryRepository.getSwipedUserIds(userId)
                val activeMatches = discoveryRepository.getActiveMatchUserIds(userId)
                val blocked = runCatching { trustSafetyRepository.getBlockedUserIds(userId) }.getOrDefault(emptySet())

                // Replacing contents rather than reassigning keeps the same set objects that the
                // filter calls read.
                swipedIds.clear(); swipedIds.addAll(swiped)
                activeMatchIds.clear(); activeMatchIds.addAll(activeMatches)
                blockedIds.clear(); blockedIds.addAll(blocked)

                // Paging restarts from scratch: a new random start, no wrap, no pages and no
                // cursor.
                sessionStartPoint = Math.random()
                hasWrappedAround = false
                paginatedProfiles = emptyList()
                lastVisible = null

                // Fetch the first page, starting at this session's random start point
                val firstPage = discoveryRepository.getPaginatedProfiles(userId, null, sessionStartPoint)
                paginatedProfiles = firstPage.profiles
                lastVisible = firstPage.lastVisible
                
                // A page under 40 profiles, or one with no cursor, means the random start point
                // already reached the end. Marking it as wrapped and clearing the cursor makes the
                // next fetch query from 0.0.
                if (firstPage.lastVisible == null || firstPage.profiles.size < 40) {
                    // Example: a start point of 0.7 returns 12 profiles, so the flag is set and
                    // the next fetchMore queries from 0.0 with a null cursor.
                    hasWrappedAround = true
                    lastVisible = null
                }

                // Must come before filterCurrentBatch, which reads myProfile and prefs from state
                // rather than from these locals.
                _state.update { it.copy(myProfile = freshProfile, prefs = prefs) }

                val filtered = filterCurrentBatch()
                // hasMore is reset to true here even if an earlier session had ended paging.
                _state.update {
                    it.copy(
                        isLoading = false,
                        queue = filtered,
                        hasMore = true,
                    )
                }
                // Starts a fetch if fewer than five profiles survived filtering.
                maybeFetchMore()
            } catch (e: Exception) {
                // The exception message is shown when present, otherwise a string resource; the
                // queue is left unchanged.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = e.message?.let { t -> UiText.Plain(t) } ?: UiText.Res(R.string.discovery_could_not_load_discovery_feed),
                    )
                }
            }
        }
    }

    /**
     * Returns an empty list while no profile is in state. Queue entries keep their order first,
     * then filtered page profiles are appended in page order, skipping any userId already present.
     * Example: queue [A, B] and pages [B, C], all passing, give [A, B, C].
     */
    private fun filterCurrentBatch(): List<UserProfile> {
        val currentProfile = _state.value.myProfile ?: return emptyList()
        
        // Filter profiles already loaded into queue
        val localQueueFiltered = filterProfiles(
            profiles = _state.value.queue,
            prefs = _state.value.prefs,
            myUserId = userId.orEmpty(),
            myLocation = currentProfile.location,
            swipedUserIds = swipedIds,
            activeMatchUserIds = activeMatchIds,
            skippedUserIds = skippedIds,
            blockedUserIds = blockedIds,
        )

        // Filter the fetched pages
        val paginatedFiltered = filterProfiles(
            profiles = paginatedProfiles,
            prefs = _state.value.prefs,
            myUserId = userId.orEmpty(),
            myLocation = currentProfile.location,
            swipedUserIds = swipedIds,
            activeMatchUserIds = activeMatchIds,
            skippedUserIds = skippedIds,
            blockedUserIds = blockedIds,
        )

        // Merge queues, avoiding duplicate userIds
        val combined = localQueueFiltered.toMutableList()
        for (profile in paginatedFiltered) {
            if (combined.none { it.userId == profile.userId }) {
                combined.add(profile)
            }
        }
        return combined
    }

    /**
     * Fetches only when more pages may exist, none is in flight, and fewer than five cards remain.
     */
    private fun maybeFetchMore() {
        val s = _state.value
        if (!s.hasMore || s.loadingMore) return
        if (s.queue.size < 5) {
            fetchMore()
        }
    }

    /**
     * Public entry point; also reached by the chain that maybeFetchMore starts.
     */
    fun fetchMore() {
        val uid = userId ?: return
        val s = _state.value
        if (s.loadingMore || !s.hasMore) return

        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            try {
                // After wrapping, the query starts at 0.0, so it covers the range below the
                // session's random start.
                val actualStartPoint = if (hasWrappedAround) 0.0 else sessionStartPoint
                val nextPage = discoveryRepository.getPaginatedProfiles(uid, lastVisible, actualStartPoint)
                
                if (nextPage.profiles.isNotEmpty()) {
                    // Avoid duplicating profiles in paginatedProfiles
                    val existingIds = paginatedProfiles.map { it.userId }.toSet()
                    val newProfiles = nextPage.profiles.filter { !existingIds.contains(it.userId) }
                    paginatedProfiles = paginatedProfiles + newProfiles
                }
                
                // Assigned before the wrap check so that the wrap branch can override it with
                // null.
                lastVisible = nextPage.lastVisible
                
                // A short or final page: wrap around to the start once, then stop
                if (nextPage.lastVisible == null || nextPage.profiles.size < 40) {
                    // Example: the session starts at 0.7 and a page of 12 arrives, so it wraps; a
                    // later short page from the 0.0 pass then sets hasMore to false.
                    if (!hasWrappedAround) {
                        hasWrappedAround = true
                        lastVisible = null
                    } else {
                        _state.update { it.copy(hasMore = false) }
                    }
                }
                
                val filtered = filterCurrentBatch()
                _state.update {
                    it.copy(
                        loadingMore = false,
                        queue = filtered,
                    )
                }
                // Repeats fetching while the filtered queue is still under five; the chain stops
                // once hasMore turns false or the queue fills.
                maybeFetchMore()
            } catch (e: Exception) {
                // Only loadingMore is cleared and hasMore stays unchanged, so a later call tries
                // the same cursor again.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /**
     * Delegates to filterCurrentBatch, so the caller must update myProfile or prefs in state
     * first.
     */
    private fun rebuildQueue(): List<UserProfile> {
        return filterCurrentBatch()
    }

    /**
     * Blocks the current card's user, removes the first queue entry, and shows a banner naming
     * them.
     */
    fun blockCurrent() {
        val uid = userId ?: return
        val current = _state.value.current ?: return
        if (_state.value.isProcessingSwipe) return

        viewModelScope.launch {
            _state.update { it.copy(error = null, isProcessingSwipe = true) }
            try {
                trustSafetyRepository.blockUser(uid, current.userId)
                // Adding to blockedIds keeps this user out of later rebuilds even though the
                // profile stays in paginatedProfiles.
                blockedIds.add(current.userId)
                _state.update { it.copy(queue = it.queue.drop(1), isProcessingSwipe = false) }
                showInfo(UiText.Res(R.string.discovery_you_blocked, current.name))
                maybeFetchMore()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message?.let { t -> UiText.Plain(t) } ?: UiText.Res(R.string.chat_could_not_block_this_user),
                        isProcessingSwipe = false,
                    )
                }
            }
        }
    }

    /**
     * Sends a report, then treats the reported user as blocked locally, just as blockCurrent does.
     */
    fun reportCurrent(reason: String, details: String) {
        val uid = userId ?: return
        val current = _state.value.current ?: return
        if (_state.value.isProcessingSwipe) return

        viewModelScope.launch {
            _state.update { it.copy(error = null, isProcessingSwipe = true) }
            try {
                trustSafetyRepository.reportUser(uid, current.userId, reason, details)
                blockedIds.add(current.userId)
                _state.update { it.copy(queue = it.queue.drop(1), isProcessingSwipe = false) }
                showInfo(UiText.Res(R.string.discovery_thanks_has_been_reported_and_blocked, current.name))
                maybeFetchMore()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message?.let { t -> UiText.Plain(t) } ?: UiText.Res(R.string.chat_could_not_send_the_report),
                        isProcessingSwipe = false,
                    )
                }
            }
        }
    }

    /**
     * Fetches the phone's current location when we have the location permission, saves it to the
     * profile, and updates the in-memory profile so distance filtering is accurate. Runs once until
     * [refresh] resets [locationRefreshAttempted].
     */
    fun refreshDeviceLocation(context: Context) {
        val uid = userId ?: return
        if (locationRefreshAttempted) return
        // Set before the permission check, so a missing permission also uses up the single
        // attempt.
        locationRefreshAttempted = true
        if (!LocationHelper.hasLocationPermission(context)) return

        viewModelScope.launch {
            // A null location ends the attempt silently, and the flag stays set.
            val loc = LocationHelper.fetchCurrentLocation(context.applicationContext) ?: return@launch
            val profile = _state.value.myProfile ?: return@launch
            // Don't bother writing if the stored location is already this.
            val cur = profile.location
            // Exact coordinate equality; a missing stored location compares as null and so always
            // leads to a write.
            if (cur?.latitude == loc.latitude && cur?.longitude == loc.longitude) return@launch
            try {
                // Writes a nested latitude and longitude map under the "location" field.
                profileRepository.updateProfile(
                    uid,
                    mapOf("location" to mapOf("latitude" to loc.latitude, "longitude" to loc.longitude)),
                )
                // Copies the profile captured before the write, so a change made to myProfile
                // during the write would be replaced.
                _state.update { it.copy(myProfile = profile.copy(location = loc)) }
                // Rebuilt after the profile update because distance filtering reads
                // myProfile.location from state.
                _state.update { it.copy(queue = rebuildQueue()) }
            } catch (_: Exception) { /* non-fatal */ }
        }
    }

    /**
     * Turns on "discover regardless of distance" when location access is denied, saves it, and
     * re-filters immediately.
     */
    fun onLocationDenied() {
        val uid = userId ?: return
        val prefs = _state.value.prefs ?: return
        if (prefs.discoverRegardlessOfDistance) return // already on — nothing to change
        val updated = prefs.copy(discoverRegardlessOfDistance = true)
        viewModelScope.launch {
            // A failed save is ignored; the preference still takes effect in this session's state.
            runCatching { preferencesRepository.savePreferences(uid, updated) }
            _state.update { it.copy(prefs = updated) }
            _state.update { it.copy(queue = rebuildQueue()) }
            showInfo(UiText.Res(R.string.discovery_location_access_is_needed_to_filter_by_distan))
        }
    }

    /** Re-fetches the feed from scratch, clearing local skips. */
    fun refresh() {
        // Does nothing until both userId and myProfile are set.
        val uid = userId ?: return
        val profile = _state.value.myProfile ?: return
        // Skipped profiles can then come back in the new pages.
        skippedIds.clear()
        locationRefreshAttempted = false
        load(uid, profile)
    }

    /** Clears the user's discovery filters and refreshes the feed. */
    fun resetFilters() {
        val uid = userId ?: return
        val prefs = _state.value.prefs ?: return
        // Refuses overlapping resets while one is already saving.
        if (_state.value.resettingFilters) return
        viewModelScope.launch {
            // Cancelled up front because the banner is cleared below and a new one is shown on
            // success.
            infoClearJob?.cancel()
            _state.update { it.copy(error = null, info = null, resettingFilters = true) }
            try {
                val cleared = prefs.clearedFilters()
                preferencesRepository.savePreferences(uid, cleared)
                _state.update { it.copy(prefs = cleared, resettingFilters = false) }
                showInfo(UiText.Res(R.string.settings_all_filters_cleared))
                // load reads preferences from the repository again, so the freshly saved cleared
                // filters are what it filters by.
                refresh()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message?.let { t -> UiText.Plain(t) } ?: UiText.Res(R.string.settings_could_not_clear_filters),
                        resettingFilters = false
                    )
                }
            }
        }
    }

    /** Re-reads our own profile and filters the queue against it. */
    fun refreshMyProfile() {
        // A failed fetch keeps the old profile and queue.
        val uid = userId ?: return
        viewModelScope.launch {
            try {
                val fresh = profileRepository.getOrCreateProfile(uid)
                _state.update { it.copy(myProfile = fresh) }
                _state.update { it.copy(queue = rebuildQueue()) }
            } catch (_: Exception) { /* non-fatal */ }
        }
    }

    /** User dismissed the banner. */
    fun dismissBanner() {
        _state.update { it.copy(bannerDismissed = true) }
    }

    /** User dismissed the match dialog. */
    fun dismissMatch() {
        _state.update { it.copy(match = null) }
    }

    /**
     * Cancels the pending timer along with clearing both messages, so no delayed clear runs later.
     */
    fun clearMessages() {
        infoClearJob?.cancel()
        _state.update { it.copy(error = null, info = null) }
    }

    /** Records a swipe on the current card ("left" = pass, "right" = like, "skip" = local skip). */
    fun swipe(direction: String) {
        // Any direction other than "skip" is recorded through the repository; only "right" checks
        // for a match.
        val uid = userId ?: return
        val current = _state.value.current ?: return
        val s = _state.value
        // Guard against a double-tap, or swiping again while a match is shown.
        if (s.isProcessingSwipe || s.match != null) return

        viewModelScope.launch {
            _state.update { it.copy(error = null, isProcessingSwipe = true) }
            try {
                val swipedId = current.userId
                if (direction == "skip") {
                    // Local skip: not written to Firestore.
                    skippedIds.add(swipedId)
                } else {
                    // Persistent swipe: recorded through the repository
                    swipedIds.add(swipedId)
                    // The id joins swipedIds before the write and stays there even if the write
                    // throws, so later rebuilds leave it out.
                    discoveryRepository.recordSwipe(uid, swipedId, direction)

                    if (direction == "right") {
                        val isMatch = discoveryRepository.checkForMatch(uid, swipedId)
                        // Never match with someone who's blocked/reported — safety beats a match.
                        if (isMatch && !blockedIds.contains(swipedId)) {
                            // The returned chat id goes into MatchInfo so the match dialog can
                            // open that chat.
                            val chatId = discoveryRepository.createOrUpdateChatOnMatch(uid, swipedId)
                            activeMatchIds.add(swipedId) // Track the new match
                            _state.update {
                                it.copy(
                                    isProcessingSwipe = false,
                                    match = MatchInfo(profile = current, chatId = chatId),
                                    queue = it.queue.drop(1),
                                )
                            }
                            // Returns before the shared drop below, which this branch has already
                            // done, and skips maybeFetchMore, so topping up waits for the next
                            // action.
                            return@launch
                        }
                    }
                }
                _state.update { it.copy(queue = it.queue.drop(1), isProcessingSwipe = false) }
                maybeFetchMore()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message?.let { t -> UiText.Plain(t) } ?: UiText.Res(R.string.discovery_could_not_record_the_swipe),
                        isProcessingSwipe = false,
                    )
                }
            }
        }
    }
}
