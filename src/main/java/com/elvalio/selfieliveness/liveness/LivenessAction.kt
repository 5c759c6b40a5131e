package com.elvalio.selfieliveness.liveness

/**
 * The actions a liveness challenge can request.
 */
enum class LivenessAction {
    TURN_LEFT,
    TURN_RIGHT,
    TURN_UP,
    BLINK,
    SMILE;

    /**
     * BLINK and SMILE are the only actions that are not head turns.
     */
    val isHeadTurn: Boolean get() = this == TURN_LEFT || this == TURN_RIGHT || this == TURN_UP
}
