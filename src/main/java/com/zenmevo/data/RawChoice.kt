package com.zenmevo.data

/**
 * A single captured choice: the option picked for a question in a phase.
 * `timestamp` is optional.
 */
data class RawChoice(
    val phaseId: String,
    val question: Int,
    val optionId: String,
    val timestamp: Long? = null,
) {
    /**
     * A null timestamp is still included, as a key mapped to null.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "phaseId" to phaseId,
        "question" to question,
        "optionId" to optionId,
        "timestamp" to timestamp,
    )
}
