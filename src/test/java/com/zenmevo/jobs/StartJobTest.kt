package com.zenmevo.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.zenmevo.MainActivity
import com.zenmevo.R
import com.zenmevo.advance
import com.zenmevo.completeProfile
import com.zenmevo.data.PreferencesRepository
import com.zenmevo.data.UserPreferences
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.passTime
import com.zenmevo.startStandIns
import com.zenmevo.text
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 (start and routing by session) and 21 (presence online/offline). */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun fresh() = startStandIns()

    /** The user's presence node in the Realtime Database stand-in. */
    private fun status(uid: String): Map<*, *>? {
        var value: Any? = null
        val ref = FirebaseDatabase.getInstance().reference.child("status").child(uid)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener); advance(0); ref.removeEventListener(listener)
        // Null when the node is missing or holds no map.
        return value as? Map<*, *>
    }

    @Test fun routesBySession() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@example.com", "secret123").get()
        launchApp()
        compose.waitForText(text(R.string.auth_verify_your_email))
        // Signing out while the app runs must bring the welcome screen without a relaunch. A
        // verified user with a profile must then land on discovery.
        FirebaseAuth.getInstance().signOut()
        compose.waitForText(text(R.string.auth_wizard_welcome_to_lalita))
        completeProfile(verifiedUser("ann@example.com"), "Ann")
        compose.waitForText(text(R.string.discovery_no_profiles_found_matching_your_preferences))
    }

    @Test fun presenceFollowsTheActivity() {
        val uid = verifiedUser("ann@example.com").also { completeProfile(it, "Ann") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(text(R.string.discovery_no_profiles_found_matching_your_preferences))
        val first = status(uid)!!
        assertEquals(true, first["isOnline"])
        compose.passTime(21_000)
        // Passing 21 s must bring at least one fresh write, seen as a larger lastChanged.
        assertTrue((status(uid)!!["lastChanged"] as Long) > first["lastChanged"] as Long)
        scenario.moveToState(Lifecycle.State.CREATED)
        compose.passTime(100)
        assertEquals(false, status(uid)!!["isOnline"])
    }

    @Test fun hiddenOnlineStatusReadsOffline() {
        val uid = verifiedUser("ann@example.com").also { completeProfile(it, "Ann") }
        // Saved before launch, so the hidden choice is already stored at start; even after 21 s,
        // isOnline must stay false.
        runBlocking { PreferencesRepository().savePreferences(uid, UserPreferences().copy(showOnlineStatus = false)) }
        launchApp()
        compose.waitForText(text(R.string.discovery_no_profiles_found_matching_your_preferences))
        compose.passTime(21_000)
        assertEquals(false, status(uid)!!["isOnline"])
    }
}
