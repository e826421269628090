package com.zenmevo.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

// FCM token registration. Tokens live in the user's own `userProfiles/{uid}/fcmTokens` array;
// they are appended via arrayUnion and removed via arrayRemove, never overwriting the array.
object FcmManager {
    private const val PREFS_NAME = "lalita_push"
    private const val KEY_TOKEN = "fcm_token"

    fun hasNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions need no
        // grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Registration is gated on both the push toggle and the OS notification permission.
    suspend fun ensureRegistered(context: Context, userId: String, pushEnabled: Boolean) {
        if (!pushEnabled) return
        if (!hasNotificationPermission(context.applicationContext)) return
        syncToken(userId, context.applicationContext)
    }

    suspend fun syncToken(userId: String, appContext: Context? = null) {
        // A failed token fetch makes sync a silent no-op rather than an error for the caller.
        val token = try {
            FirebaseMessaging.getInstance().token.await()
        } catch (_: Throwable) {
            null
        }
        if (token == null) return
        // update throws if the profile document is missing; that error reaches the caller and
        // skips caching the token.
        FirebaseFirestore.getInstance().collection("userProfiles").document(userId)
            .update("fcmTokens", FieldValue.arrayUnion(token)).await()
        // Cache so logout can delete exactly this token without re-fetching.
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_TOKEN, token)?.apply()
    }

    // Best-effort: prune this device's token on logout so signed-out devices stop receiving.
    suspend fun removeToken(userId: String, appContext: Context? = null) {
        val cached = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.getString(KEY_TOKEN, null)
        // With no cached token, fall back to the current one so logout can still remove it.
        val token = cached ?: runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
        if (token.isNullOrBlank()) return
        // A failed remove is swallowed and the cache is cleared anyway, so logout never blocks on
        // the network.
        runCatching {
            FirebaseFirestore.getInstance().collection("userProfiles").document(userId)
                .update("fcmTokens", FieldValue.arrayRemove(token)).await()
        }
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.remove(KEY_TOKEN)?.apply()
    }
}
