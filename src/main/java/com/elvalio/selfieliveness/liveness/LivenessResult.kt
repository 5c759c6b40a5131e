package com.elvalio.selfieliveness.liveness

/**
 * A list or path left unset defaults to empty or null.
 */
data class LivenessResult(
    val passed: Boolean,
    val sessionSeed: Int,
    val stepsIssued: List<String>,
    val selfiePath: String? = null,
    val reactionMs: List<Long> = emptyList(),
    val failReason: String? = null,
)
