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
        val uidReady = s.user.uid
        // myUid comes from the Ready session, so this screen is only built once a user is present.
        ChatroomScreen(
            myUid = uidReady,
            onBack = { popGuarded(navController, lastNavAt) },
        )
    }
}
