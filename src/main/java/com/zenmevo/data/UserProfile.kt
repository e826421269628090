/*
 * Holds a user's profile and converts it to and from a string-keyed map whose dates are Firebase
 * Timestamps. defaults creates a fresh profile, toMap builds the map to be written, and fromMap
 * rebuilds a profile from a stored map. fromMap falls back to the constructor's own defaults for
 * any missing or wrongly typed field, so a partial or older map still produces a usable profile.
 * toMap writes only part of what fromMap reads: archetype, psychVector, rawChoices,
 * gameCompletedAt, createdAt and updatedAt are left out. A profile passed through toMap and then
 * fromMap therefore ends with those six at null or empty.
 */
package com.zenmevo.data

import com.google.firebase.Timestamp
import java.util.Date

/**
 * Every parameter has a default, so UserProfile() with no arguments works. Text fields with a
 * fixed set of answers start at "Prefer not to say", and free-text fields start at an empty
 * string.
 */
data class UserProfile(
    val userId: String = "",
    val name: String = "",
    val bio: String = "",
    val dateOfBirth: Date? = null,
    val photos: List<String> = emptyList(),
    val primaryPhotoIndex: Int = 0,
    val hobbies: List<String> = emptyList(),
    val drinker: String = "Prefer not to say",
    val interests: List<String> = emptyList(),
    val jobTitle: String = "",
    val company: String = "",
    val school: String = "",
    val genderIdentity: String = "Prefer not to say",
    val sexualOrientation: String = "",
    val favoriteFoods: List<String> = emptyList(),
    val languagesSpoken: List<String> = emptyList(),
    val dietaryPreferences: List<String> = emptyList(),
    val familyPlans: List<String> = emptyList(),
    val location: GeoLocation? = null,
    val height: String = "",
    val education: String = "Prefer not to say",
    val lookingFor: String = "Prefer not to say",
    val currentCountry: String = "",
    val currentCity: String = "",
    val isNomad: Boolean = false,
    val ethnicity: String = "Prefer not to say",
    val relationshipStatus: String = "Prefer not to say",
    val weight: String = "",
    val smoking: String = "Prefer not to say",
    val pets: String = "Prefer not to say",
    val religion: String = "Prefer not to say",
    val lustLevel: String = "Prefer not to say",
    val healthStatus: String = "Prefer not to say",
    val personalityTrait: String = "Prefer not to say",
    val totalDonationAmount: Double = 0.0,
    val showDonationAmount: Boolean = true,
    val randomSortId: Double = 0.0,
    val fcmTokens: List<String> = emptyList(),
    val archetype: String? = null,
    val psychVector: Map<String, Double>? = null,
    val rawChoices: List<RawChoice> = emptyList(),
    val gameCompletedAt: Timestamp? = null,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
) {
    // Recomputed on each access. It needs all three: a name that is not only whitespace, a birth
    // date, and at least one photo. A profile from defaults() is never complete, because its name
    // is empty and it has no date or photos.
    val isComplete: Boolean get() = name.isNotBlank() && dateOfBirth != null && photos.isNotEmpty()

    // Null whenever dateOfBirth is null. Otherwise it is recomputed by calculateAge on every read,
    // so it is never stored and is not written by toMap.
    val age: Int? get() = dateOfBirth?.let { calculateAge(it) }

    // dateOfBirth is wrapped in a Timestamp here, and fromMap reads it back only as a Timestamp,
    // so the two methods must stay in step. isComplete and age are not written.
    fun toMap(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "name" to name,
        "bio" to bio,
        "dateOfBirth" to dateOfBirth?.let { Timestamp(it) },
        "photos" to photos,
        "primaryPhotoIndex" to primaryPhotoIndex,
        "hobbies" to hobbies,
        "drinker" to drinker,
        "interests" to interests,
        "jobTitle" to jobTitle,
        "company" to company,
        "school" to school,
        "genderIdentity" to genderIdentity,
        "sexualOrientation" to sexualOrientation,
        "favoriteFoods" to favoriteFoods,
        "languagesSpoken" to languagesSpoken,
        "dietaryPreferences" to dietaryPreferences,
        "familyPlans" to familyPlans,
        "location" to location?.toMap(),
        "height" to height,
        "education" to education,
        "lookingFor" to lookingFor,
        "currentCountry" to currentCountry,
        "currentCity" to currentCity,
        "isNomad" to isNomad,
        "ethnicity" to ethnicity,
        "relationshipStatus" to relationshipStatus,
        "weight" to weight,
        "smoking" to smoking,
        "pets" to pets,
        "religion" to religion,
        "lustLevel" to lustLevel,
        "healthStatus" to healthStatus,
        "personalityTrait" to personalityTrait,
        "totalDonationAmount" to totalDonationAmount,
        "showDonationAmount" to showDonationAmount,
        "randomSortId" to randomSortId,
        "fcmTokens" to fcmTokens
    )

    companion object {
        // randomSortId is a random Double from 0.0 up to, but not including, 1.0. A profile loaded
        // by fromMap without that key gets 0.0 instead.
        fun defaults(userId: String): UserProfile = UserProfile(
            userId = userId,
            randomSortId = Math.random()
        )

        // The cast to Map<String, Any?> below checks only that the value is a Map. Its key and
        // value types are not checked at run time.
        @Suppress("UNCHECKED_CAST")
        fun fromMap(userId: String, map: Map<String, Any?>): UserProfile {
            // A birth date stored as any type other than Timestamp, such as a Date or a string, is
            // read as null. That also makes isComplete false.
            val dateOfBirth = (map["dateOfBirth"] as? Timestamp)?.toDate()
            val locationMap = map["location"] as? Map<String, Any?>
            // A location map that is present but lacks latitude or longitude still gives a
            // GeoLocation, with that coordinate set to null. Stored numbers may be integers or
            // doubles, so they are read through Number.
            val location = locationMap?.let {
                GeoLocation(
                    latitude = (it["latitude"] as? Number)?.toDouble(),
                    longitude = (it["longitude"] as? Number)?.toDouble()
                )
            }

            // Each list field keeps only its String elements, so a list like ["a", 3] becomes
            // ["a"], and a missing or non-list value becomes an empty list. Numeric fields accept
            // any Number, so a stored 5 (Long) becomes 5.0 for a Double field.
            return UserProfile(
                userId = userId,
                name = map["name"] as? String ?: "",
                bio = map["bio"] as? String ?: "",
                dateOfBirth = dateOfBirth,
                photos = (map["photos"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                primaryPhotoIndex = (map["primaryPhotoIndex"] as? Number)?.toInt() ?: 0,
                hobbies = (map["hobbies"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                drinker = map["drinker"] as? String ?: "Prefer not to say",
                interests = (map["interests"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                jobTitle = map["jobTitle"] as? String ?: "",
                company = map["company"] as? String ?: "",
                school = map["school"] as? String ?: "",
                genderIdentity = map["genderIdentity"] as? String ?: "Prefer not to say",
                sexualOrientation = map["sexualOrientation"] as? String ?: "",
                favoriteFoods = (map["favoriteFoods"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                languagesSpoken = (map["languagesSpoken"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                dietaryPreferences = (map["dietaryPreferences"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                familyPlans = (map["familyPlans"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                location = location,
                height = map["height"] as? String ?: "",
                education = map["education"] as? String ?: "Prefer not to say",
                lookingFor = map["lookingFor"] as? String ?: "Prefer not to say",
                currentCountry = map["currentCountry"] as? String ?: "",
                currentCity = map["currentCity"] as? String ?: "",
                isNomad = map["isNomad"] as? Boolean ?: false,
                ethnicity = map["ethnicity"] as? String ?: "Prefer not to say",
                relationshipStatus = map["relationshipStatus"] as? String ?: "Prefer not to say",
                weight = map["weight"] as? String ?: "",
                smoking = map["smoking"] as? String ?: "Prefer not to say",
                pets = map["pets"] as? String ?: "Prefer not to say",
                religion = map["religion"] as? String ?: "Prefer not to say",
                lustLevel = map["lustLevel"] as? String ?: "Prefer not to say",
                healthStatus = map["healthStatus"] as? String ?: "Prefer not to say",
                personalityTrait = map["personalityTrait"] as? String ?: "Prefer not to say",
                totalDonationAmount = (map["totalDonationAmount"] as? Number)?.toDouble() ?: 0.0,
                showDonationAmount = map["showDonationAmount"] as? Boolean ?: true,
                randomSortId = (map["randomSortId"] as? Number)?.toDouble() ?: 0.0,
                fcmTokens = (map["fcmTokens"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                archetype = map["archetype"] as? String,
                psychVector = (map["psychVector"] as? Map<*, *>)?.mapNotNull { (k, v) ->
                    val key = k as? String ?: return@mapNotNull null
                    // An entry whose key is not a String, or whose value is not a number, is
                    // dropped instead of failing the whole load. {"x": 2, "y": "n"} becomes {"x":
                    // 2.0}. A missing psychVector stays null, not an empty map.
                    val value = (v as? Number)?.toDouble() ?: return@mapNotNull null
                    // Raw choices that are not maps are skipped. Each remaining map is converted
                    // by rawChoiceFromMap, and any null it returns is dropped.
                    key to value
                }?.toMap(),
                rawChoices = (map["rawChoices"] as? List<*>)?.mapNotNull { item ->
                    (item as? Map<*, *>)?.let { rawChoiceFromMap(it) }
                } ?: emptyList(),
                gameCompletedAt = map["gameCompletedAt"] as? Timestamp,
                createdAt = map["createdAt"] as? Timestamp,
                updatedAt = map["updatedAt"] as? Timestamp
            )
        }
    }
}
