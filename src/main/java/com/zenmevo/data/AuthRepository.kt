/*
 * Wraps Firebase Auth for three sign-in routes: email and password, a Google ID token obtained
 * through Credential Manager and exchanged for a Firebase credential, and SMS codes. Each suspend
 * call awaits its Firebase task, so a failure reaches the caller as a thrown exception, which
 * friendlyErrorMessage can turn into a UiText resource. Phone sign-in is driven by callbacks:
 * startPhoneVerification delivers a verification ID and resend token through them, and these later
 * feed signInWithPhoneCode or resendPhoneVerification. The top-level helpers check password
 * strength, email form and phone number shape before anything is sent.
 */
package com.zenmevo.data

import android.content.Context
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.zenmevo.R
import com.zenmevo.ui.UiText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

/** Email, Google and phone sign-in on Firebase Auth, with user-facing error texts. */
class AuthRepository(private val auth: FirebaseAuth = FirebaseAuth.getInstance()) {

    /** Creates the account and sends its verification email. */
    suspend fun signUpWithEmail(email: String, password: String): FirebaseUser? {
        // Creating the account also signs the user in, so if sending the verification email fails,
        // the exception is thrown after the account already exists.
        val user = auth.createUserWithEmailAndPassword(email, password).await().user
        user?.sendEmailVerification()?.await()
        return user
    }

    /**
     * Wrong credentials throw a FirebaseAuthException from await rather than returning null.
     */
    suspend fun signInWithEmail(email: String, password: String): FirebaseUser? =
        auth.signInWithEmailAndPassword(email, password).await().user

    /** Asks the device's credential providers for a Google ID token, any account on the device. */
    suspend fun signInWithGoogle(context: Context): FirebaseUser? {
        // The server client ID sets the audience of the returned ID token, so Firebase can verify
        // it.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Throws a GetCredentialException when the picker is dismissed or no account is available;
        // friendlyErrorMessage maps that type to its own text.
        val credential = CredentialManager.create(context).getCredential(context, request).credential
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        // The null second argument means no access token is passed; only the ID token is exchanged
        // for the Firebase credential.
        return auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user
    }

    /** Texts a code; the outcome arrives through [callbacks]. */
    fun startPhoneVerification(
        activity: ComponentActivity,
        phoneE164: String,
        callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    ) = PhoneAuthProvider.verifyPhoneNumber(phoneOptions(activity, phoneE164, callbacks).build())

    /**
     * The token comes from the earlier request's onCodeSent callback and makes Firebase send a
     * fresh SMS to the same number.
     */
    fun resendPhoneVerification(
        activity: ComponentActivity,
        phoneE164: String,
        token: PhoneAuthProvider.ForceResendingToken,
        callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    ) = PhoneAuthProvider.verifyPhoneNumber(
        phoneOptions(activity, phoneE164, callbacks).setForceResendingToken(token).build()
    )

    /**
     * Shared by start and resend so both use the same number, activity and callbacks; the
     * 60-second timeout bounds how long automatic code retrieval is attempted.
     */
    private fun phoneOptions(
        activity: ComponentActivity,
        phoneE164: String,
        callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    ) = PhoneAuthOptions.newBuilder(auth)
        .setPhoneNumber(phoneE164)
        .setTimeout(60L, TimeUnit.SECONDS)
        .setActivity(activity)
        .setCallbacks(callbacks)

    /**
     * Pairs the ID delivered to onCodeSent with the code the user typed; a wrong code surfaces
     * from the awaited sign-in as ERROR_INVALID_VERIFICATION_CODE.
     */
    suspend fun signInWithPhoneCode(verificationId: String, code: String): FirebaseUser? =
        signInWithPhoneCredential(PhoneAuthProvider.getCredential(verificationId, code))

    /**
     * Takes a ready credential, such as one passed to onVerificationCompleted when the code is
     * verified without typing.
     */
    suspend fun signInWithPhoneCredential(credential: PhoneAuthCredential): FirebaseUser? =
        auth.signInWithCredential(credential).await().user

    /**
     * Errors such as a malformed address are thrown from await and can be mapped with
     * friendlyErrorMessage.
     */
    suspend fun sendPasswordReset(email: String) {
        auth.sendPasswordResetEmail(email).await()
    }

    /** Reloads the signed-in user and tells whether the address is verified now. */
    suspend fun refreshEmailVerified(): Boolean {
        // Without a reload, the cached user keeps the verification flag from sign-in time, so a
        // link clicked since then would not show. With no signed-in user, both steps are skipped
        // and false is returned.
        auth.currentUser?.reload()?.await()
        return auth.currentUser?.isEmailVerified == true
    }

    /**
     * Does nothing when no user is signed in, so the caller gets no error in that case.
     */
    suspend fun resendVerificationEmail() {
        auth.currentUser?.sendEmailVerification()?.await()
    }

    /** Maps an auth failure to its text by error code, else by exception type. */
    fun friendlyErrorMessage(e: Exception): UiText = UiText.Res(
        when (e) {
            is FirebaseAuthException -> when (e.errorCode) {
                "ERROR_EMAIL_ALREADY_IN_USE" -> R.string.auth_this_email_is_already_registered_please_sign
                "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", "ERROR_CREDENTIAL_ALREADY_IN_USE" ->
                    R.string.auth_an_account_already_exists_with_this_email_usi
                "ERROR_WEAK_PASSWORD" -> R.string.auth_password_is_too_weak_please_choose_a_stronger
                "ERROR_TOO_MANY_REQUESTS" -> R.string.auth_too_many_attempts_please_wait_a_moment_and_tr
                "ERROR_QUOTA_EXCEEDED" -> R.string.auth_too_many_verification_texts_were_sent_please
                "ERROR_USER_DISABLED" -> R.string.auth_this_account_has_been_disabled
                "ERROR_INVALID_VERIFICATION_CODE" -> R.string.auth_that_code_isn_t_correct_please_check_the_text
                "ERROR_SESSION_EXPIRED" -> R.string.auth_the_verification_code_has_expired_please_requ
                "ERROR_OPERATION_NOT_ALLOWED" -> R.string.auth_phone_sign_in_isn_t_enabled_for_this_app_yet
                "ERROR_INVALID_PHONE_NUMBER" -> R.string.auth_please_enter_a_valid_phone_number_including_t
                "ERROR_INVALID_EMAIL", "ERROR_WRONG_PASSWORD", "ERROR_USER_NOT_FOUND", "ERROR_INVALID_CREDENTIAL" ->
                    R.string.auth_invalid_email_or_password_please_try_again
                else -> R.string.auth_authentication_failed_please_try_again
            }
            is FirebaseTooManyRequestsException -> R.string.auth_too_many_attempts_please_wait_a_moment_and_tr
            is FirebaseNetworkException -> R.string.auth_network_error_please_check_your_internet_conn
            // NoCredentialException (no Google account on the device) is one of these.
            is GetCredentialException -> R.string.auth_couldn_t_find_a_google_account_to_sign_in_wit
            else -> R.string.auth_authentication_failed_please_try_again
        }
    )
}

/**
 * The checks run in order and only the first failing rule is reported. For example, "abcdefg1" has
 * eight characters and a lowercase letter but no uppercase one, so the uppercase message is
 * returned. Null means all four rules pass.
 */
fun validatePassword(password: String): UiText? = when {
    password.length < 8 -> UiText.Res(R.string.auth_password_must_be_at_least_8_characters)
    !password.any { it.isLowerCase() } -> UiText.Res(R.string.auth_password_must_contain_at_least_one_lowercase)
    !password.any { it.isUpperCase() } -> UiText.Res(R.string.auth_password_must_contain_at_least_one_uppercase)
    !password.any { it.isDigit() } -> UiText.Res(R.string.auth_password_must_contain_at_least_one_number)
    else -> null
}

/**
 * Uses Android's built-in email pattern, so it checks the form of the address only.
 */
fun isValidEmail(email: String): Boolean =
    Patterns.EMAIL_ADDRESS.matcher(email).matches()

/**
 * Keeps digits and plus signs wherever they appear, so "+1 (555) 010-0000" becomes "+15550100000".
 * A plus sign in the middle survives here and is rejected by isValidPhoneNumber.
 */
fun normalizePhoneNumber(raw: String): String =
    raw.filter { it.isDigit() || it == '+' }

fun isValidPhoneNumber(raw: String): Boolean {
    val normalized = normalizePhoneNumber(raw)
    // The length includes the plus, so 8 to 15 digits are accepted. The example above has 11
    // digits and passes, while digits without a leading plus fail.
    return normalized.startsWith("+") && normalized.length in 9..16 &&
        normalized.drop(1).all { it.isDigit() }
}
