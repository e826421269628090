/*
 * Renders the authentication route as an invokable composable. Its only navigation is the
 * guest-browse callback, which passes the shared lastNavAt state and the "chaptersGuest" route to
 * navigateGuarded.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.AuthScreen

internal class AuthRouteContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AuthScreen(
            onBrowseAsGuest = { navigateGuarded(navController, lastNavAt, "chaptersGuest") },
        )
    }
}
