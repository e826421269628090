package com.zenmevo.data

import java.util.Calendar
import java.util.Date
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in miles (the unit of [UserPreferences.distance]), or null when either side has no coordinates. */
fun distanceMiles(a: GeoLocation?, b: GeoLocation?): Double? {
    val lat1 = a?.latitude ?: return null
    val lon1 = a.longitude ?: return null
    val lat2 = b?.latitude ?: return null
    val lon2 = b.longitude ?: return null
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 3958.8 * asin(sqrt(h))
}

/** The western zodiac sign of a birth date, named as in LalitaConstants.zodiacSigns. */
private fun zodiacSign(date: Date): String {
    val c = Calendar.getInstance().apply { time = date }
    val month = c.get(Calendar.MONTH)
    val lastDay = intArrayOf(19, 18, 20, 19, 20, 20, 22, 22, 22, 22, 21, 21)[month]
    val signs = listOf(
        "Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini",
        "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius",
    )
    return signs[(if (c.get(Calendar.DAY_OF_MONTH) <= lastDay) month else month + 1) % 12]
}

/**
 * Keeps the profiles the discovery feed may show: never the user, nor anyone swiped, matched,
 * skipped or blocked, and only those the preferences allow. A preference of "Any", an empty value
 * or an empty list filters nothing; a profile missing the compared value (no birth date, height,
 * weight or location) is not excluded by that preference. The zodiac sign comes from the birth date.
 */
fun filterProfiles(
    profiles: List<UserProfile>,
    prefs: UserPreferences?,
    myUserId: String,
    myLocation: GeoLocation?,
    swipedUserIds: Set<String>,
    activeMatchUserIds: Set<String>,
    skippedUserIds: Set<String>,
    blockedUserIds: Set<String>,
): List<UserProfile> = profiles.filter { p ->
    val id = p.userId
    if (id == myUserId || id in swipedUserIds || id in activeMatchUserIds || id in skippedUserIds || id in blockedUserIds) {
        return@filter false
    }
    if (prefs == null) return@filter true
    fun same(pref: String, value: String) = pref.isBlank() || pref == "Any" || pref.equals(value.trim(), ignoreCase = true)
    fun overlaps(pref: List<String>, values: List<String>) = pref.isEmpty() || pref.any { it in values }
    fun inRange(range: Pair<Int, Int>, value: Int?) = value == null || value in range.first..range.second
    val distance = distanceMiles(myLocation, p.location)
    inRange(prefs.ageRange, p.age) &&
        same(prefs.gender, p.genderIdentity) &&
        (p.dateOfBirth == null || same(prefs.zodiacSign, zodiacSign(p.dateOfBirth))) &&
        (prefs.discoverRegardlessOfDistance || distance == null || distance <= prefs.distance) &&
        overlaps(prefs.languagesSpoken, p.languagesSpoken) &&
        inRange(prefs.heightRange, parseHeightCm(p.height)) &&
        inRange(prefs.weightRange, parseWeightKg(p.weight)) &&
        overlaps(prefs.favoriteFoods, p.favoriteFoods) &&
        overlaps(prefs.dietaryPreferences, p.dietaryPreferences) &&
        overlaps(prefs.familyPlans, p.familyPlans) &&
        same(prefs.education, p.education) &&
        same(prefs.lookingFor, p.lookingFor) &&
        same(prefs.currentCountry, p.currentCountry) &&
        same(prefs.currentCity, p.currentCity) &&
        (prefs.nomadPreference != "Nomads only" || p.isNomad) &&
        (prefs.nomadPreference != "Non-nomads only" || !p.isNomad) &&
        same(prefs.ethnicity, p.ethnicity) &&
        same(prefs.relationshipStatus, p.relationshipStatus) &&
        same(prefs.smoking, p.smoking) &&
        same(prefs.drinker, p.drinker) &&
        same(prefs.pets, p.pets) &&
        same(prefs.religion, p.religion) &&
        same(prefs.lustLevel, p.lustLevel) &&
        same(prefs.healthStatus, p.healthStatus) &&
        same(prefs.personalityTrait, p.personalityTrait)
}
