/*
 * Supplies fixed option strings that users pick from and that filterProfiles compares against
 * stored values, so each string is both a stored value and a filter key. Renaming an entry leaves
 * previously saved values and preferences unmatched.
 */
package com.zenmevo.data

/**
 * Option lists for profile fields and discovery filters. The values are stored as they are, so
 * they stay in English; "Prefer not to say" is the default of UserProfile's single-choice fields
 * and "Any" the default of the zodiac and nomad filters.
 */
object LalitaConstants {
    /**
     * As a filter this is not "no filter": same() keeps only profiles whose field reads this exact
     * text, ignoring case.
     */
    private const val NOT_SAY = "Prefer not to say"

    val genders = listOf("Woman", "Man", "Non-binary", NOT_SAY)
    val sexualOrientations = listOf("Straight", "Gay", "Lesbian", "Bisexual", "Pansexual", "Asexual", "Queer", NOT_SAY)
    /**
     * Apart from "Any", these names must match the twelve signs that zodiacSign in FilterProfiles
     * derives from a birth date. A preference of "Any" or blank lets every profile through.
     */
    val zodiacSigns = listOf(
        "Any", "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo",
        "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces",
    )
    /**
     * These lists, like dietaryPreferences, favoriteFoods and familyPlans, back multi-choice
     * fields. A profile passes such a filter when it shares at least one entry with the
     * preference.
     */
    val languages = listOf(
        "English", "Spanish", "French", "German", "Italian", "Portuguese", "Arabic",
        "Hindi", "Chinese", "Japanese", "Korean", "Russian", "Turkish",
    )
    val dietaryPreferences = listOf("Omnivore", "Vegetarian", "Vegan", "Pescatarian", "Halal", "Kosher", "Gluten-free")
    val favoriteFoods = listOf(
        "Italian", "Mexican", "Indian", "Chinese", "Japanese", "Thai", "Mediterranean", "Street food", "Desserts",
    )
    val familyPlans = listOf("Want children", "Don't want children", "Have children", "Open to children", "Not sure")
    val education = listOf(
        "High school", "Some college", "Bachelor's degree", "Master's degree", "Doctorate", "Trade school", NOT_SAY,
    )
    val lookingFor = listOf(
        "Long-term relationship", "Short-term relationship", "Friendship", "Something casual", "Not sure yet", NOT_SAY,
    )
    val countries = listOf(
        "Argentina", "Australia", "Brazil", "Canada", "China", "France", "Germany", "India", "Italy", "Japan",
        "Mexico", "Netherlands", "Nigeria", "Norway", "Portugal", "South Africa", "Spain", "Sweden",
        "United Kingdom", "United States",
    )
    /**
     * filterProfiles tests "Nomads only" and "Non-nomads only" with an exact, case-sensitive
     * comparison, so these two strings must stay in step with it. Any other value, "Any" included,
     * filters nothing.
     */
    val nomadPreferences = listOf("Any", "Nomads only", "Non-nomads only")
    val ethnicity = listOf(
        "Asian", "Black", "Hispanic / Latino", "Middle Eastern", "Native", "Pacific Islander", "White", "Mixed", NOT_SAY,
    )
    val relationshipStatus = listOf("Single", "Divorced", "Separated", "Widowed", "In an open relationship", NOT_SAY)
    val smoking = listOf("Never", "Socially", "Regularly", "Trying to quit", NOT_SAY)
    val drinker = listOf("Never", "Socially", "Regularly", NOT_SAY)
    val pets = listOf("Dog", "Cat", "Both", "Other pets", "No pets", NOT_SAY)
    val religion = listOf(
        "Agnostic", "Atheist", "Buddhist", "Christian", "Hindu", "Jewish", "Muslim", "Sikh", "Spiritual", "Other", NOT_SAY,
    )
    val lustLevel = listOf("Low", "Medium", "High", NOT_SAY)
    val healthStatus = listOf("Excellent", "Good", "Fair", "Managing a condition", NOT_SAY)
    val personalityTraits = listOf("Introvert", "Extrovert", "Ambivert", "Adventurous", "Calm", "Creative", "Funny", NOT_SAY)
    val hobbies = listOf("Reading", "Travel", "Cooking", "Hiking", "Music", "Gaming", "Photography", "Sports", "Yoga", "Dancing")
    val interests = listOf(
        "Art", "Science", "Technology", "Politics", "Nature", "Film", "Fashion", "Fitness", "Spirituality", "Volunteering",
    )
}
