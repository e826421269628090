/*
 * Checks the discovery feed and its filters under Robolectric against seeded Firestore data. Setup
 * makes the signed-in user a man at the nyc point who prefers women within distance 50, with
 * distance limits on. It also adds seven profiles aged 25: Bob is the only man, and Dana is placed
 * far away. Their randomSortId grows with list index, so the feed order is fixed. located grants
 * location permission and sets a device fix near nyc while moving the stored profile to Dana's
 * point; the feed test still expects the nearby cards. Visibility is asserted by counting card
 * labels of the form "Name,".
 */
package com.zenmevo.jobs

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.R
import com.zenmevo.click
import com.zenmevo.clickIcon
import com.zenmevo.completeProfile
import com.zenmevo.data.GeoLocation
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.data.UserPreferences
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.settle
import com.zenmevo.startStandIns
import com.zenmevo.text
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10 (discovery feed, with its location part) and 11 (filters). */
@RunWith(RobolectricTestRunner::class)
class DiscoveryJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    /**
     * The home point for the signed-in user and for most seeded profiles.
     */
    private val nyc = GeoLocation(40.71, -74.0)
    private lateinit var me: String

    @Before fun seed() {
        startStandIns()
        me = verifiedUser("me@example.com")
        completeProfile(me, "Me", 30) { it.copy(genderIdentity = "Man", location = nyc) }
        // Women within 50 with limits on means the first feed leaves out Bob by gender and Dana by
        // distance.
        db.collection("userPreferences").document(me)
            .set(UserPreferences(gender = "Woman", discoverRegardlessOfDistance = false, distance = 50).toMap()).get()
        listOf("Alice" to nyc, "Bob" to nyc, "Cara" to GeoLocation(40.75, -73.98), "Dana" to GeoLocation(34.05, -118.24),
            "Eve" to nyc, "Fay" to nyc, "Gia" to nyc).forEachIndexed { i, (name, at) ->
            completeProfile(name.lowercase(), name, 25) {
                // (i + 1) * 1e-12 runs from 1e-12 for Alice to 7e-12 for Gia, so the feed shows
                // the profiles in list order.
                it.copy(genderIdentity = if (name == "Bob") "Man" else "Woman", location = at, randomSortId = (i + 1) * 1e-12)
            }
        }
    }

    /**
     * Cards are found by the name followed by a comma, as in "Alice, 25", so a name inside other
     * text does not match.
     */
    private fun card(name: String) = compose.waitForText("$name,", substring = true)
    /**
     * Asserts that no card shows for each name, with the name as the failure message.
     */
    private fun gone(vararg names: String) = names.forEach { compose.onAllNodesWithText("$it,", substring = true).fetchSemanticsNodes().let { n -> assertEquals(it, 0, n.size) } }
    private fun soulMarks() = compose.onAllNodesWithText(text(R.string.discovery_soul_match)).fetchSemanticsNodes().size
    private fun located() {
        // Only the stored location moves; the device fix below stays near nyc.
        completeProfile(me, "Me", 30) { it.copy(genderIdentity = "Man", location = GeoLocation(34.05, -118.24)) }
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.72; longitude = -74.01; time = System.currentTimeMillis()
        })
    }

    @Test fun feedSwipesMatchesBlocksAndReports() {
        located()
        // Cara has already swiped right on the user, so liking Cara must produce a match.
        db.collection("swipes").add(mapOf("swiperId" to "cara", "swipeeId" to me, "direction" to "right")).get()
        // With archetypes compass and river, Cara's card shows one soul-match badge while Alice's
        // shows none.
        listOf(me to "compass", "cara" to "river").forEach { (id, a) -> db.collection("userProfiles").document(id).update(mapOf("archetype" to a)).get() }
        launchApp()
        // settle lets the feed finish loading before the filtered profiles are asserted absent.
        card("Alice"); compose.settle(); gone("Bob", "Dana"); assertEquals(0, soulMarks())
        compose.click(text(R.string.discovery_pass)); card("Cara"); assertEquals(1, soulMarks())
        compose.click(text(R.string.discovery_like)); compose.waitForText(text(R.string.discovery_it_s_a_match))
        compose.click(text(R.string.discovery_send_a_message)); compose.waitForText(text(R.string.chat_type_a_message))
        // Back from the chat lands on Eve, because Dana is filtered out and Cara was liked.
        compose.clickIcon(R.string.common_back); card("Eve")
        compose.click(text(R.string.discovery_skip)); card("Fay")
        compose.clickIcon(R.string.trust_more_options); compose.click(text(R.string.trust_block))
        // The block text now appears twice, and the node at index 0 is the one pressed.
        compose.onAllNodesWithText(text(R.string.trust_block))[0].performClick(); compose.settle(); card("Gia")
        compose.clickIcon(R.string.trust_more_options); compose.click(text(R.string.trust_report))
        compose.click(TrustSafetyRepository.REPORT_REASONS[0]); compose.click(text(R.string.trust_submit_report))
        // After the report the feed is empty and offers refresh; the reported Gia stays out.
        compose.waitForText(text(R.string.discovery_refresh)); gone("Gia", "Dana")
        // Refresh brings back only Eve, who was skipped: Alice was passed, Cara liked, Fay blocked
        // and Gia reported, while Bob and Dana remain filtered.
        compose.click(text(R.string.discovery_refresh)); card("Eve"); compose.settle()
        gone("Alice", "Bob", "Cara", "Dana", "Fay", "Gia")
    }

    @Test fun filtersChangeTheFeedAndResetBringsEveryoneBack() {
        located()
        launchApp()
        card("Alice"); compose.settle()
        compose.clickIcon(R.string.discovery_filters); compose.waitForText(text(R.string.profile_gender))
        // "Find matches near me" off and on again: off discovers regardless of distance.
        val nearMe = compose.onNode(isToggleable() and hasAnySibling(hasText(text(R.string.settings_find_matches_near_me))))
        val regardless = { db.collection("userPreferences").document(me).get().get().getBoolean("discoverRegardlessOfDistance") }
        // Each toggle is written at once, as the read-back after settle shows.
        nearMe.performScrollTo().performClick(); compose.settle(); assertEquals(true, regardless())
        nearMe.performClick(); compose.settle(); assertEquals(false, regardless())
        compose.onNodeWithText(text(R.string.profile_gender)).performScrollTo().performClick(); compose.settle()
        // Choosing Man replaces the gender preference; back is scrolled into view before it is
        // clicked.
        compose.click("Man"); compose.onNodeWithContentDescription(text(R.string.common_back)).performScrollTo(); compose.clickIcon(R.string.common_back)
        card("Bob"); gone("Alice", "Cara")
        // Passing Bob, the only man, empties the feed, which then offers to reset filters.
        compose.click(text(R.string.discovery_pass)); compose.waitForText(text(R.string.discovery_reset_filters))
        compose.click(text(R.string.discovery_reset_filters)); card("Alice")
        // After the reset Alice shows again, and passing Alice and Cara reaches Dana, so the reset
        // also dropped the distance limit; the passed Bob stays out.
        repeat(2) { compose.click(text(R.string.discovery_pass)) }; card("Dana"); gone("Bob")
    }

    @Test fun deniedLocationDiscoversRegardlessOfDistance() {
        val activity = launchApp()
        card("Alice"); compose.settle()
        // The permission request the app made at launch is answered with every permission denied.
        val req = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.settle()
        assertEquals(true, db.collection("userPreferences").document(me).get().get().getBoolean("discoverRegardlessOfDistance"))
        // Dana, the distant profile, must appear after five passes, while Bob stays out by gender.
        repeat(5) { compose.click(text(R.string.discovery_pass)) }; card("Dana"); gone("Bob")
    }
}
