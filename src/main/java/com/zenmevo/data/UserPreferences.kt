/*
 * Holds one user's discovery filters, privacy switches and notification settings, and converts
 * them to and from the flat key/value map used for Firestore documents. toMap writes each property
 * under a key matching its name, turns the three Pair ranges into two-element lists, and adds an
 * updatedAt server timestamp. fromMap reads the same keys back, and any key that is missing, null
 * or of the wrong type falls back to a default. clearedFilters resets only the filter fields. The
 * same defaults are written out in the constructor, in fromMap and in clearedFilters, so a changed
 * default must be changed in all three places.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FieldValue

/**
 * No validation happens here: a range's first value is not checked to be at most its second, and
 * string fields are not checked against any set of allowed choices.
 */
data class UserPreferences(
    val ageRange: Pair<Int, Int> = 18 to 99,
    val gender: String = "Any",
    val distance: Int = 100,
    val discoverRegardlessOfDistance: Boolean = true,
    val languagesSpoken: List<String> = emptyList(),
    val heightRange: Pair<Int, Int> = 100 to 250,
    val weightRange: Pair<Int, Int> = 30 to 230,
    val zodiacSign: String = "Any",
    val favoriteFoods: List<String> = emptyList(),
    val dietaryPreferences: List<String> = emptyList(),
    val familyPlans: List<String> = emptyList(),
    val education: String = "Any",
    val lookingFor: String = "Any",
    val currentCountry: String = "",
    val currentCity: String = "",
    val nomadPreference: String = "Any",
    val ethnicity: String = "Any",
    val relationshipStatus: String = "Any",
    val smoking: String = "Any",
    val pets: String = "Any",
    val religion: String = "Any",
    val lustLevel: String = "Any",
    val healthStatus: String = "Any",
    val personalityTrait: String = "Any",
    val showOnlineStatus: Boolean = true,
    val drinker: String = "Any",
    val showDonationAmount: Boolean = true,
    
    // Notification Preferences
    val pushNotificationsEnabled: Boolean = false,
    val notifyOnMatches: Boolean = false,
    val notifyOnMessages: Boolean = false
) {
    /**
     * Ranges become [min, max] lists, the shape that parseRange in fromMap reads back. updatedAt
     * is a server-timestamp sentinel that Firestore fills in only when the map is written, and
     * fromMap never reads it, so it does not survive a round trip through this class.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "ageRange" to listOf(ageRange.first, ageRange.second),
        "gender" to gender,
        "distance" to distance,
        "discoverRegardlessOfDistance" to discoverRegardlessOfDistance,
        "languagesSpoken" to languagesSpoken,
        "heightRange" to listOf(heightRange.first, heightRange.second),
        "weightRange" to listOf(weightRange.first, weightRange.second),
        "zodiacSign" to zodiacSign,
        "favoriteFoods" to favoriteFoods,
        "dietaryPreferences" to dietaryPreferences,
        "familyPlans" to familyPlans,
        "education" to education,
        "lookingFor" to lookingFor,
        "currentCountry" to currentCountry,
        "currentCity" to currentCity,
        "nomadPreference" to nomadPreference,
        "ethnicity" to ethnicity,
        "relationshipStatus" to relationshipStatus,
        "smoking" to smoking,
        "pets" to pets,
        "religion" to religion,
        "lustLevel" to lustLevel,
        "healthStatus" to healthStatus,
        "personalityTrait" to personalityTrait,
        "showOnlineStatus" to showOnlineStatus,
        "drinker" to drinker,
        "showDonationAmount" to showDonationAmount,
        "pushNotificationsEnabled" to pushNotificationsEnabled,
        "notifyOnMatches" to notifyOnMatches,
        "notifyOnMessages" to notifyOnMessages,
        "updatedAt" to FieldValue.serverTimestamp()
    )

    companion object {
        // Taking nullable values lets a partial document still produce a complete object, with
        // each missing field at its default. distance accepts any Number and truncates it, so a
        // stored Long 50 or Double 50.7 both become 50.
        fun fromMap(map: Map<String, Any?>): UserPreferences {
            // Non-numeric elements are dropped before the size check, and only the first two
            // numbers are used. For example, [25, "x", 40] gives 25 to 40, [25] gives the default,
            // and [20, 30, 40] gives 20 to 30. Doubles truncate, so 25.9 becomes 25.
            fun parseRange(key: String, def: Pair<Int, Int>): Pair<Int, Int> =
                (map[key] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }?.let { if (it.size >= 2) it[0] to it[1] else def } ?: def

            // Non-string elements are silently dropped, so ["en", 3] gives ["en"]. A missing value
            // or a non-list value gives an empty list, which matches the constructor default.
            fun parseStrings(key: String): List<String> =
                (map[key] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

            // Only an actual String counts. A number or boolean stored under a string key returns
            // the default rather than its text form.
            fun parseString(key: String, def: String): String =
                map[key] as? String ?: def
                
            // The cast is strict, so the string "true" or the number 1 yields the default instead
            // of true.
            fun parseBoolean(key: String, def: Boolean): Boolean =
                map[key] as? Boolean ?: def

            // Each default passed here must match the constructor's. Otherwise a document that
            // lacks a key would load differently from a freshly constructed object.
            return UserPreferences(
                ageRange = parseRange("ageRange", 18 to 99),
                gender = parseString("gender", "Any"),
                distance = (map["distance"] as? Number)?.toInt() ?: 100,
                discoverRegardlessOfDistance = parseBoolean("discoverRegardlessOfDistance", true),
                languagesSpoken = parseStrings("languagesSpoken"),
                heightRange = parseRange("heightRange", 100 to 250),
                weightRange = parseRange("weightRange", 30 to 230),
                zodiacSign = parseString("zodiacSign", "Any"),
                favoriteFoods = parseStrings("favoriteFoods"),
                dietaryPreferences = parseStrings("dietaryPreferences"),
                familyPlans = parseStrings("familyPlans"),
                education = parseString("education", "Any"),
                lookingFor = parseString("lookingFor", "Any"),
                currentCountry = parseString("currentCountry", ""),
                currentCity = parseString("currentCity", ""),
                nomadPreference = parseString("nomadPreference", "Any"),
                ethnicity = parseString("ethnicity", "Any"),
                relationshipStatus = parseString("relationshipStatus", "Any"),
                smoking = parseString("smoking", "Any"),
                pets = parseString("pets", "Any"),
                religion = parseString("religion", "Any"),
                lustLevel = parseString("lustLevel", "Any"),
                healthStatus = parseString("healthStatus", "Any"),
                personalityTrait = parseString("personalityTrait", "Any"),
                showOnlineStatus = parseBoolean("showOnlineStatus", true),
                drinker = parseString("drinker", "Any"),
                showDonationAmount = parseBoolean("showDonationAmount", true),
                pushNotificationsEnabled = parseBoolean("pushNotificationsEnabled", false),
                notifyOnMatches = parseBoolean("notifyOnMatches", false),
                notifyOnMessages = parseBoolean("notifyOnMessages", false)
            )
        }
    }

    /** Returns a copy with all *filtering* fields reset to defaults. Privacy and Notification settings are preserved. */
    fun clearedFilters() = copy(
        ageRange = 18 to 99,
        gender = "Any",
        distance = 100,
        discoverRegardlessOfDistance = true,
        languagesSpoken = emptyList(),
        heightRange = 100 to 250,
        weightRange = 30 to 230,
        zodiacSign = "Any",
        favoriteFoods = emptyList(),
        dietaryPreferences = emptyList(),
        familyPlans = emptyList(),
        education = "Any",
        lookingFor = "Any",
        currentCountry = "",
        currentCity = "",
        nomadPreference = "Any",
        ethnicity = "Any",
        relationshipStatus = "Any",
        smoking = "Any",
        pets = "Any",
        religion = "Any",
        lustLevel = "Any",
        healthStatus = "Any",
        personalityTrait = "Any",
        drinker = "Any"
    )
}
