/*
 * Renders the public chatroom from ChatroomViewModel's state, loaded once per myUid. The thread
 * and input reuse rememberNewestInView and MessageField from ChatScreen, so scrolling and sending
 * behave the same there and here. There is no block, report or blocked state, so the field is
 * always present. Sends carry myUid and the text to the model.
 */
package com.zenmevo.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import com.zenmevo.ui.components.AvatarImage

/**
 * The public chatroom: the newest messages, oldest first, each with its sender's photo and name
 * ("You" for the user's own), and the message field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatroomScreen(
    myUid: String,
    onBack: () -> Unit,
    viewModel: ChatroomViewModel = viewModel(),
) {
    // Every state change recomposes the room.
    val state by viewModel.state.collectAsState()
    // Keyed on myUid only; the room itself is fixed.
    LaunchedEffect(myUid) { viewModel.load(myUid) }
    // The thread scrolls to the newest message whenever the count changes.
    val listState = rememberNewestInView(state.messages.size)

    // The header has a title and a visibility notice, and no actions.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Room title.
                        Text(stringResource(R.string.chat_chatroom))
                        // A reminder that posts here are public.
                        Text(stringResource(R.string.chat_everyone_can_see_these_messages), style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow calls onBack.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The error line sits above the thread.
            state.error?.let { Text(it.asString(), Modifier.padding(16.dp, 8.dp), MaterialTheme.colorScheme.error) }
            // The thread area fills the height above the field.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                // Loading beats the empty prompt.
                when {
                    // The spinner is centred while messages load.
                    state.loading -> CircularProgressIndicator()
                    // An empty room invites the first message.
                    state.messages.isEmpty() -> Text(stringResource(R.string.chat_no_messages_yet_be_the_first_to_say_hello))
                    else -> LazyColumn(Modifier.fillMaxSize(), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed by message id, so arriving messages keep existing rows' identity.
                        items(state.messages, key = { it.id }) { m ->
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                                // A blank photo URL is passed as null, so AvatarImage never gets
                                // an empty URL.
                                AvatarImage(m.senderPhotoUrl.ifBlank { null }, m.senderName, Modifier.size(32.dp))
                                // 8dp gap between photo and text.
                                Spacer(Modifier.width(8.dp))
                                // Sender label above the message text.
                                Column {
                                    // Only the user's own messages say "You"; other names are
                                    // shown as stored, even when blank.
                                    Text(
                                        if (m.senderId == myUid) stringResource(R.string.chat_you) else m.senderName,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                    // The message body, unstyled.
                                    Text(m.text)
                                }
                            }
                        }
                    }
                }
            }
            // No onEdit is passed, so typing leaves a shown error in place.
            MessageField(R.string.chat_message_the_community, state.sending) { viewModel.send(myUid, it) }
        }
    }
}
