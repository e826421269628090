package com.zenmevo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenmevo.auth.SessionState
import com.zenmevo.auth.SessionViewModel
import com.zenmevo.chat.ChatNavigation
import com.zenmevo.data.ChaptersRepository
import com.zenmevo.data.ChatRepository
import com.zenmevo.data.PreferencesRepository
import com.zenmevo.ui.LanguageStore
import com.zenmevo.ui.theme.LalitaTheme
import com.zenmevo.ui.theme.ThemeStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's only activity: applies the saved language and theme, then shows [LalitaNavHost].
 * A "chatId" extra (as a tapped chat notification carries) opens that chat once the session is ready.
 */
class MainActivity : ComponentActivity() {
    /** The language this activity's resources were created in. */
    private lateinit var appliedLanguage: String

    override fun attachBaseContext(newBase: Context) {
        appliedLanguage = LanguageStore.storedLanguage(newBase)
        super.attachBaseContext(LanguageStore.wrap(newBase, appliedLanguage))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LanguageStore.init(this)
        ThemeStore.init(this)
        openChatFrom(intent)
        setContent {
            val theme by ThemeStore.settings.collectAsState()
            val language by LanguageStore.language.collectAsState()
            // A language picked in settings rebuilds the activity so every text follows it.
            LaunchedEffect(language) { if (language != appliedLanguage) recreate() }
            LalitaTheme(theme.colorTheme, theme.darkMode) { LalitaNavHost() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openChatFrom(intent)
    }

    private fun openChatFrom(intent: Intent?) {
        intent?.getStringExtra("chatId")?.let { ChatNavigation.openChat(it) }
    }
}

/**
 * Show [content] only once the user has a ready (verified + onboarded) session;
 * otherwise render a centered spinner.
 */
@Composable
fun ReadyOrLoading(
    current: SessionState,
    content: @Composable (SessionState.Ready) -> Unit,
) {
    if (current is SessionState.Ready) content(current)
    else {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator() }
    }
}

@Composable
fun LalitaNavHost() {
    val navController = rememberNavController()
    // Time of the last guarded navigation, used to debounce navigation while a transition runs.
    val lastNavAt = remember { mutableLongStateOf(0L) }
    val sessionViewModel: SessionViewModel = viewModel()
    val session = sessionViewModel.state.collectAsState()
    val sessionState by session
    val context = LocalContext.current
    // Remembered so recomposition reuses one instance.
    val chaptersRepository = remember { ChaptersRepository() }
    val chatRepository = remember { ChatRepository() }
    val scope = rememberCoroutineScope()

    // Null unless the session is Ready. Effects keyed on it re-run when the signed-in user
    // changes.
    val readyUser = (sessionState as? SessionState.Ready)?.user

    // Claim a pending chapters result for the ready user; failures are ignored.
    LaunchedEffect(readyUser) {
        if (readyUser != null) {
            // Failures are swallowed, so a failed claim is not retried until readyUser changes.
            runCatching { chaptersRepository.claimPendingResult(context, readyUser.uid) }
        }
    }

    // Mark the current user online/offline based on app visibility (foreground = online).
    if (readyUser != null) PresenceEffect(readyUser.uid)

    // Open a chat requested from outside (e.g. a notification) once the session is ready.
    val pendingChatId by ChatNavigation.pendingChatId.collectAsState()
    // Keyed on both values so it re-runs when either the request or the session changes.
    LaunchedEffect(pendingChatId, sessionState) {
        val pending = pendingChatId ?: return@LaunchedEffect
        // Returning without consuming leaves the id pending, so a chat requested before sign-in
        // opens once the session becomes Ready.
        if (sessionState !is SessionState.Ready) return@LaunchedEffect
        // Waits out the session redirect to home, which would otherwise drop or replace the chat.
        val redirecting = listOf("loading", "auth", "verify", "profileSetup")
        while (!navIdle(navController, lastNavAt) || navController.currentDestination?.route in redirecting) {
            delay(100)
        }
        ChatNavigation.consume()
        navigateGuarded(navController, lastNavAt, "chat/$pending")
    }

    // Route to the screen matching the current session phase.
    LaunchedEffect(sessionState) {
        when (sessionState) {
            SessionState.Loading -> Unit
            SessionState.SignedOut -> navigateSession(navController, lastNavAt, "auth")
            is SessionState.NeedsVerification -> navigateSession(navController, lastNavAt, "verify")
            is SessionState.NeedsProfile -> navigateSession(navController, lastNavAt, "profileSetup")
            is SessionState.Ready -> navigateSession(navController, lastNavAt, "home")
        }
    }

    // "loading" shows only until the session redirect replaces the whole stack.
    NavHost(navController = navController, startDestination = "loading") {
        composable("loading") { ReadyOrLoading(SessionState.Loading) {} }
        composable("auth") { AuthRouteContent(navController, lastNavAt)(this, it) }
        composable("verify") { VerifyEmailDestination(sessionViewModel, session)(this, it) }
        composable("profileSetup") { ProfileSetupRouteContent(sessionViewModel, session)(this, it) }
        composable("home") { HomeRouteContent(session, navController, lastNavAt)(this, it) }
        composable("chats") { ChatsRouteContent(session, navController, lastNavAt)(this, it) }
        composable("chat/{chatId}") { ChatRouteContent(session, navController, lastNavAt)(this, it) }
        composable("chatroom") { ChatroomRouteContent(session, navController, lastNavAt)(this, it) }
        composable("chaptersGuest") { ChaptersRoute(navController, lastNavAt)(this, it) }
        composable("priorities") { PrioritiesRoute(session, navController, lastNavAt)(this, it) }
        composable("soulMatches") { SoulMatchesRouteContent(session, navController, lastNavAt)(this, it) }
        composable("priorityMatches") { PriorityMatchesRouteContent(session, navController, lastNavAt)(this, it) }
        composable("profileEdit") { ProfileEditRoute(session, sessionViewModel, navController, lastNavAt)(this, it) }
        composable("donate") { DonateRoute(session, navController, lastNavAt)(this, it) }
        composable("filters") { FiltersRoute(session, navController, lastNavAt)(this, it) }
        composable("settings") { SettingsRoute(session, navController, scope, chatRepository, context, sessionViewModel, lastNavAt)(this, it) }
    }
}

/** Debounce window: a second navigate fired within this many ms of the last one is ignored. */
private const val NAV_DEBOUNCE_MS = 400L

/**
 * True when navigation may start now: no guarded navigation happened within
 * [NAV_DEBOUNCE_MS] and the current back-stack entry, if any, is resumed.
 */
private fun navIdle(navController: NavHostController, lastNavAt: MutableLongState): Boolean {
    val now = SystemClock.uptimeMillis()
    // With the last navigation at 1000 and now at 1300, the gap of 300 is under 400, so the call
    // is refused. uptimeMillis is monotonic, so wall-clock changes cannot skew the gap.
    if (now - lastNavAt.longValue < NAV_DEBOUNCE_MS) return false   // recent navigation
    val entryState = navController.currentBackStackEntry?.lifecycle?.currentState
    // A null state means an empty back stack, which counts as idle.
    if (entryState != null && entryState != Lifecycle.State.RESUMED) return false
    return true
}

/**
 * Navigate guarded. Drops the call if a navigation happened less than [NAV_DEBOUNCE_MS] ago
 * or the current back-stack entry isn't resumed.
 */
fun navigateGuarded(
    navController: NavHostController,
    lastNavAt: MutableLongState,
    route: String,
    builder: NavOptionsBuilder.() -> Unit = {},
) {
    if (!navIdle(navController, lastNavAt)) return
    lastNavAt.longValue = SystemClock.uptimeMillis()
    navController.navigate(route, builder)
}

/** pop guarded — same idle check. */
fun popGuarded(navController: NavHostController, lastNavAt: MutableLongState): Boolean {
    if (!navIdle(navController, lastNavAt)) return false
    lastNavAt.longValue = SystemClock.uptimeMillis()
    return navController.popBackStack()
}

/**
 * Session redirect: waits for navigation to become idle, then replaces the whole
 * back stack with [route].
 */
private suspend fun navigateSession(
    navController: NavHostController,
    lastNavAt: MutableLongState,
    route: String,
) {
    // A short best-effort wait for a clean frame. If it doesn't arrive in ~3s,
    // we try the navigate anyway.
    var waited = 0
    // Polls every 100 ms and gives up after 30 polls (about 3 s), then navigates whether or not
    // the stack is idle.
    while (!navIdle(navController, lastNavAt) && waited < 3000) { delay(100); waited += 100 }
    // Stamping the time here makes any guarded navigate or pop in the next 400 ms a no-op.
    lastNavAt.longValue = SystemClock.uptimeMillis()
    navController.navigate(route) {
        // Popping up to 0 with inclusive clears everything, including the "loading" start
        // destination, so back cannot return to a previous session phase.
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Reports the user as online while the app is in the foreground, keeps a heartbeat
 * running meanwhile, and reports the user as offline when the app goes to the background.
 * The user's showOnlineStatus preference is loaded once per user.
 */
@Composable
private fun PresenceEffect(userId: String) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Stays true when loading fails.
    val showOnlineStatus = remember { mutableStateOf(true) }
    // Set once the preference load has finished or failed; presence waits for it.
    val prefsLoaded = remember(userId) { mutableStateOf(false) }
    val heartbeatJob = remember { mutableStateOf<Job?>(null) }

    LaunchedEffect(userId) {
        // Fetch the user's privacy preference once on entry.
        runCatching {
            val repo = PreferencesRepository()
            val prefs = repo.getOrCreatePreferences(userId)
            showOnlineStatus.value = prefs.showOnlineStatus
        }
        prefsLoaded.value = true
    }

    DisposableEffect(lifecycleOwner, userId) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The job is kept so ON_STOP and disposal can cancel the heartbeat. Both wait
                    // for the preference, so a hidden status is never sent as online.
                    heartbeatJob.value = scope.launch {
                        snapshotFlow { prefsLoaded.value }.first { it }
                        launch { presenceSetOnline(userId, showOnlineStatus) }
                        presenceHeartbeat(userId, showOnlineStatus)
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    heartbeatJob.value?.cancel()
                    heartbeatJob.value = null
                    scope.launch { presenceSetOfflineObserver(userId) }
                }
                else -> Unit
            }
        }
        // An observer added while the lifecycle is already started receives the catch-up ON_START,
        // so the user is marked online right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Once the observer is removed no ON_STOP will arrive, so the heartbeat is cancelled and
        // offline is reported here.
        PresenceDisposable(lifecycleOwner, observer, scope, heartbeatJob, userId)
    }
}
