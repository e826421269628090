/*
 * Checks AuthRepository's pure input helpers and its error-message mapping under Robolectric,
 * which gives the Firebase classes and resource ids a runtime. Each password call returns a single
 * message, the one for the first rule broken in a fixed order. The email and phone cases pin the
 * accepted formats at their edges. The mapping cases show that Firebase error codes decide first
 * and the exception type is used only when there is no code.
 */
package com.zenmevo.data

import androidx.credentials.exceptions.NoCredentialException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.zenmevo.R
import com.zenmevo.ui.UiText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository.kt's input rules (password, email, phone) and its error texts. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    @Test
    fun passwordReportsTheFirstFailingRule() {
        // The inputs reveal the order of the checks. "abc" breaks three rules but gets the length
        // message. "ABCDEFG1" lacks only lowercase, "abcdefg1" only uppercase and "Abcdefgh" only
        // a digit, so the order is length, lowercase, uppercase, digit.
        assertEquals(UiText.Res(R.string.auth_password_must_be_at_least_8_characters), validatePassword("abc"))
        assertEquals(UiText.Res(R.string.auth_password_must_contain_at_least_one_lowercase), validatePassword("ABCDEFG1"))
        assertEquals(UiText.Res(R.string.auth_password_must_contain_at_least_one_uppercase), validatePassword("abcdefg1"))
        assertEquals(UiText.Res(R.string.auth_password_must_contain_at_least_one_number), validatePassword("Abcdefgh"))
        // Exactly eight characters passes, so the minimum length is inclusive.
        assertNull(validatePassword("Abcdefg1"))
    }

    @Test
    fun emailAndPhoneValidation() {
        assertTrue(isValidEmail("ann@example.com"))
        // A domain without a dot fails, and so does an address containing a space.
        assertFalse(isValidEmail("ann@example"))
        assertFalse(isValidEmail("ann example.com"))
        // Normalizing drops spaces, parentheses and hyphens and keeps the plus sign and the
        // digits. The formatted number is also valid, so this punctuation does not count against
        // it.
        assertEquals("+15551234567", normalizePhoneNumber("+1 (555) 123-4567"))
        assertTrue(isValidPhoneNumber("+1 (555) 123-4567"))
        // A leading '+', then 8 to 15 digits.
        assertTrue(isValidPhoneNumber("+12345678"))
        assertTrue(isValidPhoneNumber("+123456789012345"))
        // Seven digits and sixteen digits fall just outside the range. A missing plus sign or a
        // second plus sign in the middle also fails.
        assertFalse(isValidPhoneNumber("+1234567"))
        assertFalse(isValidPhoneNumber("+1234567890123456"))
        assertFalse(isValidPhoneNumber("15551234567"))
        assertFalse(isValidPhoneNumber("+1555+1234567"))
    }

    @Test
    fun failuresMapToTextsByCodeThenByType() {
        val repo = AuthRepository(FirebaseAuth.getInstance())
        // Every case expects a resource text, so the cast fails the test if any exception maps to
        // another UiText kind.
        fun text(e: Exception) = (repo.friendlyErrorMessage(e) as UiText.Res).id
        assertEquals(R.string.auth_this_email_is_already_registered_please_sign, text(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "x")))
        assertEquals(R.string.auth_invalid_email_or_password_please_try_again, text(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "x")))
        // This has the same exception type as the disabled-account case but a different code, and
        // it gets a different text, so the code decides first.
        assertEquals(R.string.auth_invalid_email_or_password_please_try_again, text(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "x")))
        assertEquals(R.string.auth_this_account_has_been_disabled, text(FirebaseAuthInvalidUserException("ERROR_USER_DISABLED", "x")))
        assertEquals(R.string.auth_that_code_isn_t_correct_please_check_the_text, text(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "x")))
        // An unknown code on a known exception type falls back to the generic message, just as an
        // unrelated exception does below.
        assertEquals(R.string.auth_authentication_failed_please_try_again, text(FirebaseAuthInvalidUserException("ERROR_SOMETHING", "x")))
        // These exceptions carry no code, so their class alone picks the text.
        assertEquals(R.string.auth_too_many_attempts_please_wait_a_moment_and_tr, text(FirebaseTooManyRequestsException("x")))
        assertEquals(R.string.auth_network_error_please_check_your_internet_conn, text(FirebaseNetworkException("x")))
        assertEquals(R.string.auth_couldn_t_find_a_google_account_to_sign_in_wit, text(NoCredentialException()))
        assertEquals(R.string.auth_authentication_failed_please_try_again, text(IllegalStateException()))
    }
}
