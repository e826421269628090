/*
 * Shows the chapters screen and sends its back action through popGuarded. That call passes the
 * lastNavAt state, which the priorities route also passes to its guarded navigation calls.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.chapters.ChaptersScreen

/**
 * Chapters destination: shows [ChaptersScreen] and pops the back stack when it asks to go back.
 */
internal class ChaptersRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    /**
     * The scope and entry parameters exist only to fit the destination's signature; nothing here
     * reads them.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        ChaptersScreen(
            null,
            null,
            { popGuarded(navController, lastNavAt) },
        )
    }
}
