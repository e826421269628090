/*
 * Turns a user's stored questionnaire answers into an eight-dimension 0–10 vector, assigns the
 * nearest archetype and scores how compatible two vectors are. Answers become RawChoice values in
 * rawChoiceFromMap. calculateRawVector sums their SCORING_MATRIX deltas under keys built as
 * "phaseId.question.optionId", which only line up when CHAPTERS ids, question numbers and option
 * ids match the matrix keys. normalizeVector then clamps and rescales each sum through
 * DIMENSION_RANGES, and determineArchetype picks the closest centroid. getCompatibilityScore,
 * isSoulMatch and getCompatibilityReason compare two vectors, and every function here walks
 * DIMENSIONS, so a key outside that list is ignored.
 */
package com.zenmevo.data

import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Chapters.kt — Data-driven chapter engine
 * Questions, scoring weights, archetype vectors, and matching logic.
 */

// ─────────────────────────────────────────────────────────────
// THE 8-DIMENSION SEED SPACE
// ─────────────────────────────────────────────────────────────

val DIMENSIONS = listOf(
    "empathy",     // vs Boundaries
    "conflict",    // vs Harmony
    "structure",   // vs Spontaneity
    "values",      // vs Practical
    "attachment",  // vs Independence
    "social",      // vs Solitude
    "risk",        // vs Caution
    "resilience",  // vs Vulnerability
)

/**
 * Preference-based scoring matrix.
 * Key format: "{phaseId}.{questionIndex}.{optionId}"
 * Each option carries small weights across one to three dimensions.
 */
val SCORING_MATRIX: Map<String, Map<String, Int>> = mapOf(
    // ── PHASE 1: THE MORNING ──
    "morning.1.a" to mapOf("social" to -2, "structure" to 1, "resilience" to 1),
    "morning.1.b" to mapOf("structure" to 2, "social" to -1, "values" to 1),
    "morning.1.c" to mapOf("social" to 3, "empathy" to 1),
    "morning.1.d" to mapOf("structure" to -2, "risk" to -1),

    "morning.2.a" to mapOf("empathy" to 3, "risk" to 1, "structure" to -1),
    "morning.2.b" to mapOf("empathy" to 2, "structure" to 1),
    "morning.2.c" to mapOf("empathy" to 2, "social" to -1),
    "morning.2.d" to mapOf("structure" to 2, "attachment" to -1),

    // ── PHASE 2: THE CROSSROADS ──
    "crossroads.1.a" to mapOf("risk" to 3, "structure" to -1),
    "crossroads.1.b" to mapOf("values" to 1, "attachment" to 1, "structure" to 1),
    "crossroads.1.c" to mapOf("values" to 2, "empathy" to 1, "risk" to -1),
    "crossroads.1.d" to mapOf("structure" to 2, "risk" to -2),

    "crossroads.2.a" to mapOf("risk" to 1, "resilience" to 2),
    "crossroads.2.b" to mapOf("resilience" to -1, "attachment" to 1),
    "crossroads.2.c" to mapOf("risk" to -2, "resilience" to -1),
    "crossroads.2.d" to mapOf("values" to 1, "attachment" to 2),

    // ── PHASE 3: THE STORM ──
    "storm.1.a" to mapOf("structure" to 3, "resilience" to 3, "conflict" to 1),
    "storm.1.b" to mapOf("social" to 2, "attachment" to 1, "resilience" to 1),
    "storm.1.c" to mapOf("structure" to 1, "conflict" to -1),
    "storm.1.d" to mapOf("risk" to 2, "resilience" to 2, "values" to 1),

    "storm.2.a" to mapOf("conflict" to 3, "values" to 1),
    "storm.2.b" to mapOf("conflict" to -1, "structure" to 1, "attachment" to -1),
    "storm.2.c" to mapOf("structure" to 1, "resilience" to -1),
    "storm.2.d" to mapOf("conflict" to -3, "values" to 1, "empathy" to 1),

    // ── PHASE 4: THE STRANGER ──
    "stranger.1.a" to mapOf("empathy" to 3, "social" to 2, "risk" to 1),
    "stranger.1.b" to mapOf("empathy" to 2, "social" to -1),
    "stranger.1.c" to mapOf("empathy" to -2, "social" to -2),
    "stranger.1.d" to mapOf("empathy" to 1, "social" to 1, "structure" to 1),

    "stranger.2.a" to mapOf("social" to 3, "risk" to 1, "attachment" to 2),
    "stranger.2.b" to mapOf("social" to 1),
    "stranger.2.c" to mapOf("attachment" to -1),
    "stranger.2.d" to mapOf("social" to 2, "values" to 1),

    // ── PHASE 5: THE EVENING ──
    "evening.1.a" to mapOf("empathy" to 2, "social" to 2, "attachment" to 2),
    "evening.1.b" to mapOf("structure" to 1, "values" to 1, "social" to -1),
    "evening.1.c" to mapOf("social" to -2, "resilience" to 1),
    "evening.1.d" to mapOf("risk" to 1, "structure" to -2),

    "evening.2.a" to mapOf("empathy" to 3, "values" to 2),
    "evening.2.b" to mapOf("structure" to 2, "values" to 1),
    "evening.2.c" to mapOf("resilience" to 1, "values" to 1),
    "evening.2.d" to mapOf("conflict" to 1, "values" to 2, "attachment" to 1),
)

/** Raw min/max per dimension, used to rescale raw sums onto the 0–10 scale. */
private val DIMENSION_RANGES: Map<String, Pair<Double, Double>> = mapOf(
    "empathy" to (-2.0 to 14.0),
    "conflict" to (-4.0 to 5.0),
    "structure" to (-6.0 to 14.0),
    "values" to (1.0 to 10.0),
    "attachment" to (-3.0 to 9.0),
    "social" to (-7.0 to 12.0),
    "risk" to (-5.0 to 10.0),
    "resilience" to (-2.0 to 8.0),
)

// ─────────────────────────────────────────────────────────────
// THE 12 ARCHETYPES
// ─────────────────────────────────────────────────────────────

data class Archetype(
    val key: String,
    val name: String,
    val tagline: String,
    val description: String,
    val matchesWith: List<String>,
    val color: Color,
    /** Deterministic centroid vector (normalized 0–10 scale) for engine matching */
    val centroid: Map<String, Double>,
)

/**
 * Archetype definitions with their centroid vectors on the normalized 0–10 scale.
 */
val ARCHETYPES: Map<String, Archetype> = mapOf(
    "compass" to Archetype(
        key = "compass", name = "The Compass",
        tagline = "Principled, reliable, quietly strong",
        description = "You lead with your values and provide a steady direction for those around you.",
        matchesWith = listOf("river", "bright-field"),
        color = Color(0xFF2563EB),
        centroid = mapOf("empathy" to 6.0, "conflict" to 6.0, "structure" to 8.0, "values" to 8.0, "attachment" to 7.0, "social" to 4.0, "risk" to 3.0, "resilience" to 7.0),
    ),
    "deep-current" to Archetype(
        key = "deep-current", name = "The Deep Current",
        tagline = "Intuitive, complex, intensely feeling",
        description = "There is a vast world beneath your surface. You feel deeply and see hidden layers.",
        matchesWith = listOf("harbor", "compass"),
        color = Color(0xFF1E3A8A),
        centroid = mapOf("empathy" to 8.0, "conflict" to 4.0, "structure" to 4.0, "values" to 7.0, "attachment" to 8.0, "social" to 3.0, "risk" to 5.0, "resilience" to 5.0),
    ),
    "spark" to Archetype(
        key = "spark", name = "The Spark",
        tagline = "Spontaneous, energising, social",
        description = "You bring light and movement wherever you go. You live for the moment.",
        matchesWith = listOf("mountain", "quiet-flame"),
        color = Color(0xFFFACC15),
        centroid = mapOf("empathy" to 5.0, "conflict" to 5.0, "structure" to 2.0, "values" to 5.0, "attachment" to 5.0, "social" to 9.0, "risk" to 8.0, "resilience" to 5.0),
    ),
    "mountain" to Archetype(
        key = "mountain", name = "The Mountain",
        tagline = "Resilient, independent, grounded",
        description = "Unshakable and enduring. You are a source of strength and stability.",
        matchesWith = listOf("spark", "bridge"),
        color = Color(0xFF475569),
        centroid = mapOf("empathy" to 4.0, "conflict" to 5.0, "structure" to 7.0, "values" to 5.0, "attachment" to 2.0, "social" to 3.0, "risk" to 4.0, "resilience" to 9.0),
    ),
    "wandering-architect" to Archetype(
        key = "wandering-architect", name = "The Wandering Architect",
        tagline = "Visionary, curious, freedom-seeking",
        description = "You build bridges between worlds, designing a life that defies convention.",
        matchesWith = listOf("harbor", "deep-current"),
        color = Color(0xFF059669),
        centroid = mapOf("empathy" to 5.0, "conflict" to 5.0, "structure" to 2.0, "values" to 7.0, "attachment" to 4.0, "social" to 5.0, "risk" to 8.0, "resilience" to 6.0),
    ),
    "rising-tide" to Archetype(
        key = "rising-tide", name = "The Rising Tide",
        tagline = "Ambitious, collaborative, growth-driven",
        description = "When you rise, everyone around you rises too. You believe in collective progress.",
        matchesWith = listOf("quiet-flame", "bridge"),
        color = Color(0xFF3B82F6),
        centroid = mapOf("empathy" to 5.0, "conflict" to 5.0, "structure" to 8.0, "values" to 7.0, "attachment" to 5.0, "social" to 7.0, "risk" to 6.0, "resilience" to 7.0),
    ),
    "harbor" to Archetype(
        key = "harbor", name = "The Harbor",
        tagline = "Nurturing, stable, deeply warm",
        description = "You are a safe place for people to land. Your warmth makes you an anchor.",
        matchesWith = listOf("wandering-architect", "spark"),
        color = Color(0xFFFDBA74),
        centroid = mapOf("empathy" to 9.0, "conflict" to 3.0, "structure" to 6.0, "values" to 7.0, "attachment" to 8.0, "social" to 5.0, "risk" to 3.0, "resilience" to 6.0),
    ),
    "quiet-flame" to Archetype(
        key = "quiet-flame", name = "The Quiet Flame",
        tagline = "Introverted depth, loyal, creative",
        description = "Your power isn’t loud, but it burns steady. You find expression through creativity.",
        matchesWith = listOf("rising-tide", "spark"),
        color = Color(0xFFDC2626),
        centroid = mapOf("empathy" to 6.0, "conflict" to 4.0, "structure" to 5.0, "values" to 7.0, "attachment" to 7.0, "social" to 2.0, "risk" to 4.0, "resilience" to 5.0),
    ),
    "bridge" to Archetype(
        key = "bridge", name = "The Bridge",
        tagline = "Diplomatic, connecting, balanced",
        description = "You find the middle ground where others see division.",
        matchesWith = listOf("mountain", "rising-tide"),
        color = Color(0xFFA8A29E),
        centroid = mapOf("empathy" to 7.0, "conflict" to 3.0, "structure" to 5.0, "values" to 6.0, "attachment" to 6.0, "social" to 6.0, "risk" to 4.0, "resilience" to 6.0),
    ),
    "bright-field" to Archetype(
        key = "bright-field", name = "The Bright Field",
        tagline = "Generous, optimistic, open-hearted",
        description = "You see the potential in everything. Your optimism is a gift to the world.",
        matchesWith = listOf("compass", "deep-current"),
        color = Color(0xFFEAB308),
        centroid = mapOf("empathy" to 8.0, "conflict" to 4.0, "structure" to 4.0, "values" to 8.0, "attachment" to 6.0, "social" to 7.0, "risk" to 5.0, "resilience" to 6.0),
    ),
    "gentle-storm" to Archetype(
        key = "gentle-storm", name = "The Gentle Storm",
        tagline = "Empathetic, passionate, protective",
        description = "A force of nature driven by empathy. You feel the world with equal intensity.",
        matchesWith = listOf("mountain", "compass"),
        color = Color(0xFF9333EA),
        centroid = mapOf("empathy" to 8.0, "conflict" to 7.0, "structure" to 5.0, "values" to 7.0, "attachment" to 7.0, "social" to 5.0, "risk" to 5.0, "resilience" to 6.0),
    ),
    "river" to Archetype(
        key = "river", name = "The River",
        tagline = "Adaptable, flowing, ever-evolving",
        description = "You understand that life is constant change. You move with grace and persistence.",
        matchesWith = listOf("compass", "harbor"),
        color = Color(0xFF22D3EE),
        centroid = mapOf("empathy" to 5.0, "conflict" to 4.0, "structure" to 3.0, "values" to 5.0, "attachment" to 5.0, "social" to 5.0, "risk" to 5.0, "resilience" to 5.0),
    ),
)

// ─────────────────────────────────────────────────────────────
// CHAPTER DEFINITIONS
// ─────────────────────────────────────────────────────────────

val CHAPTERS: List<Chapter> = listOf(
    Chapter(
        "morning", "The Morning", "The sun rises on a world of possibility.",
        listOf(
            ChapterQuestion(
                1,
                "The first light hits your room. You have an hour before the day demands anything of you. What do you do?",
                listOf(
                    Choice("a", "Lace up your shoes for a solo run or walk."),
                    Choice("b", "Brew a coffee and sit with a book or a lesson."),
                    Choice("c", "Check your messages and connect with friends."),
                    Choice("d", "Stay in the quiet, drifting between sleep and wake."),
                ),
            ),
            ChapterQuestion(
                2,
                "You receive a text from a close friend: \"I had a rough night. Can we talk?\" but you have a busy morning ahead.",
                listOf(
                    Choice("a", "Call them immediately, even if it makes you late."),
                    Choice("b", "Text back: \"On my way in 10, let’s grab coffee.\""),
                    Choice("c", "Send a warm voice note now, call later."),
                    Choice("d", "Focus on your work, but plan a long talk tonight."),
                ),
            ),
        ),
    ),
    Chapter(
        "crossroads", "The Crossroads", "A path splits. One leads home, the other leads away.",
        listOf(
            ChapterQuestion(
                1,
                "You stand before four doors. Each represents a potential future. Which one feels like yours?",
                listOf(
                    Choice("a", "The heavy iron door that smells of salt and storm."),
                    Choice("b", "The wooden gate entwined with familiar ivy."),
                    Choice("c", "The glass door reflecting a city that never sleeps."),
                    Choice("d", "The simple archway leading into a quiet forest."),
                ),
            ),
            ChapterQuestion(
                2,
                "You look back at a major decision you made a year ago. Looking at where you are now, how do you feel?",
                listOf(
                    Choice("a", "Proud. I took a risk and it defined me."),
                    Choice("b", "Uncertain. I’m still figuring out if it was right."),
                    Choice("c", "Reflective. I wish I had been slightly braver."),
                    Choice("d", "At peace. It was exactly the right call for me."),
                ),
            ),
        ),
    ),
    Chapter(
        "storm", "The Storm", "Clouds gather. Conflict is inevitable.",
        listOf(
            ChapterQuestion(
                1,
                "A project you care about is falling apart due to a teammate’s mistake. How do you respond?",
                listOf(
                    Choice("a", "Take the lead, fix the error, and move on."),
                    Choice("b", "Gather the team to discuss how we fix this together."),
                    Choice("c", "Step back to let the heat cool before addressing it."),
                    Choice("d", "See the failure as a chance to pivot to a better idea."),
                ),
            ),
            ChapterQuestion(
                2,
                "Someone you respect challenges your core beliefs in a public setting. What is your instinct?",
                listOf(
                    Choice("a", "Stand your ground and explain your logic clearly."),
                    Choice("b", "Listen, but resolve to handle it in private later."),
                    Choice("c", "Find the middle ground to avoid a scene."),
                    Choice("d", "Let it go—their opinion doesn’t change your truth."),
                ),
            ),
        ),
    ),
    Chapter(
        "stranger", "The Stranger", "A face you don’t know. A story you haven’t heard.",
        listOf(
            ChapterQuestion(
                1,
                "You see someone sitting alone in a crowded cafe, looking visibly upset. You are on your way out.",
                listOf(
                    Choice("a", "Go over and ask if they are okay or need help."),
                    Choice("b", "Give them space, but mention it quietly to the staff."),
                    Choice("c", "Respect their privacy and continue on your way."),
                    Choice("d", "Look for someone else who might be able to help."),
                ),
            ),
            ChapterQuestion(
                2,
                "A stranger strikes up a conversation about a topic you love. They are incredibly passionate.",
                listOf(
                    Choice("a", "Dive in deep and swap contact details."),
                    Choice("b", "Smile, engage briefly, then politely exit."),
                    Choice("c", "Listen more than you talk, enjoying the energy."),
                    Choice("d", "Immediately think of someone else who should meet them."),
                ),
            ),
        ),
    ),
    Chapter(
        "evening", "The Evening", "The day ends. What remains?",
        listOf(
            ChapterQuestion(
                1,
                "The day is done. You have no more tasks. Where does your mind go first?",
                listOf(
                    Choice("a", "Toward a person you love and wish to talk to."),
                    Choice("b", "Toward a project or dream you’re building."),
                    Choice("c", "Toward the mistakes or lessons of the day."),
                    Choice("d", "Toward nothing at all—just the feeling of being."),
                ),
            ),
            ChapterQuestion(
                2,
                "If you had to summarize \"best possible day,\" what would be the headline?",
                listOf(
                    Choice("a", "\"I showed up for the people who matter most.\""),
                    Choice("b", "\"I moved something important forward today.\""),
                    Choice("c", "\"I was truly present for every single second.\""),
                    Choice("d", "\"I was honest with myself and others.\""),
                ),
            ),
        ),
    ),
)

// ─────────────────────────────────────────────────────────────
// STORED CHOICES
// Robustly map raw storage payloads into RawChoice values.
// ─────────────────────────────────────────────────────────────

fun rawChoiceFromMap(map: Map<*, *>): RawChoice? {
    // Each required field is read with a safe cast, so a missing or wrongly typed phaseId,
    // question or optionId makes the whole entry null rather than throwing.
    val phaseId = map["phaseId"] as? String ?: return null
    // Any Number is accepted, since stored numbers may come back as Long or Double; toInt
    // truncates, so 2.0 and 2.7 both become question 2.
    val question = (map["question"] as? Number)?.toInt() ?: return null
    val optionId = map["optionId"] as? String ?: return null
    // The timestamp is optional: a missing or non-numeric value becomes null instead of rejecting
    // the entry.
    val timestamp = (map["timestamp"] as? Number)?.toLong()
    // Nothing checks that the phase, question and option exist in CHAPTERS; an unknown combination
    // is kept here and only skipped later when its scoring key has no entry.
    return RawChoice(phaseId = phaseId, question = question, optionId = optionId, timestamp = timestamp)
}

// ─────────────────────────────────────────────────────────────
// PREFERENCE VECTOR ENGINE
// ─────────────────────────────────────────────────────────────

/**
 * Sums raw deltas per dimension from the user's 10 flavor choices.
 */
fun calculateRawVector(rawChoices: List<RawChoice>): Map<String, Double> {
    // Every dimension starts at 0.0, so the result always holds all eight keys, even for an empty
    // choice list.
    val vector = DIMENSIONS.associateWith { 0.0 }.toMutableMap()
    for (choice in rawChoices) {
        // For example phaseId "storm", question 1 and optionId "a" give "storm.1.a"; the lookup is
        // an exact string match, so a different case or spacing finds nothing.
        val key = "${choice.phaseId}.${choice.question}.${choice.optionId}"
        // A choice whose key is not in the matrix adds nothing and raises no error.
        val deltas = SCORING_MATRIX[key] ?: continue
        // Looping over DIMENSIONS rather than over the deltas adds 0 for dimensions an option does
        // not weight. Duplicate answers to the same question are both added. For example,
        // morning.1.a plus morning.2.b give social -2, structure 2, resilience 1, empathy 2 and 0
        // elsewhere.
        for (dim in DIMENSIONS) {
            vector[dim] = (vector[dim] ?: 0.0) + (deltas[dim] ?: 0)
        }
    }
    // These are unbounded raw sums; only normalizeVector brings them onto the 0–10 scale.
    return vector
}

/**
 * Scales raw deltas to a standard 0–10 spectrum for matching with centroids.
 */
fun normalizeVector(raw: Map<String, Double>): Map<String, Double> {
    val finalVector = mutableMapOf<String, Double>()
    for (dim in DIMENSIONS) {
        // Every name in DIMENSIONS has a range, so the 0..10 fallback only applies to a dimension
        // added without one.
        val (min, max) = DIMENSION_RANGES[dim] ?: (0.0 to 10.0)
        // A missing dimension counts as raw 0, which is not the midpoint: for empathy, 0 maps to
        // (0+2)/16*10 = 1.25.
        val rawValue = raw[dim] ?: 0.0
        // Clamping keeps the output inside 0..10 when sums fall outside the table's range, for
        // example from duplicated answers. The next step computes (value-min)/(max-min)*10 and
        // rounds half up at the hundredths: empathy raw 3 gives 5/16*10 = 3.125, which becomes
        // 3.13, and values raw 0 is clamped to 1 and gives 0.0.
        val coercedVal = rawValue.coerceIn(min, max)
        // Apply re-scaling to the 0–10 range, rounded to two decimals
        finalVector[dim] = Math.round((((coercedVal - min) / (max - min)) * 10.0) * 100) / 100.0
    }
    // A new map is returned with all eight keys; the input map is not modified.
    return finalVector
}

/**
 * Compute the 8D psychological match vector (0–10 scale).
 */
fun calculatePsychVector(rawChoices: List<RawChoice>): Map<String, Double> {
    // An empty choice list does not give zeros. The all-zero raw sums become empathy 1.25,
    // conflict 4.44, structure 3.0, values 0.0, attachment 2.5, social 3.68, risk 3.33 and
    // resilience 2.0.
    return normalizeVector(calculateRawVector(rawChoices))
}

// ─────────────────────────────────────────────────────────────
// ARCHETYPE MATCHING
// ─────────────────────────────────────────────────────────────

/**
 * Gets the effective psychological vector for a user, regardless of whether stored data
 * is new (rawChoices) or old (psychVector/archetype).
 * RETURNS: vector normalized to 0–10 scale. Returns null if no data exists.
 */
fun getEffectiveVector(profile: UserProfile): Map<String, Double>? {
    // Stored choices take priority, so any psychVector or archetype saved on the same profile is
    // ignored once rawChoices is non-empty.
    if (profile.rawChoices.isNotEmpty()) {
        // The vector is recomputed from the choices on every call rather than cached.
        return calculatePsychVector(profile.rawChoices)
    } else if (profile.psychVector != null) {
        val vector = profile.psychVector
        // A stored vector counts as raw sums when any value lies above 10 or below 0, which a
        // 0–10 vector cannot hold, and is then rescaled. A raw vector whose sums all fall inside
        // 0..10, such as structure 3 and social 2, is returned unchanged and treated as already
        // normalized.
        val isRaw = vector.values.any { it > 10.0 || it < 0.0 }
        // A vector judged normalized is returned as stored, without checking that all eight keys
        // are present; the distance functions below read a missing key as 0.0.
        return if (isRaw) normalizeVector(vector) else vector
    } else if (profile.archetype != null) {
        // With only an archetype key, its centroid stands in for the user's vector; an unknown key
        // gives null, the same as having no data.
        return ARCHETYPES[profile.archetype]?.centroid
    }
    // Null means no source of data exists, so callers must handle it before matching or scoring.
    return null
}

/**
 * Plain unweighted distance, used only for archetype assignment; compatibility between users uses
 * the weighted form further down. Keys missing from either map count as 0.0.
 */
private fun euclideanDistance(a: Map<String, Double>, b: Map<String, Double>): Double {
    var sumSquares = 0.0
    for (dim in DIMENSIONS) {
        val diff = (a[dim] ?: 0.0) - (b[dim] ?: 0.0)
        sumSquares += diff * diff
    }
    return sqrt(sumSquares)
}

/**
 * Finds the nearest archetype centroid via Euclidean distance.
 */
fun determineArchetype(normalizedVector: Map<String, Double>): Archetype {
    var closest: Archetype? = null
    // Starting at Double.MAX_VALUE lets the first archetype with a finite distance become the
    // initial candidate.
    var closestDistance = Double.MAX_VALUE

    // mapOf keeps insertion order, and the comparison below is strict, so on a tie the archetype
    // declared earlier in ARCHETYPES wins.
    for (archetype in ARCHETYPES.values) {
        val dist = euclideanDistance(normalizedVector, archetype.centroid)
        if (dist < closestDistance) {
            closestDistance = dist
            closest = archetype
        }
    }

    // With a non-empty ARCHETYPES and finite vector values, some distance is below MAX_VALUE, so
    // this exception is only reached if those conditions fail.
    return closest ?: throw IllegalStateException("[CHAPTERS] No archetype matched.")
}

// ─────────────────────────────────────────────────────────────
// SOUL MATCH & COMPATIBILITY
// ─────────────────────────────────────────────────────────────

/** Configuration for Soul Match */
private val COMPATIBILITY_WEIGHTS = mapOf(
    "values" to 1.5,
    "attachment" to 1.3,
    "empathy" to 1.2,
    "conflict" to 1.0,
    "resilience" to 0.8,
    "structure" to 0.7,
    "social" to 0.6,
    "risk" to 0.6,
)

/**
 * This is the weighted distance between an all-0 and an all-10 vector: the weights sum to 7.7, so
 * it is sqrt(770), about 27.75. It is computed once when the file's properties load, so it must
 * stay declared after DIMENSIONS and COMPATIBILITY_WEIGHTS, which are initialised first in file
 * order.
 */
private val MAX_POSSIBLE_WEIGHTED_DISTANCE = sqrt(
    DIMENSIONS.sumOf { dim -> (COMPATIBILITY_WEIGHTS[dim] ?: 0.0) * 10.0 * 10.0 },
)

/**
 * Compatibility score between two 8D vectors (both on 0–10 scale).
 * Scoring: value dimensions weighted at 1.5–1.3× importance.
 */
fun getCompatibilityScore(vectorA: Map<String, Double>, vectorB: Map<String, Double>): Int {
    var sumSquares = 0.0
    for (dim in DIMENSIONS) {
        val diff = (vectorA[dim] ?: 0.0) - (vectorB[dim] ?: 0.0)
        // A dimension without a weight gets 0.0 and has no effect on the score.
        val weight = COMPATIBILITY_WEIGHTS[dim] ?: 0.0
        // The weight scales the squared gap. A gap of 2 on values adds 1.5*4 = 6, while the same
        // gap on risk adds only 0.6*4 = 2.4.
        sumSquares += weight * diff * diff
    }
    val weightedDistance = sqrt(sumSquares)

    // The ratio is 0 for identical vectors and 1 when every dimension differs by the full 10.
    val distanceRatio = weightedDistance / MAX_POSSIBLE_WEIGHTED_DISTANCE
    // The score falls linearly with distance, and the clamp caps it for vectors outside 0–10,
    // where the ratio could exceed 1. For example, vectors differing only by 5 on values give
    // sqrt(1.5*25) ≈ 6.12, a ratio of about 0.2207 and a score of about 77.93.
    val score = (100.0 - distanceRatio * 100.0).coerceIn(0.0, 100.0)
    // Math.round rounds half up, so 77.93 becomes 78 and 59.5 becomes 60, which is just enough to
    // reach SOUL_MATCH_THRESHOLD.
    return Math.round(score).toInt()
}

/**
 * The soul match threshold: score ≥ this value triggers a match prompt.
 */
const val SOUL_MATCH_THRESHOLD = 60

/**
 * Two users are soul matches if their compatibility score ≥ SOUL_MATCH_THRESHOLD,
 * OR they are explicit archetype matchesWith pairs.
 */
fun isSoulMatch(
    vectorA: Map<String, Double>?,
    vectorB: Map<String, Double>?,
    archA: String?,
    archB: String?,
): Boolean {
    // The archetype test is symmetric: one side listing the other is enough. For example,
    // deep-current lists compass but compass does not list deep-current, and the pair still
    // counts.
    val confirmedArchBased = if (archA != null && archB != null) {
        val a = ARCHETYPES[archA]
        // Keys missing from ARCHETYPES make the archetype test false rather than throwing.
        val b = ARCHETYPES[archB]
        if (a != null && b != null) {
            // No archetype lists its own key, so two users of the same archetype never match
            // through this test.
            a.matchesWith.contains(archB) || b.matchesWith.contains(archA)
        } else {
            false
        }
    } else {
        false
    }

    // The score is only computed when both vectors exist; if either is null, the archetype pairing
    // alone decides.
    if (vectorA != null && vectorB != null) {
        val score = getCompatibilityScore(vectorA, vectorB)
        // A score at or above the threshold is a match whatever the archetypes are; below it, a
        // listed archetype pair can still make a match.
        if (score >= SOUL_MATCH_THRESHOLD) return true
        return confirmedArchBased
    }

    // With no vectors and no known archetype pair, the result is false.
    return confirmedArchBased
}

/**
 * Generates a human-readable match reason based on the most aligned psychological axis.
 */
fun getCompatibilityReason(
    vectorA: Map<String, Double>,
    vectorB: Map<String, Double>,
    archetypeA: Archetype,
    archetypeB: Archetype,
): String {
    // Alignment is 10 minus the absolute gap, so the smallest gap ranks first; keys missing from
    // either map read as 0.0. sortedByDescending is stable, so ties keep DIMENSIONS order: for
    // identical vectors every alignment is 10 and "empathy" is chosen.
    val alignments = DIMENSIONS.map { dim ->
        Pair(dim, 10.0 - abs((vectorA[dim] ?: 0.0) - (vectorB[dim] ?: 0.0)))
    }.sortedByDescending { it.second }

    // The "values" fallback applies only if DIMENSIONS were empty.
    val topAxis = alignments.firstOrNull()?.first ?: "values"

    // Only the values and attachment reasons use the archetype names; the other dimensions use
    // fixed "You both" or "Your" wording.
    val reasons = mapOf(
        "values" to "${archetypeA.name} and ${archetypeB.name} care about the same things in life.",
        "attachment" to "${archetypeA.name} and ${archetypeB.name} connect with people in a similar way.",
        "empathy" to "You both notice and care about how others are feeling.",
        "conflict" to "You both handle disagreement in a way the other can work with.",
        "resilience" to "You both bounce back from setbacks in a compatible rhythm.",
        "structure" to "Your pace through life — planned or spontaneous — lines up well.",
        "social" to "Your social energy complements each other nicely.",
        "risk" to "You're aligned on how much uncertainty feels exciting versus stressful.",
    )
    // getValue cannot throw here, because "values" is defined in the same map literal; the
    // fallback covers a top axis with no sentence of its own.
    return reasons[topAxis] ?: reasons.getValue("values")
}
