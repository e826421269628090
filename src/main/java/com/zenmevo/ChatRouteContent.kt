/*
 * Entry point for the chat route: it reads the chat id from the back stack entry and lets
 * ReadyOrLoading pass a Ready session to ChatReadyContent.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState

internal class ChatRouteContent(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // This is null if the arguments are absent or lack the key, and ChatReadyContent then
        // shows a spinner.
        val chatId = backStackEntry.arguments?.getString("chatId")
        ReadyOrLoading(session.value) {
                s ->
            ChatReadyContent(chatId, navController, lastNavAt)(s)
        }
    }
}
