/*
 * Checks UserPreferences' conversion to and from a map, and clearedFilters. custom sets every
 * field away from its default, so a round trip that drops or swaps a field shows up as inequality.
 * fromMap is fed the Int values toMap writes, the Long values Firestore returns, and malformed
 * values that must fall back to defaults.
 */
package com.zenmevo.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** UserPreferences' stored form and clearedFilters: the defaults of the constructor, fromMap and clearedFilters agree. */
class UserPreferencesTest {
    /**
     * Every field differs from the defaults, including the privacy and notification flags.
     */
    private val custom = UserPreferences(
        ageRange = 25 to 40, gender = "Women", distance = 30, discoverRegardlessOfDistance = false,
        languagesSpoken = listOf("en"), heightRange = 150 to 190, weightRange = 50 to 90, zodiacSign = "Leo",
        favoriteFoods = listOf("f"), dietaryPreferences = listOf("d"), familyPlans = listOf("p"), education = "e",
        lookingFor = "l", currentCountry = "c", currentCity = "ci", nomadPreference = "n", ethnicity = "et",
        relationshipStatus = "r", smoking = "s", pets = "pe", religion = "re", lustLevel = "ll", healthStatus = "h",
        personalityTrait = "pt", showOnlineStatus = false, drinker = "dr", showDonationAmount = false,
        pushNotificationsEnabled = true, notifyOnMatches = true, notifyOnMessages = true,
    )

    @Test
    fun toMapReadsBack() {
        val map = custom.toMap()
        assertEquals(custom, UserPreferences.fromMap(map))
        // As Firestore gives numbers back: Longs.
        val stored = map.mapValues { (_, v) -> if (v is Int) v.toLong() else if (v is List<*>) v.map { (it as? Int)?.toLong() ?: it } else v }
        assertEquals(custom, UserPreferences.fromMap(stored))
    }

    @Test
    fun fromMapParsesRangesListsAndFallsBack() {
        assertEquals(UserPreferences(), UserPreferences.fromMap(emptyMap()))
        // The inputs are a range list with a leading non-number, a three-element list and doubles.
        // There are also a mixed list, wrong types for gender and showOnlineStatus, and a string
        // where a list is expected.
        val p = UserPreferences.fromMap(
            mapOf(
                "ageRange" to listOf("x", 20L, 30L), "heightRange" to listOf(190L, 150L, 1L), "weightRange" to listOf(60.9, 80L),
                "distance" to 50.7, "languagesSpoken" to listOf("en", 1), "gender" to 5, "showOnlineStatus" to "false",
                "favoriteFoods" to "pizza",
            )
        )
        // Non-numbers are dropped before pairing, so ["x", 20, 30] gives 20 to 30. [190, 150, 1]
        // keeps its first two values without reordering them. 60.9 truncates to 60, and the
        // distance 50.7 to 50.
        assertEquals(20 to 30, p.ageRange)
        assertEquals(190 to 150, p.heightRange)
        assertEquals(60 to 80, p.weightRange)
        assertEquals(50, p.distance)
        assertEquals(listOf("en"), p.languagesSpoken)
        // A non-string gender falls back to "Any", and the string "false" falls back to true; a
        // string where a list is expected gives an empty list.
        assertEquals("Any", p.gender)
        assertEquals(true, p.showOnlineStatus)
        assertEquals(emptyList<String>(), p.favoriteFoods)
        // With only one number left after "x" is dropped, the range falls back to 18 to 99.
        assertEquals(18 to 99, UserPreferences.fromMap(mapOf("ageRange" to listOf(20L, "x"))).ageRange)
    }

    @Test
    fun clearedFiltersResetsFiltersButKeepsPrivacyAndNotifications() {
        val kept = UserPreferences(
            showOnlineStatus = false, showDonationAmount = false,
            pushNotificationsEnabled = true, notifyOnMatches = true, notifyOnMessages = true,
        )
        // Clearing resets every filter to its default but keeps custom's privacy and notification
        // flags.
        assertEquals(kept, custom.clearedFilters())
    }
}
