// Stand-in for Firebase Cloud Messaging: this install's registration token, made once at random; no servers.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private var current: String? = null

    /** This install's registration token, made on first use and kept. */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) {
            current ?: Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteArray(105).also { SecureRandom().nextBytes(it) }).also { current = it }
        })

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
