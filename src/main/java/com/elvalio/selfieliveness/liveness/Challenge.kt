package com.elvalio.selfieliveness.liveness

/**
 * A randomized liveness challenge: an ordered sequence of [steps] (head turns, then a smile)
 * plus a random [seed] generated with it.
 */
data class Challenge(val seed: Int, val steps: List<LivenessAction>) {
    /**
     * Built from enum constant names, so renaming an action changes these strings.
     */
    val stepNames: List<String> get() = steps.map { it.name }
}
