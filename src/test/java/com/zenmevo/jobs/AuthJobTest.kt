/*
 * Drives the app's sign-in screens with Compose UI tests under Robolectric. It covers email
 * sign-up, email verification, email sign-in with password reset, phone sign-in and Google
 * sign-in. startStandIns runs before each test, launchApp starts the app, and text, tap, click and
 * waitForText find and act on nodes by string-resource text. Outbox holds the emails and texted
 * codes each flow sends, keyed by address, so codes and message kinds are read from it. A flow
 * counts as done when the complete-your-profile screen appears and FirebaseAuth.currentUser is as
 * expected.
 */
package com.zenmevo.jobs

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import com.google.firebase.auth.FirebaseAuth
import com.zenmevo.R
import com.zenmevo.click
import com.zenmevo.clickIcon
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.startStandIns
import com.zenmevo.tap
import com.zenmevo.text
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Outbox

/** Jobs 2 (email sign-up wizard), 3 (verify email), 4 (email sign-in, forgot password), 5 (phone), 6 (Google). */
@RunWith(RobolectricTestRunner::class)
class AuthJobTest {
    /**
     * An empty rule, because launchApp starts the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use sees the current FirebaseAuth instance.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before fun fresh() = startStandIns()

    /**
     * Replaces the whole text of the field labelled by the given string, so a retyped value does
     * not add onto the old one.
     */
    private fun type(label: Int, value: String) = compose.onNodeWithText(text(label)).performTextReplacement(value)
    /**
     * Waits for the welcome screen before any tap and returns what launchApp returned; the Google
     * case uses that value as the activity.
     */
    private fun start() = launchApp().also { compose.waitForText(text(R.string.auth_wizard_welcome_to_lalita)) }
    /**
     * From the welcome screen, picks the existing-account path and then the given method.
     */
    private fun signInWith(method: Int) = start().also {
        compose.tap(R.string.auth_wizard_i_already_have_an_account); compose.tap(method)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun signUpByEmailThroughWizard() { // native text measures the footer
        // Continue stays disabled until the terms are agreed.
        start(); compose.tap(R.string.auth_wizard_i_m_new_here)
        compose.onNodeWithText(text(R.string.auth_wizard_continue)).assertIsNotEnabled()
        compose.tap(R.string.auth_i_agree_to_the_terms_and_privacy_policy); compose.tap(R.string.auth_wizard_continue)
        // The sign-in button in the footer must fit within 48dp, that is, on one line.
        assertTrue(compose.onNodeWithText(text(R.string.auth_sign_in)).getUnclippedBoundsInRoot().height <= 48.dp) // footer button on one line
        compose.tap(R.string.auth_wizard_continue_with_email)
        // "ann@example" is rejected as an invalid email, and "secret" for being under 8
        // characters. No account is made and no message sent until both pass.
        type(R.string.auth_email, "ann@example"); type(R.string.fields_password, "Secret123"); compose.tap(R.string.auth_sign_up)
        compose.waitForText(text(R.string.auth_please_enter_a_valid_email_address))
        compose.onNodeWithText(text(R.string.auth_please_enter_a_valid_email_address)).assertIsDisplayed()
        type(R.string.auth_email, "ann@example.com"); type(R.string.fields_password, "secret"); compose.tap(R.string.auth_sign_up)
        compose.waitForText(text(R.string.auth_password_must_be_at_least_8_characters))
        assertNull(auth.currentUser); assertEquals(0, Outbox.messages.size)
        // A valid pair creates the account and sends a verifyEmail message to the address.
        type(R.string.fields_password, "Secret123"); compose.tap(R.string.auth_sign_up)
        compose.waitForText(text(R.string.auth_verify_your_email))
        assertEquals("verifyEmail", Outbox.last("ann@example.com")!!.kind)
    }

    @Test fun verifyEmailChecksResendsSignsOutAndMovesOn() {
        // The account is created and a verification is sent before launch, so the app opens on the
        // verify screen.
        auth.createUserWithEmailAndPassword("ann@example.com", "Secret123").get().user!!.sendEmailVerification().get()
        launchApp(); compose.waitForText(text(R.string.auth_verify_your_email))
        // Cancelling the sign-out dialog stays on the verify screen; confirming it signs out and
        // returns to the welcome screen.
        compose.clickIcon(R.string.auth_sign_out)
        compose.click(text(R.string.common_cancel))
        compose.onNodeWithText(text(R.string.auth_verify_your_email)).assertExists()
        compose.clickIcon(R.string.auth_sign_out)
        compose.click(text(R.string.common_sign_out_2))
        compose.waitForText(text(R.string.auth_wizard_welcome_to_lalita)); assertNull(auth.currentUser)
        // Signing in again outside the UI brings the verify screen back.
        auth.signInWithEmailAndPassword("ann@example.com", "Secret123").get()
        compose.waitForText(text(R.string.auth_verify_your_email))
        // Before the code is applied, the check fails with a not-verified message, and the
        // back-to-sign-in link must be reachable by scrolling.
        compose.click(text(R.string.auth_i_ve_verified_my_email))
        compose.waitForText(text(R.string.auth_not_verified_yet_please_tap_the_link_in_the_e))
        compose.onNodeWithText(text(R.string.common_back_to_sign_in)).performScrollTo().assertIsDisplayed()
        // Resending gives a second verifyEmail message, two in all.
        compose.tap(R.string.auth_resend_verification_email)
        compose.waitForText(text(R.string.auth_verification_email_sent_again))
        assertEquals(2, Outbox.messages.count { it.kind == "verifyEmail" })
        // Applying the latest code verifies the account, so the next check moves on to profile
        // setup.
        auth.applyActionCode(Outbox.last("ann@example.com")!!.code).get()
        compose.click(text(R.string.auth_i_ve_verified_my_email))
        compose.waitForText(text(R.string.profile_complete_your_profile))
    }

    @Test fun signInByEmailAndForgotPassword() {
        // A verified account is made and then signed out, so the app starts at the welcome screen.
        verifiedUser("ann@example.com", "Secret123"); auth.signOut()
        signInWith(R.string.auth_wizard_continue_with_email)
        type(R.string.auth_email, "ann@example.com"); type(R.string.fields_password, "Wrong1234"); compose.tap(R.string.auth_sign_in)
        compose.waitForText(text(R.string.auth_invalid_email_or_password_please_try_again))
        compose.onNodeWithText(text(R.string.auth_invalid_email_or_password_please_try_again)).assertIsDisplayed()
        // Forgot password sends a passwordReset message to the address in the email field; the
        // right password then signs in.
        compose.tap(R.string.auth_forgot_password)
        compose.waitForText(text(R.string.auth_password_reset_email_sent_check_your_inbox_an))
        assertEquals("passwordReset", Outbox.last("ann@example.com")!!.kind)
        type(R.string.fields_password, "Secret123"); compose.tap(R.string.auth_sign_in)
        compose.waitForText(text(R.string.profile_complete_your_profile))
    }

    @Test fun phoneSignInWithTextedCode() {
        signInWith(R.string.auth_continue_with_phone)
        // The number is typed with spaces, but Outbox keys it in the compact +15551234567 form,
        // which is also the user's phoneNumber.
        type(R.string.auth_phone_number, "+1 555 123 4567"); compose.tap(R.string.auth_send_code)
        compose.waitForText(text(R.string.auth_verify_code))
        val code = Outbox.last("+15551234567")!!.code
        // Picks a code that always differs from the texted one; it is refused, and nobody is
        // signed in.
        type(R.string.auth_6_digit_code, if (code == "000000") "111111" else "000000"); compose.tap(R.string.auth_verify_code)
        compose.waitForText(text(R.string.auth_that_code_isn_t_correct_please_check_the_text))
        assertNull(auth.currentUser)
        type(R.string.auth_6_digit_code, code); compose.tap(R.string.auth_verify_code)
        compose.waitForText(text(R.string.profile_complete_your_profile))
        assertEquals("+15551234567", auth.currentUser!!.phoneNumber)
    }

    @Test fun googleSignInWithDeviceAccount() {
        // signInWith returns the launched activity, whose AccountManager gets the device account
        // below.
        val activity = signInWith(R.string.auth_wizard_continue_with_google)
        compose.tap(R.string.auth_google)
        // With no Google account on the device, sign-in fails with a message. Once an account of
        // type com.google is added through the shadow AccountManager, the same tap signs in as
        // that account.
        compose.waitForText(text(R.string.auth_couldn_t_find_a_google_account_to_sign_in_wit))
        shadowOf(AccountManager.get(activity)).addAccount(Account("ann@gmail.com", "com.google"))
        compose.tap(R.string.auth_google)
        compose.waitForText(text(R.string.profile_complete_your_profile))
        assertEquals("ann@gmail.com", auth.currentUser!!.email)
    }
}
