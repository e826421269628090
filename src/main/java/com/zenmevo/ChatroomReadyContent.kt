/*
 * Shows the chatroom screen for a Ready session, passing the user's uid and a back action that
 * pops through popGuarded with the shared lastNavAt state.
 */
package com.zenmevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.chat.ChatroomScreen

internal class ChatroomReadyContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        s: SessionState.Ready,
    ) {
        ChatroomScreen(
            myUid = s.user.uid,
            onBack = { popGuarded(navController, lastNavAt) },
        )
    }
}
