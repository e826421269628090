/*
 * Shows the priorities screen only after ReadyOrLoading receives the session. It hands the user's
 * uid to PrioritiesScreen and sends the back and "priorityMatches" actions through guarded
 * navigation that shares lastNavAt with other routes.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.priorities.PrioritiesScreen

/**
 * Priorities destination: waits for a ready session via [ReadyOrLoading], then shows
 * [PrioritiesScreen] for the signed-in user.
 */
internal class PrioritiesRoute(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    /**
     * Both parameters are ignored; what is shown depends only on session, navController and
     * lastNavAt.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Reading session.value inside composition makes this route recompose when the session
        // changes, and s.user.uid names the signed-in user.
        ReadyOrLoading(session.value) { s ->
            PrioritiesScreen(
                uid = s.user.uid,
                onBack = { popGuarded(navController, lastNavAt) },
                onNavigateToPriorityMatches = { navigateGuarded(navController, lastNavAt, "priorityMatches") },
            )
        }
    }
}
