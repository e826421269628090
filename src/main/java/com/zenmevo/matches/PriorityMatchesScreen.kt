/*
 * Lists people who share the user's priorities, taken from PriorityMatchesViewModel, and turns a
 * card's button into a chat. The screen treats a non-null chatToOpen in the state as a request to
 * navigate: an effect keyed on that value calls onOpenChat and then asks the view model to clear
 * it. The list body shows any error first, then exactly one of a spinner, a prompt to pick
 * priorities, an empty-result prompt or the matches. MatchCard draws a single person and is shared
 * with the soul matches screen.
 */
package com.zenmevo.matches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.ui.components.BackTopBar
import com.zenmevo.data.UserProfile
import com.zenmevo.ui.components.AvatarImage

/**
 * People who saved the same three core priorities, each with a button that starts a chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PriorityMatchesScreen(
    uid: String,
    onBack: () -> Unit,
    onOpenPriorities: () -> Unit,
    onOpenChat: (String) -> Unit,
    viewModel: PriorityMatchesViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Loads for this uid; a different uid restarts the load.
    LaunchedEffect(uid) { viewModel.load(uid) }
    // chatToOpen is one-shot: navigate, then clear it so the chat does not reopen.
    LaunchedEffect(state.chatToOpen) {
        // A null value, including the value after clearing, makes the effect do nothing.
        state.chatToOpen?.let { chatId ->
            onOpenChat(chatId)
            viewModel.clearChatToOpen()
        }
    }

    Scaffold(
        topBar = { BackTopBar(R.string.matches_priority_matches, onBack) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error row sits above whichever branch follows, so it can appear together with
            // results.
            state.error?.let { item { Text(it.asString(), color = MaterialTheme.colorScheme.error) } }
            when {
                // Order matters: loading wins over everything, and hasNoPriorities is checked
                // before the empty list, so a user without priorities sees the pick prompt rather
                // than "no matches yet".
                state.loading -> item { CircularProgressIndicator() }
                state.hasNoPriorities -> item {
                    Text(stringResource(R.string.matches_you_haven_t_picked_your_priorities_yet))
                    // Both prompts go to onOpenPriorities; only the button label differs.
                    Button(onClick = onOpenPriorities, modifier = Modifier.padding(top = 8.dp)) {
                        Text(stringResource(R.string.matches_pick_your_priorities))
                    }
                }
                state.matches.isEmpty() -> item {
                    Text(stringResource(R.string.matches_no_matches_yet), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.matches_we_re_still_looking_for_people_who_share_your))
                    Button(onClick = onOpenPriorities, modifier = Modifier.padding(top = 8.dp)) {
                        Text(stringResource(R.string.matches_view_your_priorities))
                    }
                }
                else -> {
                    item {
                        Text(stringResource(R.string.matches_your_priority_matches), style = MaterialTheme.typography.titleLarge)
                        Text(stringResource(R.string.matches_these_are_people_who_share_the_same_top_3_cor))
                    }
                    // userId is the item key, so each user may appear only once in the list.
                    items(state.matches, key = { it.userId }) { profile ->
                        MatchCard(profile, subtitle = profile.bio.ifBlank { stringResource(R.string.matches_no_bio_yet) }) {
                            // Passes the current user's uid with the other person's id and name.
                            viewModel.startChat(uid, profile.userId, profile.name)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A matched person: photo, name with age, a line of text and a start-chat button. Shared with
 * the soul matches screen.
 */
@Composable
internal fun MatchCard(profile: UserProfile, subtitle: String, extra: String? = null, onStartChat: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Uses the photo at primaryPhotoIndex when that index is in range, otherwise the first
            // photo, otherwise null; e.g. with 3 photos and index 5 the first photo is shown.
            AvatarImage(profile.photos.getOrNull(profile.primaryPhotoIndex) ?: profile.photos.firstOrNull(), profile.name, Modifier.size(56.dp))
            // weight(1f) gives the text column all the width the avatar and button leave, keeping
            // the button at its natural size at the end of the row.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // A null age is dropped by listOfNotNull, giving "<name>, 29" or just "<name>".
                Text(
                    listOfNotNull(profile.name, profile.age?.toString()).joinToString(", "),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The extra line appears only when passed; the priority matches screen passes
                // none.
                extra?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onStartChat) { Text(stringResource(R.string.matches_start_chat)) }
        }
    }
}
