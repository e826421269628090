package com.zenmevo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zenmevo.chat.ChatNavigation
import com.zenmevo.ui.LanguageStore
import com.zenmevo.ui.theme.LalitaTheme
import com.zenmevo.ui.theme.ThemeStore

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
