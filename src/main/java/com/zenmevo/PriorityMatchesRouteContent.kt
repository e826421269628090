/*
 * Draws the priority-matches route once ReadyOrLoading yields a session value. It passes that
 * value's user uid to PriorityMatchesScreen. The screen's back, priorities and chat callbacks go
 * through popGuarded or navigateGuarded, and all of them share one lastNavAt state.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.matches.PriorityMatchesScreen

internal class PriorityMatchesRouteContent(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading session.value during composition subscribes this content to the session State,
        // so a session change reruns ReadyOrLoading with the new value.
        ReadyOrLoading(session.value) { s ->
            PriorityMatchesScreen(
                uid = s.user.uid,
                onBack = { popGuarded(navController, lastNavAt) },
                onOpenPriorities = { navigateGuarded(navController, lastNavAt, "priorities") },
                onOpenChat = { chatId -> navigateGuarded(navController, lastNavAt, "chat/$chatId") },
            )
        }
    }
}
