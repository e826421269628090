/*
 * Turns a `Ready` session into a DiscoveryScreen. It reads the user's uid and profile from the
 * session and builds one callback per destination route. Each callback passes the same `lastNavAt`
 * state to `navigateGuarded`, so every route opened from this screen goes through one shared guard
 * value.
 */
package com.zenmevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.discovery.DiscoveryScreen

/**
 * Discovery content for a `Ready` session; every callback navigates through
 * the guarded navigation helper.
 */
internal class DiscoveryRouteContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(s: SessionState.Ready) {
        val uid = s.user.uid
        val profile = s.profile
        // Each lambda is remembered with only `navController` as the key. It keeps the same
        // identity across recompositions until the controller changes, so DiscoveryScreen gets
        // stable callbacks.
        val onProfileEdit = remember(navController) { { navigateGuarded(navController, lastNavAt, "profileEdit") } }
        val onFilters = remember(navController) { { navigateGuarded(navController, lastNavAt, "filters") } }
        val onSettings = remember(navController) { { navigateGuarded(navController, lastNavAt, "settings") } }
        val onPriorities = remember(navController) { { navigateGuarded(navController, lastNavAt, "priorities") } }
        val onSoulMatches = remember(navController) { { navigateGuarded(navController, lastNavAt, "soulMatches") } }
        val onDonate = remember(navController) { { navigateGuarded(navController, lastNavAt, "donate") } }
        val onChats = remember(navController) { { navigateGuarded(navController, lastNavAt, "chats") } }
        // The route is built by string interpolation and the id is inserted as-is. For example, id
        // "abc" gives "chat/abc".
        val onChat = remember(navController) { { id: String -> navigateGuarded(navController, lastNavAt, "chat/$id") } }
        // Unlike the other routes, home first pops the back stack down to the existing "home"
        // entry, which is kept because inclusive is false. With launchSingleTop, that top home
        // entry is reused instead of a second copy being pushed.
        val onHome = remember(navController) {
            { navigateGuarded(navController, lastNavAt, "home") { popUpTo("home") { inclusive = false }; launchSingleTop = true } }
        }
        DiscoveryScreen(
            currentUid = uid,
            currentProfile = profile,
            onProfileEdit = onProfileEdit,
            onFilters = onFilters,
            onSettings = onSettings,
            onPriorities = onPriorities,
            onSoulMatches = onSoulMatches,
            onDonate = onDonate,
            onChats = onChats,
            onChat = onChat,
            onHome = onHome,
        )
    }
}
