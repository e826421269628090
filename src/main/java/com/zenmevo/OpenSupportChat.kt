/*
 * Opens the support chat for the ready session's user. It asks ChatRepository for that user's
 * support chat id, then navigates to the chat route through navigateGuarded, or shows a long toast
 * if anything throws.
 */
package com.zenmevo

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.data.ChatRepository

internal class OpenSupportChat(
    private val chatRepository: ChatRepository,
    private val ready: SessionState.Ready,
    private val context: Context,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {
    suspend operator fun invoke() {
        try {
            val userId = ready.user.uid
            // This call suspends, and if it throws, navigation is skipped.
            val chatId = chatRepository.createOrUpdateSupportChat(userId)
            navigateGuarded(navController, lastNavAt, "chat/$chatId")
        } catch (e: Exception) {
            // A null exception message is formatted as an empty string.
            Toast.makeText(context, context.getString(R.string.chat_could_not_open_support_chat, e.message ?: ""), Toast.LENGTH_LONG).show()
        }
    }
}
