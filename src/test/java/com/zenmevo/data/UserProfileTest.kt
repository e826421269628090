/*
 * Checks UserProfile.toMap and fromMap. A full profile must read back equal, and toMap must leave
 * out the game results and the server-set times. fromMap must turn each missing or wrongly typed
 * field into its default instead of failing. isComplete is checked one required field at a time.
 */
package com.zenmevo.data

import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** UserProfile's stored form: toMap/fromMap, the fallbacks of fromMap, and isComplete. */
class UserProfileTest {
    @Test
    fun toMapReadsBackAndLeavesGameFieldsAlone() {
        // Every field is set away from its default, so any field lost in the round trip breaks the
        // equality.
        val p = UserProfile(
            userId = "u", name = "Ann", bio = "b", dateOfBirth = Date(631152000123L), photos = listOf("p0", "p1"),
            primaryPhotoIndex = 1, hobbies = listOf("h"), drinker = "Socially", interests = listOf("i"), jobTitle = "j",
            company = "c", school = "s", genderIdentity = "Woman", sexualOrientation = "o", favoriteFoods = listOf("f"),
            languagesSpoken = listOf("en"), dietaryPreferences = listOf("d"), familyPlans = listOf("fp"),
            location = GeoLocation(1.5, -2.5), height = "170", education = "e", lookingFor = "l", currentCountry = "cc",
            currentCity = "ci", isNomad = true, ethnicity = "et", relationshipStatus = "r", weight = "60", smoking = "No",
            pets = "Cat", religion = "re", lustLevel = "ll", healthStatus = "hs", personalityTrait = "pt",
            totalDonationAmount = 12.5, showDonationAmount = false, randomSortId = 0.25, fcmTokens = listOf("t"),
        )
        val map = p.toMap()
        assertEquals(p, UserProfile.fromMap("u", map))
        // A whole-profile merge must not wipe the chapters results or the server-set times.
        listOf("archetype", "psychVector", "rawChoices", "gameCompletedAt", "createdAt", "updatedAt").forEach {
            assertFalse(it, it in map)
        }
        // Game fields are given as Firestore returns them: numbers as Long and gameCompletedAt as
        // a Timestamp.
        val game = mapOf(
            "archetype" to "river", "psychVector" to mapOf("values" to 7L), "gameCompletedAt" to Timestamp(5, 0),
            "rawChoices" to listOf(mapOf("phaseId" to "morning", "question" to 1L, "optionId" to "a")),
        )
        // Read on top of the toMap output, psychVector's Long 7 becomes 7.0 and the question 1L
        // becomes the Int 1.
        val read = UserProfile.fromMap("u", map + game)
        assertEquals("river", read.archetype)
        assertEquals(mapOf("values" to 7.0), read.psychVector)
        assertEquals(listOf(RawChoice("morning", 1, "a")), read.rawChoices)
        assertEquals(Timestamp(5, 0), read.gameCompletedAt)
    }

    @Test
    fun fromMapFallsBackToDefaultsOnMissingOrMistypedFields() {
        assertEquals(UserProfile(userId = "u"), UserProfile.fromMap("u", emptyMap()))
        // Each entry has the wrong type or is incomplete.
        val p = UserProfile.fromMap(
            "u", mapOf(
                "name" to 5, "photos" to listOf("a", 3), "dateOfBirth" to Date(0), "primaryPhotoIndex" to 2.0,
                "location" to mapOf("latitude" to 1L), "showDonationAmount" to "false", "drinker" to null,
                "psychVector" to mapOf("a" to 1L, "b" to "x"),
                "rawChoices" to listOf("x", mapOf("phaseId" to "storm", "question" to 2L), mapOf("phaseId" to "storm", "question" to 2L, "optionId" to "b")),
            )
        )
        // The name 5 gives "", the 3 in photos is dropped, and a java.util.Date given for
        // dateOfBirth reads as null.
        assertEquals("", p.name)
        assertEquals(listOf("a"), p.photos)
        assertEquals(null, p.dateOfBirth)
        // The double 2.0 reads as 2. A location with only a Long latitude keeps it as 1.0, with
        // longitude null.
        assertEquals(2, p.primaryPhotoIndex)
        assertEquals(GeoLocation(1.0, null), p.location)
        // The string "false" is ignored, leaving true, and a null drinker gives "Prefer not to
        // say".
        assertTrue(p.showDonationAmount)
        assertEquals("Prefer not to say", p.drinker)
        // Non-numeric psychVector values are dropped. rawChoices entries that are not maps or lack
        // optionId are skipped, leaving one.
        assertEquals(mapOf("a" to 1.0), p.psychVector)
        assertEquals(listOf(RawChoice("storm", 2, "b")), p.rawChoices)
    }

    @Test
    fun completeNeedsNameBirthDateAndAPhoto() {
        val p = UserProfile(name = "Ann", dateOfBirth = Date(0), photos = listOf("p"))
        // A complete profile needs a non-blank name, a birth date and at least one photo; taking
        // away any one of them makes it incomplete.
        assertTrue(p.isComplete)
        assertFalse(p.copy(name = " ").isComplete)
        assertFalse(p.copy(dateOfBirth = null).isComplete)
        assertFalse(p.copy(photos = emptyList()).isComplete)
    }
}
