/*
 * Builds a ranked list of compatible profiles for the signed-in user and publishes it, together
 * with loading, error and navigation fields, through a single state flow. load re-reads the stored
 * profile and derives a vector and archetype for it. It then pulls up to three discovery pages and
 * removes the user, swiped ids and already-matched ids. Each remaining candidate is scored, and
 * those at or above the threshold are kept, highest first. startChat asks the repository for a
 * chat id for the pair and publishes it in chatToOpen, which stays set until clearChatToOpen runs.
 */
package com.zenmevo.matches

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.DocumentSnapshot
import com.zenmevo.R
import com.zenmevo.data.ARCHETYPES
import com.zenmevo.data.DiscoveryRepository
import com.zenmevo.data.ProfileRepository
import com.zenmevo.data.SOUL_MATCH_THRESHOLD
import com.zenmevo.data.UserProfile
import com.zenmevo.data.determineArchetype
import com.zenmevo.data.getCompatibilityReason
import com.zenmevo.data.getCompatibilityScore
import com.zenmevo.data.getEffectiveVector
import com.zenmevo.ui.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SoulMatchesViewModel(
    private val discoveryRepository: DiscoveryRepository = DiscoveryRepository(),
    private val profileRepository: ProfileRepository = ProfileRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(SoulMatchesUiState())
    val state: StateFlow<SoulMatchesUiState> = _state.asStateFlow()

    fun load(userId: String, myProfile: UserProfile) {
        viewModelScope.launch {
            // Resetting needsChapters and errorText lets a retry start without stale flags, while
            // earlier matches stay in state until replaced.
            _state.update { it.copy(isLoading = true, needsChapters = false, errorText = null) }
            try {
                // The session's profile is read at sign-in, so a game played or claimed since is
                // only on the stored profile.
                val myProfile = profileRepository.getOrCreateProfile(userId)
                val myVector = getEffectiveVector(myProfile)
                // A stored archetype key takes priority; an archetype is derived from the vector
                // only when that lookup gives null.
                val myArch = myProfile.archetype?.let { ARCHETYPES[it] }
                    ?: myVector?.let { determineArchetype(it) }

                // Without both a vector and an archetype no score or reason can be computed, so
                // the state asks for the chapters instead of showing an empty list.
                if (myVector == null || myArch == null) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            needsChapters = true,
                            errorText = UiText.Res(R.string.matches_you_need_to_complete_the_chapters_journey_to)
                        )
                    }
                    return@launch
                }

                val swipedIds = discoveryRepository.getSwipedUserIds(userId)
                val matchedIds = discoveryRepository.getActiveMatchUserIds(userId)

                val allFetched = mutableListOf<UserProfile>()
                var lastVisible: DocumentSnapshot? = null

                // Fetch up to three pages, keeping only profiles not already collected
                repeat(3) { i ->
                    // After the end is reached (null cursor) the next page wraps round to 0.0, as the
                    // feed does, so profiles sorting before the random start are reached too.
                    val start = if (i == 0) Math.random() else 0.0
                    val page = discoveryRepository.getPaginatedProfiles(userId, lastVisible, start)
                    // Once the cursor wraps to 0.0, pages can repeat profiles already collected,
                    // so those are skipped by userId.
                    val newUnique = page.profiles.filter { p -> allFetched.none { it.userId == p.userId } }
                    allFetched += newUnique
                    lastVisible = page.lastVisible
                    if (page.lastVisible == null) return@repeat
                }

                val candidates = allFetched.filter {
                    it.userId != userId &&
                            it.userId !in swipedIds &&
                            it.userId !in matchedIds
                }

                val calculated = candidates.mapNotNull { candidate ->
                    val candVector = getEffectiveVector(candidate)
                    val candArch = candidate.archetype?.let { ARCHETYPES[it] }
                        ?: candVector?.let { determineArchetype(it) }
                    if (candVector == null || candArch == null) return@mapNotNull null
                    val score = getCompatibilityScore(myVector, candVector)
                    // Only scores below SOUL_MATCH_THRESHOLD are dropped, so a score exactly equal
                    // to it is kept.
                    if (score < SOUL_MATCH_THRESHOLD) return@mapNotNull null
                    val reason = getCompatibilityReason(myVector, candVector, myArch, candArch)
                    SoulMatch(candidate, score, reason)
                }.sortedByDescending { it.score }

                // matches is replaced wholesale, so candidates swiped or matched since the last
                // load disappear on reload.
                _state.update { it.copy(isLoading = false, matches = calculated) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorText = e.message?.let { msg -> UiText.Plain(msg) }
                            ?: UiText.Res(R.string.matches_failed_to_calculate_matches_please_try_again)
                    )
                }
            }
        }
    }

    fun startChat(userId: String, matchUserId: String, matchName: String) {
        viewModelScope.launch {
            try {
                val chatId = discoveryRepository.createOrUpdateChatOnMatch(userId, matchUserId)
                // chatToOpen keeps this id until clearChatToOpen runs, so every collector of state
                // sees it until then.
                _state.update { it.copy(chatToOpen = chatId) }
            } catch (e: Exception) {
                _state.update { it.copy(errorText = e.message?.let { m -> UiText.Plain(m) } ?: UiText.Res(R.string.matches_could_not_start_chat)) }
            }
        }
    }

    fun clearChatToOpen() = _state.update { it.copy(chatToOpen = null) }

    /**
     * Clears both message fields together and leaves matches, loading and navigation fields
     * untouched.
     */
    fun clearMessages() {
        _state.update { it.copy(errorText = null, infoMessage = null) }
    }
}
