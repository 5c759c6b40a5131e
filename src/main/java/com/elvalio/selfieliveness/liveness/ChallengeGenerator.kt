package com.elvalio.selfieliveness.liveness

import kotlin.random.Random

/**
 * Generates a randomized [Challenge]: 3–5 head turns (unless a count is given) followed by a smile.
 *  - no head-turn action occurs twice in a row, and
 *  - up to 8 attempts are made to avoid repeating the immediately preceding challenge.
 */
class ChallengeGenerator(
    private val random: Random = Random.Default,
    private val headPool: List<LivenessAction> = listOf(
        LivenessAction.TURN_LEFT,
        LivenessAction.TURN_RIGHT,
        LivenessAction.TURN_UP,
    ),
) {
    private var previous: List<LivenessAction>? = null

    fun generate(headTurnCount: Int? = null): Challenge {
        repeat(8) {
            val count = headTurnCount ?: (3 + random.nextInt(3)) // 3..5 turns
            val turns = ArrayList<LivenessAction>(count)
            var prev: LivenessAction? = null
            repeat(count) {
                // Excluding the last pick needs at least two actions in headPool once count
                // exceeds one.
                val next = headPool.filter { it != prev }
                val pick = next[random.nextInt(next.size)]
                turns.add(pick)
                prev = pick
            }
            val steps = turns + LivenessAction.SMILE
            // List equality rejects only an exact repeat of the previous sequence.
            if (steps != previous) {
                previous = steps
                // Seed is in 0 until Int.MAX_VALUE.
                return Challenge(random.nextInt(Int.MAX_VALUE), steps)
            }
        }
        // Fallback after repeated collisions with the previous challenge.
        val steps = headPool + LivenessAction.SMILE
        // Recorded like any other result; this fallback ignores headTurnCount.
        previous = steps
        return Challenge(random.nextInt(Int.MAX_VALUE), steps)
    }
}
