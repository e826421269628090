/*
 * Draws the soul-matches route once ReadyOrLoading yields a session value, giving
 * SoulMatchesScreen the user's uid and profile. All of the screen's exits go through popGuarded or
 * navigateGuarded with one shared lastNavAt.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.matches.SoulMatchesScreen

internal class SoulMatchesRouteContent(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onStartMapping pops the back stack exactly like onBack instead of pushing a new route.
        // Each chat opens "chat/" followed by its id, for example "chat/42" for id 42.
        ReadyOrLoading(session.value) { s ->
            SoulMatchesScreen(
                uid = s.user.uid,
                profile = s.profile,
                onBack = { popGuarded(navController, lastNavAt) },
                onStartMapping = { popGuarded(navController, lastNavAt) },
                onOpenChat = { chatId -> navigateGuarded(navController, lastNavAt, "chat/$chatId") },
            )
        }
    }
}
