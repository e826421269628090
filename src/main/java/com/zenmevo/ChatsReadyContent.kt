/*
 * Shows the chat list for a Ready session; the back action and both click handlers go through
 * guarded helpers that share one lastNavAt state.
 */
package com.zenmevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.chat.ChatsScreen

internal class ChatsReadyContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        s: SessionState.Ready,
    ) {
        // Chat clicks append the id, so id abc opens chat/abc, while chatroom clicks use the fixed
        // chatroom route.
        ChatsScreen(
            uid = s.user.uid,
            onBack = { popGuarded(navController, lastNavAt) },
            onChatClick = { chatId ->
                navigateGuarded(navController, lastNavAt, "chat/$chatId") },
            onChatroomClick = { navigateGuarded(navController, lastNavAt, "chatroom") },
        )
    }
}
