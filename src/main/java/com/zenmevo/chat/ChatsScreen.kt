/*
 * Lists the user's chats from ChatsViewModel's state in one LazyColumn: the chatroom card first,
 * then any error, then a spinner or empty notice, then one row per chat. Each row finds the other
 * participant from the chat id, looks up their details and presence, and derives the name, unread
 * flag and online dot. Tapping a row passes the chat id to onChatClick.
 */
package com.zenmevo.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.data.ChatRepository
import com.zenmevo.ui.components.AvatarImage
import com.zenmevo.ui.components.BackTopBar

/**
 * The user's chats, newest first, under an entry to the public chatroom. A chat shows the other
 * participant's photo, name and last message, a dot when that message is unread and theirs, and a
 * green dot on the photo while they are online.
 */
@Composable
fun ChatsScreen(
    uid: String,
    onBack: () -> Unit,
    onChatClick: (String) -> Unit,
    onChatroomClick: () -> Unit,
    viewModel: ChatsViewModel = viewModel(),
) {
    // Every state change rebuilds the list.
    val state by viewModel.state.collectAsState()
    // Runs again each time the screen re-enters composition, so a chat blocked meanwhile is hidden.
    LaunchedEffect(uid) { viewModel.load(uid) }

    // The top bar's back arrow calls onBack.
    Scaffold(
        topBar = { BackTopBar(R.string.chat_chats, onBack) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The chatroom card is always the first item, whatever the state.
            item {
                // Tapping anywhere on the card opens the chatroom.
                Card(Modifier.fillMaxWidth().padding(16.dp).clickable(onClick = onChatroomClick)) {
                    // The card holds a title and a one-line description.
                    Column(Modifier.padding(16.dp)) {
                        // Chatroom title.
                        Text(stringResource(R.string.chat_public_chatroom), style = MaterialTheme.typography.titleMedium)
                        // Description in small text.
                        Text(
                            stringResource(R.string.chat_chat_with_everyone_in_the_community),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The error is its own list item below the card.
            state.error?.let { item { Text(it.asString(), Modifier.padding(16.dp), MaterialTheme.colorScheme.error) } }
            // Loading beats the empty notice.
            if (state.isLoading) {
                // The spinner is centred in its own item.
                item { Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) { CircularProgressIndicator() } }
            } else if (state.chats.isEmpty()) {
                // Empty notice, shown only when not loading and there are no chats.
                item {
                    // Heading and hint centred in one column.
                    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Empty heading.
                        Text(stringResource(R.string.chat_no_chats_yet), style = MaterialTheme.typography.titleMedium)
                        // Hint on how a chat begins.
                        Text(stringResource(R.string.chat_when_someone_likes_you_back_your_conversation))
                    }
                }
            }
            // Keyed by chat id, so rows keep their identity when the order changes.
            items(state.chats, key = { it.id }) { chat ->
                val otherId = ChatRepository.getOtherParticipantId(chat.id, uid)
                // No id, or no entry for it in participantDetails, leaves other null.
                val other = otherId?.let { chat.participantDetails[it] }
                // A missing or blank name falls back to "User".
                val name = other?.name?.ifBlank { null } ?: "User"
                // May be null for a chat with no messages yet.
                val last = chat.lastMessage
                // Unread needs a last message from the other side that isn't read, so the user's
                // own last message never marks a chat unread.
                val unread = last != null && last.senderId != uid && !last.read
                // The whole row is clickable and opens the chat.
                Row(
                    Modifier.fillMaxWidth().clickable { onChatClick(chat.id) }.padding(16.dp, 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The Box lets the dot overlap the photo.
                    Box {
                        // A null photo is passed through when the details are missing.
                        AvatarImage(other?.primaryPhoto, name, Modifier.size(48.dp))
                        // == true means a missing or stale presence entry shows no dot.
                        if (state.presence[otherId]?.isFreshlyOnline() == true) {
                            // Read here because stringResource is composable and the semantics
                            // block is not.
                            val online = stringResource(R.string.chat_online)
                            // The 12dp dot sits on the bottom end of the 48dp photo and carries
                            // the online text for screen readers.
                            Box(
                                Modifier.align(Alignment.BottomEnd).size(12.dp).background(Color(0xFF4CAF50), CircleShape)
                                    .semantics { contentDescription = online },
                            )
                        }
                    }
                    // 12dp gap between photo and text.
                    Spacer(Modifier.width(12.dp))
                    // Takes the width left over by the unread dot.
                    Column(Modifier.weight(1f)) {
                        // The other participant's name.
                        Text(name, style = MaterialTheme.typography.titleMedium)
                        // A chat with no last message shows a placeholder; the preview is one
                        // line, cut with an ellipsis, and bold when unread.
                        Text(
                            last?.text ?: stringResource(R.string.chat_no_messages_yet),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = if (unread) FontWeight.Bold else null,
                        )
                    }
                    // The unread dot sits at the row's end, beside the bold preview.
                    if (unread) Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
                }
            }
        }
    }
}
