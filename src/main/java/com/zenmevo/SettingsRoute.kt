/*
 * Renders the settings destination by passing the current session value to ReadyOrLoading and
 * building SettingsScreen from the ready value that the lambda receives. The back, support and
 * donate actions each go through navigation helpers that share the same lastNavAt state, while the
 * two sign-out actions go straight to SessionViewModel.
 */
package com.zenmevo

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.auth.SessionViewModel
import com.zenmevo.data.ChatRepository
import com.zenmevo.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsRoute(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val context: Context,
    private val sessionViewModel: SessionViewModel,
    private val lastNavAt: MutableLongState,
) {
    /**
     * Reading session.value here makes this composable recompose when the session changes. The
     * support callback builds an OpenSupportChat and invokes it inside a coroutine launched on the
     * injected scope, so the click handler returns at once. The entryScope and backStackEntry
     * parameters are not read.
     */
    @Composable
    operator fun invoke(entryScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
        ReadyOrLoading(session.value) { ready ->
            SettingsScreen(
                ready.user.uid,
                { popGuarded(navController, lastNavAt) },
                { scope.launch { OpenSupportChat(chatRepository, ready, context, navController, lastNavAt)() } },
                { sessionViewModel.signOut() },
                { sessionViewModel.signOutAfterAccountDeleted() },
                { navigateGuarded(navController, lastNavAt, "donate") },
            )
        }
}
