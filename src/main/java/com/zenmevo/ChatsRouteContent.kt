/*
 * Entry point for the chats list route: ReadyOrLoading receives the current session, and its
 * callback builds a new ChatsReadyContent for the Ready state on each call.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState

internal class ChatsRouteContent(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading session.value subscribes this composable, so a session change runs
        // ReadyOrLoading again.
        ReadyOrLoading(session.value) {
                s ->
            ChatsReadyContent(navController, lastNavAt)(s)
        }
    }
}
