/*
 * Loads soul matches for the user and profile from SoulMatchesViewModel and lists each one with
 * the shared MatchCard, the score as its highlighted line and the reason as its subtitle. A
 * non-null chatToOpen in the state triggers navigation through onOpenChat and is then cleared, the
 * same one-shot pattern as the priority matches screen. Below any error, the list shows exactly
 * one of loading, an offer to start the chapters game, an empty result, or the matches.
 */
package com.zenmevo.matches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.ui.components.BackTopBar
import com.zenmevo.data.UserProfile

/**
 * Soul matches scored from the chapters result, best first, each with its reason. Without a
 * chapters result the screen offers the game through [onStartMapping].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoulMatchesScreen(
    uid: String,
    profile: UserProfile,
    onBack: () -> Unit,
    onStartMapping: () -> Unit,
    onOpenChat: (String) -> Unit,
    viewModel: SoulMatchesViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Keyed on both uid and profile: a profile value not equal to the previous one also restarts
    // loading.
    LaunchedEffect(uid, profile) { viewModel.load(uid, profile) }
    // chatToOpen is one-shot: navigate, then clear it so the chat does not reopen.
    LaunchedEffect(state.chatToOpen) {
        // A null value, including the value after clearing, makes the effect do nothing.
        state.chatToOpen?.let { chatId ->
            onOpenChat(chatId)
            viewModel.clearChatToOpen()
        }
    }

    Scaffold(
        topBar = { BackTopBar(R.string.matches_your_soul_matches, onBack) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error row sits above whichever branch follows.
            state.errorText?.let { item { Text(it.asString(), color = MaterialTheme.colorScheme.error) } }
            when {
                // Checked in order: loading first, then a missing chapters result, then an empty
                // list, so a user without chapters sees the start button, not "no matches".
                state.isLoading -> item {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.matches_calculating_your_soul_s_resonance))
                }
                // Only the start button shows here; tapping it calls onStartMapping.
                state.needsChapters -> item {
                    Button(onClick = onStartMapping) { Text(stringResource(R.string.chapters_begin_the_journey)) }
                }
                state.matches.isEmpty() -> item {
                    Text(stringResource(R.string.matches_no_matches_yet), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.matches_we_haven_t_found_any_high_resonance_matches_i))
                }
                else -> {
                    item {
                        Text(stringResource(R.string.matches_these_connections_are_calculated_from_your_8))
                        Text(
                            stringResource(R.string.matches_powered_by_the_chapters_psychological_engine),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The matched profile's userId is the item key, so each user may appear only
                    // once.
                    items(state.matches, key = { it.profile.userId }) { match ->
                        MatchCard(match.profile, match.reason, stringResource(R.string.matches_score_match, match.score)) {
                            // Passes the current user's uid with the matched person's id and name.
                            viewModel.startChat(uid, match.profile.userId, match.profile.name)
                        }
                    }
                }
            }
        }
    }
}
