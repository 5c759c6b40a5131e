package com.elvalio.selfieliveness.liveness

/**
 * Tunable thresholds and feature flags for the liveness engine.
 *
 * All angle values are in **degrees**.
 */
data class LivenessConfig(

    // ── Head-turn motion (TURN_LEFT, TURN_RIGHT, TURN_UP) ─────────────────────────────────────

    /** Minimum |yaw| in degrees required to register a yaw turn. */
    val yawTurnThreshold: Float = 20f,

    /** Minimum |pitch| in degrees required to register a pitch turn. */
    val pitchTurnThreshold: Float = 18f,

    // ── Centering ──────────────────────────────────────────────────────────────────────────────────

    /** Maximum |yaw| in degrees treated as "face is centred". */
    val centerYawTolerance: Float = 12f,

    /** Same as [centerYawTolerance] but for pitch (vertical centring). */
    val centerPitchTolerance: Float = 12f,

    // ── Sustain frames (hysteresis / noise suppression) ───────────────────────────────────────────

    /** Consecutive frames the detected pose must satisfy a threshold before it counts. */
    val poseSustainFrames: Int = 2,

    /** Consecutive frames of "face centred" needed before centring counts. */
    val centerSustainFrames: Int = 3,

    /** Consecutive frames of stable framing needed during alignment. */
    val alignSustainFrames: Int = 6,

    // ── Eye / smile classification ────────────────────────────────────────────────────────────────

    /** Eye-open probability below which an eye is treated as closed. */
    val blinkClosedThreshold: Float = 0.35f,

    /**
     * Eye-open probability above which an eye is treated as open. Keeping it above
     * [blinkClosedThreshold] leaves a dead-band between the two states.
     */
    val blinkOpenThreshold: Float = 0.55f,

    /** Maximum head movement in degrees allowed while blinking. */
    val blinkHeadStillDeg: Float = 9f,

    /** Time in milliseconds a blink must be held. */
    val blinkHoldMs: Long = 600L,

    /** Minimum smiling probability for a frame to count as a smile. */
    val smileThreshold: Float = 0.5f,

    /** Smiling probability must stay below this value for the face to count as neutral. */
    val neutralSmileMax: Float = 0.4f,

    /** Consecutive frames needed for the eyes to settle. */
    val settleSustainFrames: Int = 5,

    // ── Face framing / quality gates ──────────────────────────────────────────────────────────────

    /** Maximum allowed offset of the face centre from the image centre, as a fraction. */
    val faceCenterTolerance: Float = 0.24f,

    /** Minimum face bounding-box width as a fraction of frame width. */
    val minFaceWidthRatio: Float = 0.22f,

    /** Maximum face bounding-box width as a fraction of frame width. */
    val maxFaceWidthRatio: Float = 0.92f,

    // ── Timing / budget knobs ─────────────────────────────────────────────────────────────────────

    /** Time in milliseconds a step may take before it expires. */
    val stepTimeoutMs: Long = 7000L,

    /** Grace period in milliseconds after the face is lost. */
    val faceLostGraceMs: Long = 1500L,

    /** Minimum time in milliseconds after a step starts before a response is accepted. */
    val minReactionMs: Long = 150L,

    // ── Motion progression ────────────────────────────────────────────────────────────────────────

    /** When `true`, a turn must be seen progressing before it is credited. */
    val requireMotionProgression: Boolean = false,

    /** Minimum number of frames of turn progression. */
    val minTurnProgressionFrames: Int = 1,

    /** Degrees of movement toward the target that count as the motion having started. */
    val motionStartedThreshold: Float = 8f,

    /** When `true`, a move in the wrong direction is checked strictly. */
    val strictWrongMove: Boolean = true,

    /** Degrees of yaw toward the wrong side that count as "moved the wrong way". */
    val wrongMoveCrossThreshold: Float = 30f,

    /** Consecutive frames the wrong move must be held to confirm it. */
    val wrongMoveSustainFrames: Int = 2,

    // ── Phone-shake guard ─────────────────────────────────────────────────────────────────────────

    /** When `true`, accelerometer and gyroscope readings are monitored for phone shake. */
    val motionGuardEnabled: Boolean = true,

    /** Accelerometer magnitude above which a sample counts as shaking. */
    val shakeAccelThreshold: Float = 7f,

    /** Gyroscope magnitude above which a sample counts as shaking. */
    val shakeGyroThreshold: Float = 4.5f,

    /** Consecutive shaking samples required before shake is flagged. */
    val shakeSustainSamples: Int = 6,

    // ── Auto fill-light ─────────────────────────────────────────────────────────────────────────

    /** When `true`, the fill light is switched on automatically in low light. */
    val autoFillLight: Boolean = true,

    /** Mean frame luma (0–255) below which a frame counts as low-light. */
    val fillLightLumaThreshold: Float = 95f,

    /** Consecutive low-light frames required before fill-light switches on. */
    val fillLightSustainFrames: Int = 5,

    // ── Pre-liveness quality gate ──────────────────────────────────────────────────────────────

    /** When `true`, the face must be properly lit before the challenge starts. */
    val requireLighting: Boolean = true,

    /** When `true`, the face must be clear of glasses before the challenge starts. */
    val requireNoEyewear: Boolean = true,

    /** When `true`, the face must be clear of a facemask before the challenge starts. */
    val requireNoMask: Boolean = false,

    // ── Retry budget ──────────────────────────────────────────────────────────────────────────────

    /** Maximum number of liveness attempts. */
    val maxRetries: Int = 5,

    /** Minimum number of head-turn challenges per session. */
    val minHeadTurns: Int = 3,

    /**
     * Maximum number of head-turn challenges per session.
     * Keep `minHeadTurns ≤ maxHeadTurns`.
     */
    val maxHeadTurns: Int = 4,

    /** When `true`, the session fails if the tracked face changes mid-session. */
    val failOnFaceChange: Boolean = false,

    // ── Out-of-frame gate ─────────────────────────────────────────────────────────────────────────

    /** When `true`, the session fails if the face leaves the frame during the challenge. */
    val failOnFaceOutOfFrame: Boolean = true,

    /** Out-of-frame margin for the face centre, as a fraction. */
    val outOfFrameCenterTolerance: Float = 0.32f,

    /** Minimum face width as a fraction of frame width below which the face counts as out of frame. */
    val outOfFrameMinWidth: Float = 0.15f,

    /** Consecutive out-of-frame frames required before the gate trips. */
    val outOfFrameSustainFrames: Int = 3,
)
