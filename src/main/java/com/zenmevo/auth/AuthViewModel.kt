/*
 * Drives the sign-in screen by keeping one AuthUiState in a StateFlow, changing it through
 * setters, and running email, Google, phone and password-reset actions through AuthRepository.
 * Each action checks its preconditions against the current state first and stops with an error on
 * the first failure. It then sets pendingAction to a tag for the running action. On success it
 * stores a message and, where there is one, the signed-in user; on failure it stores an error from
 * friendlyErrorMessage, and either way pendingAction is cleared. Phone sign-in needs two steps in
 * order: sendPhoneCode triggers onCodeSent, which saves the verification id and resend token in
 * private fields, and verifyPhoneCode cannot run without that id.
 */
package com.zenmevo.auth

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.zenmevo.R
import com.zenmevo.data.AuthRepository
import com.zenmevo.data.isValidEmail
import com.zenmevo.data.isValidPhoneNumber
import com.zenmevo.data.normalizePhoneNumber
import com.zenmevo.data.validatePassword
import com.zenmevo.ui.UiText
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Maps the default locale's country to a dial prefix, falling back to +1. */
fun defaultPhonePrefix(): String {
    // The match uses the uppercased country of the default locale. A country missing from the
    // table, or a locale with no country, gets +1. AuthUiState uses this function as a default
    // argument, so the prefix is fixed when a fresh state is built; copy() keeps the existing
    // phoneNumber.
    return when (Locale.getDefault().country.uppercase()) {
        "US", "CA" -> "+1"
        "AL" -> "+355"; "AT" -> "+43"; "BE" -> "+32"; "BA" -> "+387"
        "BG" -> "+359"; "HR" -> "+385"; "CZ" -> "+420"; "DK" -> "+45"; "FI" -> "+358"
        "FR" -> "+33"; "DE" -> "+49"; "GR" -> "+30"; "HU" -> "+36"; "IE" -> "+353"
        "IT" -> "+39"; "ME" -> "+382"; "NL" -> "+31"; "MK" -> "+389"; "NO" -> "+47"
        "PL" -> "+48"; "PT" -> "+351"; "RO" -> "+40"; "RS" -> "+381"
        "SK" -> "+421"; "SI" -> "+386"; "ES" -> "+34"; "SE" -> "+46"; "CH" -> "+41"
        "GB" -> "+44"; "XK" -> "+383"; "AE" -> "+971"; "AR" -> "+54"; "AU" -> "+61"; "BR" -> "+55"
        "CL" -> "+56"; "CN" -> "+86"; "CO" -> "+57"; "EG" -> "+20"; "IL" -> "+972"; "IN" -> "+91"
        "JP" -> "+81"; "KE" -> "+254"; "MX" -> "+52"; "NG" -> "+234"; "NZ" -> "+64"; "PE" -> "+51"
        "SA" -> "+966"; "KR" -> "+82"; "TR" -> "+90"; "ZA" -> "+27"
        else -> "+1"
    }
}

/** A view model whose repository can be passed in. */
class AuthViewModel(
    private val authRepository: AuthRepository = AuthRepository(),
) : ViewModel() {

    /**
     * Every write goes through update, so the coroutines and the phone callbacks each apply their
     * change to the latest value rather than overwriting one another.
     */
    private val _state = MutableStateFlow(AuthUiState())
    /**
     * Read-only view that the UI collects.
     */
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /** Held between sending the code and verifying it. */
    private var phoneVerificationId: String? = null
    /**
     * Set only in onCodeSent. It lets resendPhoneCode re-send for the same request. It is null
     * before the first code is sent and after changePhoneNumber.
     */
    private var phoneResendToken: PhoneAuthProvider.ForceResendingToken? = null

    /**
     * Editing a field clears any stale error but leaves a success message in place.
     */
    fun setEmail(value: String) = _state.update { it.copy(email = value, error = null) }
    fun setPassword(value: String) = _state.update { it.copy(password = value, error = null) }
    /**
     * Switching between sign-up and sign-in also clears the message, since text from the other
     * mode would no longer fit.
     */
    fun setIsSignUp(value: Boolean) = _state.update { it.copy(isSignUp = value, error = null, message = null) }
    fun setAgreeToTerms(value: Boolean) = _state.update { it.copy(agreeToTerms = value, error = null) }

    fun clearMessages() = _state.update { it.copy(error = null, message = null) }

    fun setShowPhone(value: Boolean) =
        _state.update { it.copy(showPhone = value, error = null, message = null) }

    fun setPhoneNumber(value: String) = _state.update { it.copy(phoneNumber = value, error = null) }
    /**
     * Keeps digits only, capped at six. For example, "12 34-567" becomes "123456". verifyPhoneCode
     * requires exactly six.
     */
    fun setPhoneCode(value: String) =
        _state.update { it.copy(phoneCode = value.filter(Char::isDigit).take(6), error = null) }

    /** Sign-up requires agreeing to the terms & privacy policy. */
    private fun requireTermsAgreed(): Boolean {
        // Only sign-up mode is gated; in sign-in mode this passes whether or not the box is
        // ticked. On failure it sets the error itself, so callers just return.
        if (_state.value.isSignUp && !_state.value.agreeToTerms) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_please_agree_to_the_terms_and_privacy_policy)) }
            return false
        }
        return true
    }

    fun submitEmail() {
        // The coroutine below uses this snapshot, so edits made while the request runs do not
        // change the email, password or mode it sends.
        val s = _state.value
        // The email is trimmed before checking and sending; the password is used exactly as typed.
        if (!isValidEmail(s.email.trim())) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_please_enter_a_valid_email_address)) }
            return
        }
        // A null result means the password is acceptable; otherwise the returned UiText becomes
        // the error. The return inside the inline let leaves submitEmail itself.
        validatePassword(s.password)?.let { message ->
            _state.update { it.copy(error = message) }
            return
        }
        // Checks run as email, then password, then terms, so only the first failure's error is
        // shown.
        if (!requireTermsAgreed()) return

        viewModelScope.launch {
            _state.update { it.copy(pendingAction = "email", error = null, message = null) }
            try {
                // The snapshot's isSignUp picks both the repository call and the success message.
                val user = if (s.isSignUp) {
                    authRepository.signUpWithEmail(s.email.trim(), s.password)
                } else {
                    authRepository.signInWithEmail(s.email.trim(), s.password)
                }
                _state.update {
                    it.copy(
                        signedInUser = user,
                        pendingAction = null,
                        message = if (s.isSignUp)
                            UiText.Res(R.string.auth_account_created_a_verification_email_was_sent, s.email.trim())
                        else UiText.Res(R.string.auth_welcome_back_2),
                    )
                }
            } catch (e: Exception) {
                // Any exception becomes a readable error, and clearing pendingAction lets the UI
                // allow another attempt.
                _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
            }
        }
    }

    fun signInWithGoogle(context: Context) {
        // The only precondition is the terms check, and that applies only in sign-up mode; the
        // context is handed straight to the repository.
        if (!requireTermsAgreed()) return
        viewModelScope.launch {
            _state.update { it.copy(pendingAction = "google", error = null, message = null) }
            try {
                val user = authRepository.signInWithGoogle(context)
                _state.update {
                    it.copy(
                        signedInUser = user,
                        pendingAction = null,
                        message = UiText.Res(R.string.auth_signed_in_with_google),
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
            }
        }
    }

    /** Callbacks shared between sending the code and re-requesting it. */
    private fun phoneCallbacks() = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Instant verification (or auto-retrieved code) — sign in without a manual code entry.
            if (_state.value.signedInUser != null) return // already signed in
            // Runs the same sign-in as verifyPhoneCode, under the same phoneVerify tag, but with
            // the credential supplied by the callback.
            viewModelScope.launch {
                _state.update { it.copy(pendingAction = "phoneVerify", error = null, message = null) }
                try {
                    val user = authRepository.signInWithPhoneCredential(credential)
                    _state.update {
                        it.copy(
                            signedInUser = user,
                            pendingAction = null,
                            message = UiText.Res(R.string.auth_signed_in_with_your_phone_number),
                        )
                    }
                } catch (e: Exception) {
                    _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
                }
            }
        }

        override fun onVerificationFailed(e: FirebaseException) {
            // Reports both send and verification failures. codeSent is left unchanged, so the user
            // stays on whichever step they were on.
            _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
        }

        override fun onCodeSent(
            verificationId: String,
            token: PhoneAuthProvider.ForceResendingToken,
        ) {
            // Both values live outside the UI state: verifyPhoneCode needs the id and
            // resendPhoneCode the token. A later onCodeSent replaces them with the newest pair.
            phoneVerificationId = verificationId
            phoneResendToken = token
            _state.update {
                it.copy(
                    codeSent = true,
                    pendingAction = null,
                    message = UiText.Res(
                        R.string.auth_a_6_digit_code_was_sent_to,
                        normalizePhoneNumber(it.phoneNumber),
                    ),
                )
            }
        }
    }

    /** Step 1 of phone sign-in: text a 6-digit code. */
    fun sendPhoneCode(activity: ComponentActivity) {
        // The number is normalized once, and that same value is both validated and sent.
        val e164 = normalizePhoneNumber(_state.value.phoneNumber)
        if (!isValidPhoneNumber(e164)) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_please_enter_a_valid_phone_number_including_t)) }
            return
        }
        // The terms check comes after the number check, so a bad number's error takes precedence.
        if (!requireTermsAgreed()) return
        // This is set without a coroutine because the repository call returns at once. The tag
        // stays until a callback clears it or replaces it with phoneVerify.
        _state.update { it.copy(pendingAction = "phoneSend", error = null, message = null) }
        try {
            // Each call builds fresh callbacks. The catch covers only exceptions thrown
            // synchronously; later failures arrive through onVerificationFailed.
            authRepository.startPhoneVerification(activity, e164, phoneCallbacks())
        } catch (e: Exception) {
            _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
        }
    }

    /** Step 2 of phone sign-in: confirm the code the user received by text. */
    fun verifyPhoneCode() {
        val s = _state.value
        // Read once here, so a changePhoneNumber call during the request does not alter the id
        // used.
        val verificationId = phoneVerificationId
        // The code-length check runs before the id check, so a missing code is reported first.
        if (s.phoneCode.length != 6) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_please_enter_the_6_digit_code_from_the_text_m)) }
            return
        }
        if (verificationId == null) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_no_verification_is_in_progress_please_request)) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(pendingAction = "phoneVerify", error = null, message = null) }
            try {
                // The code comes from the snapshot taken before launch.
                val user = authRepository.signInWithPhoneCode(verificationId, s.phoneCode)
                _state.update {
                    it.copy(
                        signedInUser = user,
                        pendingAction = null,
                        message = UiText.Res(R.string.auth_signed_in_with_your_phone_number),
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
            }
        }
    }

    /** Re-sends the SMS code to the current number. */
    fun resendPhoneCode(activity: ComponentActivity) {
        val e164 = normalizePhoneNumber(_state.value.phoneNumber)
        val token = phoneResendToken
        if (!isValidPhoneNumber(e164)) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_please_enter_a_valid_phone_number_first)) }
            return
        }
        _state.update { it.copy(pendingAction = "phoneSend", error = null, message = null) }
        try {
            // With a token the re-send reuses the earlier request. Without one, for example before
            // any code or after changePhoneNumber, it starts a new verification, so this also
            // works as a first send.
            if (token != null) {
                authRepository.resendPhoneVerification(activity, e164, token, phoneCallbacks())
            } else {
                authRepository.startPhoneVerification(activity, e164, phoneCallbacks())
            }
        } catch (e: Exception) {
            _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
        }
    }

    /** Lets the user go back and correct their number. */
    fun changePhoneNumber() {
        // Dropping the id makes verifyPhoneCode refuse, and dropping the token makes the next
        // resend start fresh. phoneNumber is kept so the user can edit it.
        phoneVerificationId = null
        phoneResendToken = null
        _state.update { it.copy(codeSent = false, phoneCode = "", error = null, message = null) }
    }

    fun forgotPassword() {
        val email = _state.value.email.trim()
        // The same trimmed email is checked here and passed to sendPasswordReset.
        if (!isValidEmail(email)) {
            _state.update { it.copy(error = UiText.Res(R.string.auth_please_enter_your_email_above_to_receive_a_re)) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(pendingAction = "reset", error = null, message = null) }
            try {
                // On success only a message is set; signedInUser is left untouched.
                authRepository.sendPasswordReset(email)
                _state.update {
                    it.copy(
                        pendingAction = null,
                        message = UiText.Res(R.string.auth_password_reset_email_sent_check_your_inbox_an),
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = authRepository.friendlyErrorMessage(e), pendingAction = null) }
            }
        }
    }
}
