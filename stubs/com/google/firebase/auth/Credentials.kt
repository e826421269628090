// Stand-in for Firebase Auth's credentials, Google and phone providers: in-memory, no servers.
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONObject

open class AuthCredential internal constructor(val provider: String)

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?) : AuthCredential("phone")

/** Reads the email from the payload (second dot-separated part, base64url JSON) of the ID token. */
internal class GoogleAuthCredential(idToken: String?) : AuthCredential("google.com") {
    /**
     * The token's signature and expiry are never checked here, and any token whose payload has an
     * email is accepted; in Firebase the server validates the token at sign-in.
     */
    val email: String? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(idToken!!.split('.')[1]))).getString("email")
    }.getOrNull()
}

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor(internal val verificationId: String)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        /** Texts a fresh 6-digit code to the outbox; a resend with the token replaces that verification's code. */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) = options.auth.verifyPhoneNumber(options)
        @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String?,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    internal val forceResendingToken: PhoneAuthProvider.ForceResendingToken?,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        private var token: PhoneAuthProvider.ForceResendingToken? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * Timeout and activity are ignored in this stub; Firebase uses them for the auto-retrieval
         * wait and for reCAPTCHA.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = apply { this.token = token }
        fun build() = PhoneAuthOptions(auth, phoneNumber, requireNotNull(callbacks) { "You must specify callbacks on your PhoneAuthOptions." }, token)
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}
