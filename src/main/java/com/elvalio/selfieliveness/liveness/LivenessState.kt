/*
 * Declares the liveness flow's stages, from IDLE through CAPTURING to SUCCESS or FAILED.
 */
package com.elvalio.selfieliveness.liveness

enum class LivenessState { IDLE, INITIALIZING, ALIGNING, PROMPT, CENTERING, SETTLING,
    CAPTURING, SUCCESS, FAILED }
