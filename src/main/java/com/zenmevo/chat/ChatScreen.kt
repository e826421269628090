/*
 * Renders one direct chat from ChatViewModel's state, loaded once per myUid and chatId pair. Three
 * saveable flags drive the overflow menu and the block and report dialogs: a menu item closes the
 * menu and raises one dialog, and confirming calls blockOther or reportOther on the model. Typed
 * text reaches send through MessageField, and rememberNewestInView scrolls the thread as it grows.
 * ChatroomScreen reuses both helpers.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.ui.components.AvatarImage
import com.zenmevo.ui.components.BlockConfirmDialog
import com.zenmevo.ui.components.BlockReportMenu
import com.zenmevo.ui.components.ReportDialog

/**
 * One direct chat: the other party in the header (online, or the support reply time), the live
 * thread with the user's own messages on the right, and the message field. The menu blocks or
 * reports the other party; either leaves the chat blocked with no field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    myUid: String,
    chatId: String,
    onBack: () -> Unit,
    viewModel: ChatViewModel = viewModel(),
) {
    // Every state change recomposes the header, the thread and the field.
    val state by viewModel.state.collectAsState()
    // Keyed on both ids, so opening another chat in the same screen reloads.
    LaunchedEffect(myUid, chatId) { viewModel.load(myUid, chatId) }
    // Saveable, so an open menu survives rotation.
    var menu by rememberSaveable { mutableStateOf(false) }
    // Also saveable, so the block confirmation survives rotation.
    var confirmBlock by rememberSaveable { mutableStateOf(false) }
    // The report dialog's flag is saved the same way.
    var report by rememberSaveable { mutableStateOf(false) }
    // Follows the message count, not the content, so the list scrolls when messages are added or
    // removed.
    val listState = rememberNewestInView(state.messages.size)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The other party's photo sits left of their name in the header.
                        AvatarImage(state.photo, state.name, Modifier.size(40.dp))
                        // 12dp gap between photo and name.
                        Spacer(Modifier.width(12.dp))
                        // Name above, and under it an optional status line.
                        Column {
                            // The other party's name.
                            Text(state.name, style = MaterialTheme.typography.titleMedium)
                            // Support takes precedence over presence, so a support chat never
                            // shows online.
                            val sub = when {
                                state.isSupport -> stringResource(R.string.chat_replies_within_24_hours)
                                // == true treats a null status like an offline one: no subtitle.
                                state.status?.isFreshlyOnline() == true -> stringResource(R.string.chat_online)
                                else -> null
                            }
                            // No status line is drawn when sub is null.
                            if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow calls onBack.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
                actions = {
                    if (!state.isSupport && !state.isBlocked) {
                        // Opening the menu only flips the saved flag.
                        IconButton(onClick = { menu = true }) {
                            // The menu button is labelled "more options" for accessibility.
                            Icon(Icons.Filled.MoreVert, stringResource(R.string.trust_more_options))
                        }
                        // Positional callbacks are dismiss, block and report; each closes the menu
                        // before raising its dialog.
                        BlockReportMenu(menu, { menu = false }, { menu = false; confirmBlock = true }, { menu = false; report = true })
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The error line sits above the thread, not inside it.
            state.error?.let { Text(it.asString(), Modifier.padding(16.dp, 8.dp), MaterialTheme.colorScheme.error) }
            // The thread area takes all height left above the field.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                // Order matters: blocked beats loading, and loading beats the empty prompt.
                when {
                    // A blocked chat shows only this notice.
                    state.isBlocked -> Text(
                        stringResource(R.string.trust_you_won_t_see_their_profile_or_chats_again_yo),
                        Modifier.padding(32.dp),
                    )
                    // The spinner is centred while messages load.
                    state.isLoading -> CircularProgressIndicator()
                    // An empty thread shows a prompt to say hello.
                    state.messages.isEmpty() -> Text(stringResource(R.string.chat_say_hello_start_the_conversation))
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        listState,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Keyed by message id, so arriving messages keep existing rows' identity.
                        items(state.messages, key = { it.id }) { m ->
                            val mine = m.senderId == myUid
                            // A message is the user's own when its sender is myUid; those align to
                            // the end, the rest to the start.
                            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp), if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                                // Bubbles are capped at 280dp wide, and the user's own use the
                                // primary container color.
                                Card(
                                    Modifier.widthIn(max = 280.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer
                                        else MaterialTheme.colorScheme.surfaceVariant,
                                    ),
                                ) { Text(m.text, Modifier.padding(12.dp, 8.dp)) }
                            }
                        }
                    }
                }
            }
            // Once blocked the field is removed, not just disabled.
            if (!state.isBlocked) {
                // Typing clears the error only when one is shown, so a keystroke with no error
                // makes no call.
                MessageField(R.string.chat_type_a_message, state.isSending, { if (state.error != null) viewModel.clearError() }) {
                    // Each send passes both ids along with the text.
                    viewModel.send(myUid, chatId, it)
                }
            }
        }
    }

    // Dialogs are drawn outside the Scaffold, over the whole screen.
    if (confirmBlock) {
        // The flag is cleared before blockOther, so the dialog closes whatever the call does.
        BlockConfirmDialog(onDismiss = { confirmBlock = false }, onConfirm = { confirmBlock = false; viewModel.blockOther() })
    }
    // Report flow runs only while the report flag is set.
    if (report) {
        // The dialog's reason and details go to reportOther unchanged, after the flag is cleared.
        ReportDialog(
            onDismiss = { report = false },
            onSubmit = { reason, details -> report = false; viewModel.reportOther(reason, details) },
        )
    }
}

/** A message list's state that keeps the newest of [count] messages in view as messages arrive. */
@Composable
internal fun rememberNewestInView(count: Int): LazyListState {
    // Caller owns nothing else; this state is what the LazyColumn is given.
    val listState = rememberLazyListState()
    // Restarts whenever count changes and jumps, unanimated, to the last index: 5 messages scroll
    // to index 4. Zero does nothing, and a user scrolled up is moved back down.
    LaunchedEffect(count) { if (count > 0) listState.scrollToItem(count - 1) }
    // The same state object is returned on every recomposition.
    return listState
}

/** The message field labelled [label] and its send button, which hands the text to [onSend] and clears the field. */
@Composable
internal fun MessageField(label: Int, sending: Boolean, onEdit: () -> Unit = {}, onSend: (String) -> Unit) {
    // Saveable, so a half-typed message survives rotation.
    var text by rememberSaveable { mutableStateOf("") }
    // The field takes the width left over by the send button.
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Every change calls onEdit, even when the text becomes empty.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; onEdit() },
            label = { Text(stringResource(label)) },
            modifier = Modifier.weight(1f),
        )
        // Blank or whitespace-only text can't be sent, nor anything while sending; the text goes
        // out as typed, and the field is cleared only after onSend returns.
        IconButton(onClick = { onSend(text); text = "" }, enabled = text.isNotBlank() && !sending) {
            // The send icon is labelled for accessibility.
            Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.common_send))
        }
    }
}
