/*
 * Entry point for the chatroom route: it needs no route arguments and hands the current session to
 * ReadyOrLoading, whose callback builds ChatroomReadyContent around the Ready state.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState

internal class ChatroomRouteContent(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading session.value here makes this composable recompose when the session state
        // changes.
        ReadyOrLoading(session.value) {
                s ->
            ChatroomReadyContent(navController, lastNavAt)(s)
        }
    }
}
