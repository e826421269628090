/*
 * Renders the chat screen once a session is ready, using a chat id taken from the route. The
 * signed-in user's uid comes from the Ready state, and the back action goes through popGuarded
 * with the shared lastNavAt state.
 */
package com.zenmevo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.chat.ChatScreen

internal class ChatReadyContent(
    private val chatId: String?,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        s: SessionState.Ready,
    ) {
        // chatId is a private val, so it smart-casts to String inside this branch.
        if (chatId != null) {
            ChatScreen(
                myUid = s.user.uid,
                chatId = chatId,
                onBack = { popGuarded(navController, lastNavAt) },
            )
        } else {
            // No chat id in the route arguments: show a spinner instead of the chat.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
