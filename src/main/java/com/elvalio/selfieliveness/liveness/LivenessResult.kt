/*
 * Holds the outcome of one liveness session, and maps each LivenessAction to the string resource
 * for its on-screen prompt.
 */
package com.elvalio.selfieliveness.liveness

import androidx.annotation.StringRes
import com.elvalio.selfieliveness.R

/**
 * Only passed, sessionSeed and stepsIssued are required; selfiePath, reactionMs and failReason
 * default to null or empty.
 */
data class LivenessResult(
    val passed: Boolean,
    val sessionSeed: Int,
    val stepsIssued: List<String>,
    val selfiePath: String? = null,
    val reactionMs: List<Long> = emptyList(),
    val failReason: String? = null,
)

@StringRes
fun LivenessAction.promptRes(): Int = when (this) {
    LivenessAction.TURN_LEFT -> R.string.selfie_prompt_turn_left
    LivenessAction.TURN_RIGHT -> R.string.selfie_prompt_turn_right
    LivenessAction.TURN_UP -> R.string.selfie_prompt_turn_up
    LivenessAction.BLINK -> R.string.selfie_prompt_blink
    LivenessAction.SMILE -> R.string.selfie_prompt_smile
}
