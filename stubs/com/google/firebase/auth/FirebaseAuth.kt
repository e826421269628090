// Stand-in for Firebase Auth: in-memory, for running and testing without Google's servers.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import stubs.Outbox
import stubs.OutboxMessage

internal class Account(val uid: String, val email: String?, var password: String?, val phone: String?) {
    var verified = false
}

class AuthResult internal constructor(val user: FirebaseUser?)

/** A snapshot of an account; [reload] refreshes [isEmailVerified]. */
class FirebaseUser internal constructor(private val auth: FirebaseAuth, account: Account) {
    val uid: String = account.uid
    val email: String? = account.email
    val phoneNumber: String? = account.phone
    var isEmailVerified: Boolean = account.verified
        private set

    fun reload(): Task<Void> = auth.withAccount(uid) { isEmailVerified = it.verified }
    fun sendEmailVerification(): Task<Void> = auth.withAccount(uid) { auth.mail(it, "verifyEmail", "verifyEmail") }
    /**
     * Deletes without any recent-login check, unlike Firebase, which can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    fun delete(): Task<Void> = auth.withAccount(uid) { auth.remove(it) }
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val actionCodes = mutableMapOf<String, Pair<String, String>>() // oobCode -> (mode, uid)
    private val verifications = mutableMapOf<String, Pair<String, String>>() // verificationId -> (phone, code)
    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(lock) { listeners += listener }
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(lock) { listeners.remove(listener) }
    }

    fun signOut() { setUser(null) }

    /**
     * Returns a task that is already complete, unlike Firebase, whose auth tasks complete later
     * after a server call.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val e = norm(email)
        val account = synchronized(lock) {
            if (!isEmail(e)) return fail(invalidEmail())
            if (password.length < 6) return fail(FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]"))
            if (byEmail(e) != null) return fail(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account."))
            newAccount(e, password, null)
        }
        return signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val e = norm(email)
        val account = synchronized(lock) {
            if (!isEmail(e)) return fail(invalidEmail())
            val a = byEmail(e) ?: return fail(userNotFound())
            if (a.password != password) return fail(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password."))
            a
        }
        return signIn(account)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = synchronized(lock) {
            when (credential) {
                is PhoneAuthCredential -> {
                    val (phone, code) = verifications[credential.verificationId]
                        ?: return fail(FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED",
                            "The sms code has expired. Please re-send the verification code to try again."))
                    if (credential.smsCode != code) return fail(FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_VERIFICATION_CODE", "The sms verification code used to create the phone auth credential is invalid."))
                    verifications.remove(credential.verificationId)
                    accounts.values.firstOrNull { it.phone == phone } ?: newAccount(null, null, phone)
                }
                is GoogleAuthCredential -> {
                    val e = credential.email?.let(::norm)
                        ?: return fail(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                            "The supplied auth credential is malformed or has expired."))
                    (byEmail(e) ?: newAccount(e, null, null)).also { it.verified = true }
                }
                else -> return fail(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."))
            }
        }
        return signIn(account)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        val e = norm(email)
        synchronized(lock) {
            if (!isEmail(e)) return fail(invalidEmail())
            mail(byEmail(e) ?: return fail(userNotFound()), "passwordReset", "resetPassword")
        }
        return done()
    }

    /** Opens a verifyEmail link: marks that address verified. */
    fun applyActionCode(code: String): Task<Void> = useCode(code, "verifyEmail") { it.verified = true }

    /** Opens a resetPassword link with the new password. */
    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> =
        if (newPassword.length < 6) fail(FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
            "The given password is invalid. [ Password should be at least 6 characters ]"))
        else useCode(code, "resetPassword") { it.password = newPassword }

    internal fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val phone = options.phoneNumber
        val callbacks = options.callbacks
        if (phone == null || !Regex("\\+\\d{8,15}").matches(phone)) {
            main { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                "The format of the phone number provided is incorrect.")) }
            return
        }
        // The code only reaches Outbox and onCodeSent, and onVerificationCompleted is never
        // called; Firebase may instead verify at once or by reading the SMS itself.
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        val id = synchronized(lock) {
            val old = options.forceResendingToken?.verificationId
            val id = if (old != null && verifications[old]?.first == phone) old else randomId(36)
            verifications[id] = phone to code
            id
        }
        Outbox.send(OutboxMessage(phone, "sms", "$code is your verification code.", code))
        main { callbacks.onCodeSent(id, PhoneAuthProvider.ForceResendingToken(id)) }
    }

    internal fun withAccount(uid: String, block: (Account) -> Unit): Task<Void> {
        synchronized(lock) {
            val a = accounts[uid] ?: return fail(userNotFound())
            block(a)
        }
        return done()
    }

    internal fun mail(account: Account, kind: String, mode: String) {
        val to = account.email ?: return
        val code = randomId(40)
        synchronized(lock) { actionCodes[code] = mode to account.uid }
        Outbox.send(OutboxMessage(to, kind,
            "Follow this link: https://stand-in.firebaseapp.com/__/auth/action?mode=$mode&oobCode=$code", code))
    }

    internal fun remove(account: Account) {
        synchronized(lock) {
            accounts.remove(account.uid)
            actionCodes.values.removeAll { it.second == account.uid }
            if (currentUser?.uid == account.uid) setUser(null)
        }
    }

    private fun useCode(code: String, mode: String, block: (Account) -> Unit): Task<Void> {
        synchronized(lock) {
            val (m, uid) = actionCodes[code]?.takeIf { it.first == mode } ?: return fail(FirebaseAuthActionCodeException(
                "ERROR_INVALID_ACTION_CODE", "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used."))
            block(accounts[uid] ?: return fail(userNotFound()))
            actionCodes.remove(code)
        }
        return done()
    }

    private fun signIn(account: Account): Task<AuthResult> = Tasks.forResult(AuthResult(setUser(account)))

    private fun setUser(account: Account?): FirebaseUser? {
        val user = synchronized(lock) {
            if (account == null && currentUser == null) return null
            account?.let { FirebaseUser(this, it) }.also { currentUser = it }
        }
        synchronized(lock) { listeners.toList() }.forEach(::post)
        return user
    }

    private fun post(listener: AuthStateListener) = main {
        if (synchronized(lock) { listener in listeners }) listener.onAuthStateChanged(this)
    }

    private fun newAccount(email: String?, password: String?, phone: String?) =
        Account(randomId(28), email, password, phone).also { accounts[it.uid] = it }

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email == email }
    private fun norm(email: String) = email.trim().lowercase()
    private fun isEmail(email: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)
    private fun invalidEmail() = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    private fun userNotFound() = FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
        "There is no user record corresponding to this identifier. The user may have been deleted.")

    companion object {
        private val instance = FirebaseAuth()
        private val random = SecureRandom()

        @JvmStatic fun getInstance(): FirebaseAuth = instance

        /** Stand-in only: drops every account, code, listener, the signed-in user and the outbox. */
        fun reset() {
            with(instance) {
                synchronized(lock) {
                    accounts.clear(); actionCodes.clear(); verifications.clear(); listeners.clear(); currentUser = null
                }
            }
            Outbox.clear()
        }

        internal fun <T> fail(e: Exception): Task<T> = Tasks.forException(e)
        internal fun done(): Task<Void> = Tasks.forResult(null)
        internal fun main(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }
        private fun randomId(length: Int) =
            (1..length).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(62)] }.joinToString("")
    }
}
