/*
 * Tests the scoring pipeline with plain JUnit, without Android. Answers are built as RawChoice
 * records, summed through SCORING_MATRIX into raw totals and rescaled onto 0–10. The rescaled
 * vector then drives archetype choice, pair scores, soul matches and reasons. Two helpers build
 * uniform vectors and parse "phase.question.option" keys, so most expectations are written as
 * small edits to a uniform vector.
 */
package com.zenmevo.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chapters engine of Chapters.kt: choices to raw sums, 0–10 vector, archetype, score, soul match and reason. */
class ChaptersEngineTest {
    /**
     * Gives every dimension in DIMENSIONS the same value v.
     */
    private fun all(v: Double) = DIMENSIONS.associateWith { v }
    /**
     * For example, "storm.1.a" becomes RawChoice("storm", 1, "a") with the default timestamp. A
     * key with fewer than three dot-separated parts, or a non-numeric question, throws.
     */
    private fun choice(key: String) = key.split('.').let { RawChoice(it[0], it[1].toInt(), it[2]) }

    @Test
    fun everyOptionOfTheGameIsScored() {
        // Builds every phase, question and option key the chapters offer and requires the matrix
        // keys to be exactly that set. An option with no score fails the test, and so does a
        // matrix entry for an option that no longer exists.
        val keys = CHAPTERS.flatMap { c -> c.questions.flatMap { q -> q.choices.map { "${c.phaseId}.${q.id}.${it.id}" } } }
        assertEquals(SCORING_MATRIX.keys, keys.toSet())
    }

    @Test
    fun rawChoiceFromMapNeedsPhaseQuestionAndOptionOnly() {
        // The question arrives as a Double, and 2.9 is truncated to 2. A timestamp of the wrong
        // type becomes null instead of rejecting the record. A missing phase or option, or a
        // question stored as a String, gives null.
        val ok = mapOf("phaseId" to "storm", "question" to 2.9, "optionId" to "c", "timestamp" to 5L)
        assertEquals(RawChoice("storm", 2, "c", 5L), rawChoiceFromMap(ok))
        assertEquals(RawChoice("storm", 2, "c", null), rawChoiceFromMap(ok + ("timestamp" to "x")))
        assertNull(rawChoiceFromMap(ok - "phaseId"))
        assertNull(rawChoiceFromMap(ok + ("question" to "2")))
        assertNull(rawChoiceFromMap(ok - "optionId"))
    }

    @Test
    fun rawVectorSumsKnownChoicesOnly() {
        assertEquals(all(0.0), calculateRawVector(emptyList()))
        // "morning.1.z" is not in the matrix and adds nothing. The other three choices produce the
        // four non-zero totals below, and every other dimension stays at 0.
        val v = calculateRawVector(listOf("morning.1.a", "morning.2.d", "morning.3.a", "morning.1.z").map(::choice))
        assertEquals(all(0.0) + mapOf("social" to -2.0, "structure" to 3.0, "resilience" to 1.0, "attachment" to -1.0), v)
        // A repeated choice counts each time.
        assertEquals(6.0, calculateRawVector(listOf(choice("storm.1.a"), choice("storm.1.a")))["structure"]!!, 0.0)
    }

    @Test
    fun normalizeRescalesClampsAndRounds() {
        // Each dimension is rescaled over its own raw range. Raw 6 on empathy becomes 5 and raw 3
        // on structure becomes 4.5. Risk 50 is clamped to 10 and resilience -9 to 0. The unknown
        // key "extra" is dropped, so the result has exactly the DIMENSIONS keys.
        val n = normalizeVector(mapOf("empathy" to 6.0, "structure" to 3.0, "risk" to 50.0, "resilience" to -9.0, "extra" to 1.0))
        assertEquals(DIMENSIONS.toSet(), n.keys)
        assertEquals(5.0, n["empathy"]!!, 0.0)
        assertEquals(4.5, n["structure"]!!, 0.0)
        assertEquals(10.0, n["risk"]!!, 0.0)
        assertEquals(0.0, n["resilience"]!!, 0.0)
        // Missing dimensions count as raw 0; social 0 in -7..12 is 3.684..., kept to two decimals.
        val zero = normalizeVector(emptyMap())
        assertEquals(1.25, zero["empathy"]!!, 0.0)
        assertEquals(0.0, zero["values"]!!, 0.0)
        assertEquals(3.68, n["social"]!!, 0.0)
        // calculatePsychVector is the same as normalizing the raw sum.
        assertEquals(normalizeVector(calculateRawVector(listOf(choice("evening.2.a")))), calculatePsychVector(listOf(choice("evening.2.a"))))
        // The table spans what the game can give: conflict -4 (both storm avoidances) is 0, -3 is above it; risk 10 is 10, 9 below.
        assertEquals(0.0, calculatePsychVector(listOf("storm.1.c", "storm.2.d").map(::choice))["conflict"]!!, 0.0)
        // Raw -3 is one point above the floor of -4, and 1.11 means conflict's span is nine raw
        // points. In the same way, one point below the risk maximum costs 0.67, a span of fifteen.
        assertEquals(1.11, calculatePsychVector(listOf(choice("storm.2.d")))["conflict"]!!, 0.0)
        val bold = listOf("morning.2.a", "crossroads.1.a", "crossroads.2.a", "storm.1.d", "stranger.1.a", "stranger.2.a", "evening.1.d").map(::choice)
        assertEquals(10.0, calculatePsychVector(bold)["risk"]!!, 0.0)
        assertEquals(9.33, calculatePsychVector(bold.dropLast(1))["risk"]!!, 0.0)
    }

    @Test
    fun effectiveVectorPrefersChoicesThenStoredVectorThenArchetype() {
        val choices = listOf(choice("morning.1.c"))
        val stored = all(5.0)
        val p = UserProfile(rawChoices = choices, psychVector = stored, archetype = "harbor")
        // When choices exist, they win over both the stored vector and the archetype.
        assertEquals(calculatePsychVector(choices), getEffectiveVector(p))
        // With no choices, a stored vector already within 0..10 is returned unchanged.
        assertEquals(stored, getEffectiveVector(p.copy(rawChoices = emptyList())))
        // A stored vector with a value beyond 0..10 holds raw sums and is rescaled, a small negative one too.
        val raw = mapOf("structure" to 14.0, "social" to -2.0)
        assertEquals(normalizeVector(raw), getEffectiveVector(p.copy(rawChoices = emptyList(), psychVector = raw)))
        val legacy = mapOf("structure" to 3.0, "social" to -2.0)
        assertEquals(normalizeVector(legacy), getEffectiveVector(p.copy(rawChoices = emptyList(), psychVector = legacy)))
        // The archetype's centroid is used only when there are no choices and no stored vector. An
        // unknown archetype, or none at all, gives null.
        assertEquals(ARCHETYPES.getValue("harbor").centroid, getEffectiveVector(p.copy(rawChoices = emptyList(), psychVector = null)))
        assertNull(getEffectiveVector(UserProfile(archetype = "nope")))
        assertNull(getEffectiveVector(UserProfile()))
    }

    @Test
    fun archetypeIsTheNearestCentroid() {
        // Every centroid has to map back to its own archetype, which also requires all centroids
        // to differ.
        ARCHETYPES.values.forEach { assertEquals(it.key, determineArchetype(it.centroid).key) }
        // Halfway between spark and river (listed last) both are nearest: the one listed first wins.
        val (spark, river) = listOf("spark", "river").map { ARCHETYPES.getValue(it).centroid }
        assertEquals("spark", determineArchetype(DIMENSIONS.associateWith { (spark[it]!! + river[it]!!) / 2 }).key)
        // A NaN vector has to raise IllegalStateException rather than yield some archetype.
        assertTrue(runCatching { determineArchetype(all(Double.NaN)) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun scoreIsWeightedDistanceClampedTo0To100() {
        assertEquals(100, getCompatibilityScore(all(3.0), all(3.0)))
        // Dimensions missing from a vector count as 0, so all zeros against an empty map scores a
        // full 100.
        assertEquals(100, getCompatibilityScore(all(0.0), emptyMap()))
        // A single gap of 4 on values costs 18 points.
        assertEquals(82, getCompatibilityScore(all(5.0), all(5.0) + ("values" to 9.0)))
        // The values gap weighs more than the same gap on risk.
        assertTrue(getCompatibilityScore(all(5.0), all(5.0) + ("risk" to 9.0)) > 82)
        // A gap of 10 on every axis already scores 0, and larger gaps stay at 0 instead of going
        // negative.
        assertEquals(0, getCompatibilityScore(all(0.0), all(10.0)))
        assertEquals(0, getCompatibilityScore(all(0.0), all(30.0)))
    }

    @Test
    fun soulMatchByScoreOrByEitherArchetypeListingTheOther() {
        // An equal gap of 4 on every axis scores exactly 60, of 4.1 scores 59.
        assertTrue(isSoulMatch(all(5.0), all(9.0), null, null))
        assertFalse(isSoulMatch(all(5.0), all(9.1), null, null))
        val far = all(10.0)
        // Vectors this far apart still match when the archetype pair is listed, in either order.
        // The pair compass and spark is not listed, and an unknown key matches nothing.
        assertTrue(isSoulMatch(all(0.0), far, "gentle-storm", "mountain"))
        assertTrue(isSoulMatch(all(0.0), far, "mountain", "gentle-storm"))
        assertFalse(isSoulMatch(all(0.0), far, "compass", "spark"))
        assertFalse(isSoulMatch(all(0.0), far, "nope", "mountain"))
        // Without both vectors only the archetypes decide.
        assertTrue(isSoulMatch(null, far, "compass", "river"))
        assertFalse(isSoulMatch(all(1.0), null, "compass", "spark"))
    }

    @Test
    fun reasonNamesTheClosestAxis() {
        val compass = ARCHETYPES.getValue("compass")
        val river = ARCHETYPES.getValue("river")
        // When every gap is zero, the empathy sentence is returned, so a tie goes to empathy. This
        // sentence does not name the archetypes.
        assertEquals("You both notice and care about how others are feeling.", getCompatibilityReason(all(5.0), all(5.0), compass, river))
        // Only values matches exactly, and every other gap is 10, so values is the closest axis.
        // Its sentence names both archetypes by their display names.
        assertEquals(
            "The Compass and The River care about the same things in life.",
            getCompatibilityReason(all(0.0) + ("values" to 5.0), all(10.0) + ("values" to 5.0), compass, river),
        )
        // Attachment has a gap of 7 while every other axis has 9, so attachment is closest.
        assertEquals(
            "The Compass and The River connect with people in a similar way.",
            getCompatibilityReason(all(0.0) + ("attachment" to 2.0), all(9.0), compass, river),
        )
        // Risk has a gap of 1 against 9 on every other axis.
        assertEquals(
            "You're aligned on how much uncertainty feels exciting versus stressful.",
            getCompatibilityReason(all(0.0) + ("risk" to 8.0), all(9.0), compass, river),
        )
    }
}
