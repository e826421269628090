/*
 * Drives profile setup and profile editing under Robolectric for a verified user who has no
 * completed profile at the start. pickDate enters a date through the Material 3 date picker's text
 * input mode. addPhoto answers the picker intent with a temporary PNG and polls until the count of
 * shown photos grows. stored reads the profile back from Firestore so each test can check what was
 * saved after each step.
 */
package com.zenmevo.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.R
import com.zenmevo.click
import com.zenmevo.clickIcon
import com.zenmevo.completeProfile
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.passTime
import com.zenmevo.startStandIns
import com.zenmevo.tap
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
import java.io.File
import androidx.compose.material3.R as M3

/** Jobs 7 (profile setup) and 12 (profile edit and photos). */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var uid: String

    /**
     * With no completeProfile call, the app opens on setup.
     */
    @Before fun fresh() { startStandIns(); uid = verifiedUser("ann@example.com") }

    /**
     * Main and other photos have different content descriptions, so the total photo count is the
     * sum of two calls.
     */
    private fun photos(id: Int) = compose.onAllNodesWithContentDescription(text(id)).fetchSemanticsNodes().size
    private fun stored() = FirebaseFirestore.getInstance().collection("userProfiles").document(uid).get().get()

    private fun save(refusal: Int? = null) {
        // When a refusal id is given, its error text must appear, and the save is expected to be
        // refused.
        compose.tap(R.string.profile_save_continue)
        refusal?.let { compose.waitForText(text(it)) }
    }

    private fun pickDate(digits: String) {
        compose.onNodeWithContentDescription(text(R.string.profile_date_of_birth)).performScrollTo().performClick()
        // The picker opens in calendar mode; switching to input mode gives a text field, matched
        // by label substring.
        compose.onNode(hasContentDescription(text(M3.string.m3c_date_picker_switch_to_input_mode), true)).performClick()
        // The digits are typed without separators into the node that accepts text.
        compose.onNode(hasText(text(M3.string.m3c_date_input_label), true) and hasSetTextAction()).performTextReplacement(digits)
        compose.click(text(R.string.common_done))
    }

    private fun addPhoto(activity: Activity) {
        val count = photos(R.string.profile_main_photo) + photos(R.string.profile_profile_photo)
        compose.onNodeWithText(text(R.string.profile_photos)).performScrollTo()
        compose.onNodeWithContentDescription(text(R.string.profile_add_photo)).performClick()
        // A 40x30 bitmap is written as PNG to a temp file, and the picker result points to it by
        // file URI.
        val file = File.createTempFile("pick", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The picker started by the add button is read from the shadow activity and answered with
        // RESULT_OK.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Up to 100 rounds of 20 ms real sleep plus 100 ms passed time; it returns as soon as the
        // count rises above the one taken before adding.
        repeat(100) {
            if (photos(R.string.profile_main_photo) + photos(R.string.profile_profile_photo) > count) return
            Thread.sleep(20); compose.passTime(100)
        }
        throw AssertionError("the picked photo never showed")
    }

    /** Setup refuses a short name, an under-18 birth date and no photo, keeps typed fields when a photo is removed, then saves and reaches home. */
    @Test fun setupRefusesBadFieldsThenReachesHome() {
        val activity = launchApp()
        compose.waitForText(text(R.string.profile_complete_your_profile))
        compose.onNodeWithText(text(R.string.profile_name)).performTextInput("A")
        save(R.string.profile_name_must_be_at_least_2_characters)
        compose.onNodeWithText(text(R.string.profile_name)).performTextReplacement("Ann")
        pickDate("01012015")
        save(R.string.profile_you_must_be_at_least_18_years_old_to_use_lali)
        pickDate("01011990")
        save(R.string.profile_at_least_one_photo_is_required)
        // With the name too short nothing is stored yet; removing one of two photos keeps what was typed.
        compose.onNodeWithText(text(R.string.profile_name)).performTextReplacement("A")
        addPhoto(activity); addPhoto(activity)
        // The first remove button removes the first of the two photos, and common_remove confirms
        // it.
        compose.onAllNodesWithContentDescription(text(R.string.profile_remove_photo)).onFirst().performClick()
        compose.click(text(R.string.common_remove))
        // The short name typed before the photo changes must still be in the field.
        compose.onNodeWithText(text(R.string.profile_name)).assert(hasText("A"))
        compose.onNodeWithText(text(R.string.profile_name)).performTextReplacement("Ann")
        save()
        // The empty discovery feed shows that setup saved and home loaded.
        compose.waitForText(text(R.string.discovery_no_profiles_found_matching_your_preferences))
        assertEquals("Ann", stored().get("name"))
        // Only the photo that was kept is stored.
        assertEquals(1, (stored().get("photos") as List<*>).size)
    }

    /** An edit survives leaving; a picked photo becomes main and is removed; the last one stays; an edit made with the tap on a photo is saved. */
    @Test fun editKeepsChangesAndManagesPhotos() {
        completeProfile(uid, "Ann")
        val activity = launchApp()
        // edit waits for home's empty feed, lets it settle and opens edit profile.
        val edit = {
            compose.waitForText(text(R.string.discovery_no_profiles_found_matching_your_preferences)); compose.passTime(500)
            compose.clickIcon(R.string.discovery_edit_profile)
            compose.waitForText(text(R.string.profile_edit_profile))
        }
        edit()
        compose.onNodeWithText(text(R.string.profile_name)).performTextReplacement("Anna")
        // Leaving by back and reopening must still show Anna, so the edit was kept.
        compose.clickIcon(R.string.common_back)
        edit()
        compose.waitForText("Anna")
        addPhoto(activity)
        // The picked photo is stored as the second entry of photos.
        val added = (stored().get("photos") as List<*>)[1]
        // A name typed just before the tap on the photo is saved too.
        compose.onNodeWithText(text(R.string.profile_name)).performTextReplacement("Annie")
        // Tapping the other photo makes it main: primaryPhotoIndex becomes 1, and the name typed
        // just before is stored with it.
        compose.clickIcon(R.string.profile_profile_photo)
        assertEquals(1L, (stored().get("primaryPhotoIndex") as Number).toLong())
        assertEquals("Annie", stored().get("name"))
        // The first remove button removes the old main photo, which leaves the added one as the
        // only and main photo.
        compose.onAllNodesWithContentDescription(text(R.string.profile_remove_photo)).onFirst().performClick()
        compose.click(text(R.string.common_remove))
        assertEquals(listOf(added), stored().get("photos"))
        assertEquals(1, photos(R.string.profile_main_photo))
        // With one photo left there is a single remove button; removing it is refused and the
        // stored list stays the same.
        compose.onNodeWithContentDescription(text(R.string.profile_remove_photo)).performClick()
        compose.click(text(R.string.common_remove))
        compose.waitForText(text(R.string.profile_at_least_one_photo_is_required))
        assertEquals(listOf(added), stored().get("photos"))
    }
}
