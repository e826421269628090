package com.zenmevo

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zenmevo.chat.ChatNavigation
import com.zenmevo.data.UserProfile
import com.zenmevo.ui.LanguageStore
import com.zenmevo.ui.theme.DarkMode
import com.zenmevo.ui.theme.LalitaColorTheme
import com.zenmevo.ui.theme.ThemeStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.Outbox
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/**
 * A fresh install on a device as the start command has it: empty stand-ins, English, the default theme, and no
 * system credential service (so Google sign-in goes through the stand-in provider of the manifest).
 */
fun startStandIns() {
    FirebaseAuth.reset(); FirebaseFirestore.reset(); FirebaseDatabase.reset(); FirebaseStorage.reset(); Outbox.clear()
    ChatNavigation.consume()
    Locale.setDefault(Locale.US)
    LanguageStore.setLanguage("en")
    ThemeStore.setColorTheme(LalitaColorTheme.ROSE); ThemeStore.setDarkMode(DarkMode.SYSTEM)
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
}

/** Starts the app as the launcher does; returns the running activity. */
fun launchApp(intent: Intent? = null): MainActivity {
    var activity: MainActivity? = null
    (intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java))
        .onActivity { activity = it }
    return activity!!
}

/** The app's string [id] (in the current language). */
fun text(id: Int): String = ApplicationProvider.getApplicationContext<Context>().getString(id)

/** The result of a stand-in call (they complete at once). */
fun <T> Task<T>.get(): T = result

/** Runs the main looper for [ms] of virtual time. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Lets [ms] of virtual time pass for the app: the main looper's clock and the compose clock that effects' delays use. */
fun ComposeTestRule.passTime(ms: Long) {
    advance(ms)
    mainClock.advanceTimeBy(ms)
}

/** Lets time pass until [text] is shown (at most 10 s of virtual time, 1 s of real time). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    repeat(100) {
        waitForIdle()
        if (onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()) return
        passTime(100)
        Thread.sleep(10) // work on background threads (photo compression, HTTP) takes real time
    }
    throw AssertionError("'$text' never showed; the screen:\n" + onRoot().printToString())
}

/** Lets the screen settle: three rounds of idling and 200 ms. */
fun ComposeTestRule.settle() = repeat(3) { waitForIdle(); passTime(200) }

/** Clicks the node showing [text] (scrolled into view first if [scroll]) and lets what it starts settle. */
fun ComposeTestRule.click(text: String, scroll: Boolean = false) {
    onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick(); passTime(500); settle()
}

/** Clicks the icon that [id]'s text describes and lets what it starts settle. */
fun ComposeTestRule.clickIcon(id: Int) { onNodeWithContentDescription(text(id)).performClick(); passTime(500); settle() }

/** Taps [id]'s text, scrolled into view, and lets what it starts settle. */
fun ComposeTestRule.tap(id: Int) = click(text(id), scroll = true)

/** A verified email account (verified through the outbox's link), signed in; returns its uid. */
fun verifiedUser(email: String, password: String = "secret123"): String {
    val auth = FirebaseAuth.getInstance()
    val user = auth.createUserWithEmailAndPassword(email, password).get().user!!
    user.sendEmailVerification().get()
    auth.applyActionCode(Outbox.last(email)!!.code).get()
    user.reload().get()
    return user.uid
}

/** A complete profile for [uid], stored as the app stores it. */
fun completeProfile(uid: String, name: String, age: Int = 30, more: (UserProfile) -> UserProfile = { it }): UserProfile {
    val born = Calendar.getInstance().apply { add(Calendar.YEAR, -age); add(Calendar.DAY_OF_YEAR, -10) }.time
    val profile = more(UserProfile.defaults(uid).copy(name = name, dateOfBirth = born, photos = listOf("file:///photo-$uid.jpg")))
    FirebaseFirestore.getInstance().collection("userProfiles").document(uid).set(profile.toMap()).get()
    return profile
}
