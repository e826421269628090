package com.zenmevo.jobs

import android.Manifest
import android.app.Application
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.zenmevo.MainActivity
import com.zenmevo.R
import com.zenmevo.click
import com.zenmevo.clickIcon
import com.zenmevo.completeProfile
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.get
import com.zenmevo.passTime
import com.zenmevo.startStandIns
import com.zenmevo.tap
import com.zenmevo.text
import com.zenmevo.ui.LanguageStore
import com.zenmevo.ui.theme.ThemeStore
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 20 (settings: privacy, push, theme, language, blocked users, support chat, legal, delete account, sign out). */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var uid: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun startApp() {
        // The private field named prefs is reached by reflection, so renaming it in ThemeStore or
        // LanguageStore makes getDeclaredField throw NoSuchFieldException here.
        listOf(ThemeStore, LanguageStore).forEach { it.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(it, null) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(text(R.string.app_name)); compose.passTime(500)
    }

    @Before fun fresh() {
        startStandIns()
        // Every test starts from the user verifiedUser makes for this address, with a completed
        // profile named Ann; her uid keys the later Firestore and repository checks.
        uid = verifiedUser("ann@example.com").also { completeProfile(it, "Ann") }
    }

    private fun openSettings() {
        compose.clickIcon(R.string.discovery_settings)
        compose.waitForText(text(R.string.settings_show_online_status))
    }

    /**
     * Scrolls to the heading given by below first and then clicks the label; for instance, the
     * Ocean chip is reached by scrolling to the dark-mode heading.
     */
    private fun chip(label: String, below: Int) {
        compose.onNodeWithText(text(below)).performScrollTo()
        compose.click(label, scroll = true)
    }

    /**
     * Needed where the same words appear twice, as with settings_delete_account on the settings
     * row and on a dialog button; hasClickAction also leaves out non-clickable text with those
     * words.
     */
    private fun inDialog(id: Int) = compose.onNode(hasText(text(id)) and hasAnyAncestor(isDialog()) and hasClickAction())

    private fun corner(): Int {
        var p = 0
        scenario.onActivity { val v = it.window.decorView
            // Draws the whole decor view into an ARGB_8888 bitmap and returns the packed colour 4
            // px in from the bottom-right corner; real pixels need the NATIVE graphics mode set on
            // the calling test.
            p = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }.getPixel(v.width - 4, v.height - 4) }
        return p
    }

    // Toggles, push token, theme and language; startApp() makes the stores re-read the saved choices as a new process does.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun preferencesStayAndApply() {
        startApp(); openSettings()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val toggles = listOf(R.string.settings_show_online_status, R.string.settings_show_total_donation_amount_on_profile,
            R.string.settings_enable_push_notifications, R.string.settings_new_soul_matches, R.string.settings_new_chat_messages)
        // One tap flips each switch. The later check expects the first two off and the other three
        // on, which means the first two start on and the other three start off.
        toggles.forEach { compose.tap(it) }
        val profile = FirebaseFirestore.getInstance().collection("userProfiles").document(uid).get().get()
        // Turning push on must store exactly one token, the one FirebaseMessaging returns, in the
        // profile's fcmTokens list.
        assertEquals(listOf(FirebaseMessaging.getInstance().token.get()), profile.get("fcmTokens"))
        assertEquals(false, profile.getBoolean("showDonationAmount"))
        compose.clickIcon(R.string.common_back)
        openSettings()
        toggles.forEachIndexed { i, id -> compose.onNodeWithText(text(id)).run { if (i < 2) assertIsOff() else assertIsOn() } }
        val rose = corner()
        chip(text(R.string.theme_ocean), R.string.settings_dark_mode)
        assertNotEquals(rose, corner())
        chip(text(R.string.settings_dark), R.string.settings_language)
        val dark = corner()
        // Dark means red+green+blue under 100 out of a possible 765: (20, 25, 40) sums to 85 and
        // passes, while mid grey (128, 128, 128) sums to 384 and fails.
        assertTrue(Color.red(dark) + Color.green(dark) + Color.blue(dark) < 100)
        chip("Español", R.string.settings_blocked_users)
        val es = app.createConfigurationContext(Configuration().apply { setLocale(Locale("es")) })
        compose.waitForText(es.getString(R.string.discovery_unlock_soul_matching))
        // After the relaunch, the corner must equal the dark colour exactly and the Spanish text
        // must show again, so theme, dark mode and language all outlived it.
        scenario.close(); startApp()
        assertEquals(dark, corner())
        compose.waitForText(es.getString(R.string.discovery_unlock_soul_matching))
    }

    // Unblocking, the three legal dialogs, and sign-out asking first.
    @Test fun blockedUsersLegalAndSignOut() {
        completeProfile("bob", "Bob")
        // Bob is blocked through the repository before launch, so the blocked list already holds
        // him when settings opens, and the single unblock tap empties it.
        runBlocking { TrustSafetyRepository().blockUser(uid, "bob") }
        startApp(); openSettings()
        compose.tap(R.string.settings_unblock)
        compose.waitForText(text(R.string.settings_no_blocked_users))
        assertTrue(runBlocking { TrustSafetyRepository().getBlockedUserIds(uid) }.isEmpty())
        listOf(R.string.settings_terms_of_service, R.string.settings_privacy_policy, R.string.settings_user_agreement_and_disclaimer).forEach {
            compose.tap(it)
            // Each legal item must open a dialog carrying its own title. After OK and a short pass
            // of time no dialog may remain, so the next item starts from a clear screen.
            compose.onNode(hasText(text(it)) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNodeWithText(text(R.string.legal_ok)).performClick(); compose.passTime(100)
            compose.onNode(isDialog()).assertDoesNotExist()
        }
        compose.tap(R.string.common_sign_out)
        compose.waitForText(text(R.string.fields_are_you_sure_you_want_to_sign_out_of_lalita))
        // Asking is not signing out: the user stays set until the dialog's own button is clicked.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        inDialog(R.string.common_sign_out_2).performClick()
        compose.waitForText(text(R.string.auth_wizard_welcome_to_lalita))
    }

    // The support chat's welcome, then deleting the account removes its data and returns to auth.
    @Test fun supportChatAndDeleteAccount() {
        startApp(); openSettings()
        compose.tap(R.string.settings_contact_support)
        compose.waitForText("Welcome to Lumen Support", substring = true)
        compose.clickIcon(R.string.common_back)
        compose.tap(R.string.settings_delete_account)
        inDialog(R.string.settings_delete_account).performClick(); compose.passTime(100)
        inDialog(R.string.settings_yes_delete_my_account).performClick()
        compose.waitForText(text(R.string.auth_wizard_welcome_to_lalita))
        val db = FirebaseFirestore.getInstance()
        assertFalse(db.collection("userProfiles").document(uid).get().get().exists())
        assertFalse(db.collection("userPreferences").document(uid).get().get().exists())
        assertNotNull(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret123").exception)
    }
}
