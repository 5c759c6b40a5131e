package com.elvalio.selfieliveness.liveness

import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The single source of truth for the liveness flow, modelled as an explicit state
 * machine whose state is exposed directly.
 *
 * Call [start] once, then feed [onSignal] (per vision frame) and [onMotion] (per IMU
 * sample). State changes are delivered through [onChanged]; terminal results are read
 * from [state] / [result].
 */
class LivenessController(
    private val config: LivenessConfig = LivenessConfig(),
    private val generator: ChallengeGenerator = ChallengeGenerator(),
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val capture: suspend () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    var state: LivenessState = LivenessState.IDLE
        private set
    var alignmentIssue: AlignmentIssue = AlignmentIssue.NO_FACE
        private set
    /** True once the adaptive screen fill-light has been turned on. */
    var fillLightActive: Boolean = false
        private set

    /** The random challenge for this session. */
    lateinit var challenge: Challenge
        private set
    /** Zero-based index of the step currently being prompted / settled. */
    var stepIndex: Int = 0
        private set
    var result: LivenessResult? = null
        private set
    var retryCount: Int = 0
        private set

    /** The action the user must currently perform, or null when not prompting one. */
    val currentAction: LivenessAction?
        get() = if (state == LivenessState.PROMPT && stepIndex < challenge.steps.size)
            challenge.steps[stepIndex] else null
    val totalSteps: Int get() = challenge.steps.size
    /** True only when a failed session still has retries left. */
    val canRetry: Boolean get() = state == LivenessState.FAILED && retryCount < config.maxRetries

    /** A random head-turn count between the configured min (at least 1) and max. */
    private fun randomHeadTurnCount(): Int {
        val lo = config.minHeadTurns.coerceAtLeast(1)
        val hi = config.maxHeadTurns.coerceAtLeast(lo)
        // With min 1 and max 3, nextInt(3) yields 0..2, giving 1..3 turns. If max is below min, hi
        // equals lo and the count is always lo.
        return lo + Random.nextInt(hi - lo + 1)
    }

    // Per-step tracking.
    private var stepPromptMs = 0L
    // Anti-cheat accumulators.
    private var poseHold = 0
    private var intermediateFrames = 0
    private var centerHold = 0
    private var alignHold = 0
    private var wrongHold = 0
    private var settleHold = 0
    private var eyesClosedSinceMs = 0L
    // Filtered head-movement speed (deg/frame) + face presence.
    private var prevYaw: Float? = null
    private var prevPitch: Float? = null
    // A value of 999 means "no previous frame". It always exceeds the blink stillness limit, so
    // detectBlink rejects frames until a real delta exists.
    private var headDeltaDeg = 999f
    private var lastFaceMs = 0L
    // Device motion + tracking id + geometry + light.
    private var shakeSamples = 0
    private var shaking = false
    private var trackingId: Int? = null
    private var dimFrames = 0
    private var outFrames = 0
    // Latencies of completed steps (ms), surfaced in the result.
    private val reactionMs = ArrayList<Long>()

    fun start() {
        if (state != LivenessState.IDLE) return
        retryCount = 0
        resetSessionState()
        // The challenge must be assigned before setState, because setState's log message reads
        // challenge.steps and that string is built even when debugLog is off.
        challenge = generator.generate(randomHeadTurnCount())
        lastFaceMs = clock()
        setState(LivenessState.ALIGNING)
    }

    fun onSignal(s: FaceSignal) {
        maybeActivateFillLight(s)
        updateHeadSpeed(s)
        when (state) {
            LivenessState.ALIGNING -> handleAligning(s)
            LivenessState.PROMPT -> handlePrompt(s)
            LivenessState.CENTERING -> handleCentering(s)
            LivenessState.SETTLING -> handleSettling(s)
            else -> Unit
        }
    }

    /** IMU sample magnitudes (accelerometer and gyroscope). */
    fun onMotion(accelMag: Float, gyroMag: Float) {
        // Only genuinely at-risk once the user is performing an action. Ignore motion
        // while positioning (ALIGNING) so it never blocks the initial start.
        val guarded = state == LivenessState.PROMPT
            || state == LivenessState.CENTERING
            || state == LivenessState.SETTLING
        // Motion is only tracked in action phases. Resetting here means shakes during ALIGNING
        // never carry into the first prompt.
        if (!guarded) { shakeSamples = 0; shaking = false; return }
        shaking = accelMag > config.shakeAccelThreshold || gyroMag > config.shakeGyroThreshold
        if (shaking) {
            // shakeSamples counts consecutive shaking samples. A single calm sample starts the
            // count over.
            shakeSamples++
            if (shakeSamples >= config.shakeSustainSamples) finishFailure(LivenessFailure.DEVICE_MOTION)
        } else {
            shakeSamples = 0
        }
    }

    private fun maybeActivateFillLight(s: FaceSignal) {
        if (!config.autoFillLight || fillLightActive) return
        val luma = s.faceLuma
        if (s.hasSingleFace && luma != null && luma < config.fillLightLumaThreshold) {
            // The frames must be consecutive and dim. Once the fill-light is on it stays on until
            // resetSessionState.
            if (++dimFrames >= config.fillLightSustainFrames) {
                fillLightActive = true
                onChanged()
            }
        } else {
            dimFrames = 0
        }
    }

    /** Per-frame head-movement speed (deg/frame), for stillness checks (e.g. blink). */
    private fun updateHeadSpeed(s: FaceSignal) {
        if (s.hasSingleFace) {
            val py = prevYaw; val pp = prevPitch
            if (py != null && pp != null) {
                headDeltaDeg = max(abs(s.yaw - py), abs(s.pitch - pp))
            }
            prevYaw = s.yaw; prevPitch = s.pitch
        } else {
            prevYaw = null; prevPitch = null; headDeltaDeg = 999f
        }
    }

    // --- alignment -----------------------------------------------------------

    private fun handleAligning(s: FaceSignal) {
        val issue = alignmentOf(s)
        if (issue != AlignmentIssue.OK) {
            alignHold = 0
            setIssue(issue)
            return
        }
        alignHold++
        setIssue(AlignmentIssue.OK)
        // beginStep requires alignSustainFrames consecutive OK frames. Any issue resets alignHold
        // to 0.
        if (alignHold >= config.alignSustainFrames) beginStep(0)
    }

    private fun alignmentOf(s: FaceSignal): AlignmentIssue {
        // The checks run in this order, and only the first failing one is reported.
        if (s.faceCount == 0) return AlignmentIssue.NO_FACE
        if (s.faceCount > 1) return AlignmentIssue.MULTIPLE_FACES
        s.faceWidthRatio?.let {
            if (it < config.minFaceWidthRatio) return AlignmentIssue.TOO_FAR
            if (it > config.maxFaceWidthRatio) return AlignmentIssue.TOO_CLOSE
        }
        val cx = s.faceCenterXRatio; val cy = s.faceCenterYRatio
        // When either centre coordinate is null, the centring check is skipped during alignment.
        if (cx != null && cy != null &&
            (abs(cx - 0.5f) > config.faceCenterTolerance || abs(cy - 0.5f) > config.faceCenterTolerance)) {
            return AlignmentIssue.OFF_CENTER
        }
        if (config.requireNoEyewear) {
            if (s.eyewear == EyewearHint.SUNGLASSES) return AlignmentIssue.SUNGLASSES
            if (s.eyewear == EyewearHint.GLARE) return AlignmentIssue.GLARE
        }
        if (config.requireNoMask && s.mask == MaskHint.POSSIBLE) return AlignmentIssue.MASK
        if (config.requireLighting) {
            when (s.lighting) {
                LightingQuality.TOO_DARK -> return AlignmentIssue.TOO_DARK
                LightingQuality.TOO_BRIGHT -> return AlignmentIssue.TOO_BRIGHT
                LightingQuality.LOW_CONTRAST -> return AlignmentIssue.LOW_CONTRAST
                else -> Unit
            }
        }
        return AlignmentIssue.OK
    }

    // --- step handling -------------------------------------------------------

    private var promptFrame = 0

    private fun beginStep(index: Int) {
        stepIndex = index
        stepPromptMs = clock()
        poseHold = 0; intermediateFrames = 0; wrongHold = 0; eyesClosedSinceMs = 0L
        // Clearing the previous pose puts headDeltaDeg back at 999, so a blink cannot count until
        // two consecutive single-face frames have been seen in this step.
        prevYaw = null; prevPitch = null; headDeltaDeg = 999f
        lastFaceMs = clock()
        promptFrame = 0
        dlog("BEGIN step ${index + 1}/${challenge.steps.size}: ${challenge.steps[index]}  " +
            "(yawT=${config.yawTurnThreshold.toInt()} pitchT=${config.pitchTurnThreshold.toInt()} " +
            "poseSustain=${config.poseSustainFrames} motionProg=${config.requireMotionProgression})")
        setState(LivenessState.PROMPT)
    }

    private fun handlePrompt(s: FaceSignal) {
        if (!presenceOk(s)) return
        // The timeout is only checked after presenceOk passes. While the face is missing, the
        // face-lost grace decides the outcome instead.
        if (clock() - stepPromptMs > config.stepTimeoutMs) {
            finishFailure(LivenessFailure.TIMEOUT); return
        }
        val a = challenge.steps[stepIndex]

        // Strict mode: a sustained wrong move ends the session immediately.
        if (config.strictWrongMove) {
            // wrongHold counts consecutive wrong frames, so a brief overshoot does not end the
            // session.
            if (isWrongMove(s, a)) {
                if (++wrongHold >= config.wrongMoveSustainFrames) {
                    finishFailure(LivenessFailure.WRONG_MOVE); return
                }
            } else wrongHold = 0
        }

        // Don't let step progress completed during a (small/brief) shake count — the
        // sustained-shake check decides if motion is unacceptable.
        if (shaking) {
            dlog("PROMPT ${a}: blocked by shaking")
            return
        }

        val done = when (a) {
            LivenessAction.BLINK -> detectBlink(s)
            LivenessAction.SMILE -> detectSmile(s)
            else -> detectTurn(s, a)
        }
        // Because of the short-circuit, promptFrame only advances while debugLog is on. It logs
        // every third prompt frame.
        if (debugLog && ++promptFrame % 3 == 0) {
            dlog("PROMPT ${a} yaw=${s.yaw.toInt()} pitch=${s.pitch.toInt()} | eyeMin=${s.minEyeOpenProb} " +
                "eyeMax=${s.maxEyeOpenProb} smile=${s.smileProb} | poseHold=$poseHold " +
                "interm=$intermediateFrames wrongHold=$wrongHold head\u0394=${headDeltaDeg.toInt()} done=$done")
        }
        if (done && passesMotionChecks(a)) completeStep()
    }

    /** Reject implausibly-fast completion, or a turn without progression, before accepting a step. */
    private fun passesMotionChecks(action: LivenessAction): Boolean {
        // A completion faster than minReactionMs fails the whole session rather than waiting,
        // because this check runs only once a detector reports done.
        if (clock() - stepPromptMs < config.minReactionMs) {
            finishFailure(LivenessFailure.UNNATURAL_MOTION); return false
        }
        if (action.isHeadTurn && config.requireMotionProgression &&
            intermediateFrames < config.minTurnProgressionFrames) {
            finishFailure(LivenessFailure.UNNATURAL_MOTION); return false
        }
        return true
    }

    /**
     * A "wrong" move is a full turn opposite to the requested one, or a head turn on
     * the other axis reaching the cross threshold.
     */
    private fun isWrongMove(s: FaceSignal, a: LivenessAction): Boolean {
        val yT = config.yawTurnThreshold; val pT = config.pitchTurnThreshold
        val cross = config.wrongMoveCrossThreshold
        return when (a) {
            // Only a strong head turn is "wrong" during a blink/smile — incidental
            // cross-axis drift (and the side effect of the action itself) isn't.
            LivenessAction.BLINK, LivenessAction.SMILE -> abs(s.yaw) >= cross || abs(s.pitch) >= cross
            LivenessAction.TURN_LEFT -> s.yaw <= -yT || abs(s.pitch) >= cross
            LivenessAction.TURN_RIGHT -> s.yaw >= yT || abs(s.pitch) >= cross
            LivenessAction.TURN_UP -> s.pitch <= -pT || abs(s.yaw) >= cross
        }
    }

    /**
     * Detect a head turn toward the prompted direction, sustained for the configured
     * frames; sub-threshold frames are counted as motion progression.
     */
    private fun detectTurn(s: FaceSignal, a: LivenessAction): Boolean {
        val (progress, threshold) = when (a) {
            LivenessAction.TURN_LEFT -> s.yaw to config.yawTurnThreshold
            // A right turn is negative yaw, so negating it lets one ">= threshold" test serve both
            // directions. With a 20° threshold, yaw -25 gives progress 25, which counts.
            LivenessAction.TURN_RIGHT -> -s.yaw to config.yawTurnThreshold
            LivenessAction.TURN_UP -> s.pitch to config.pitchTurnThreshold
            else -> -999f to 999f
        }
        // Count sub-threshold progress toward the turn (anti-teleport).
        if (progress >= config.motionStartedThreshold && progress < threshold) intermediateFrames++

        return if (progress >= threshold) {
            // poseHold counts consecutive frames at or past the threshold. One frame below it
            // resets the count.
            ++poseHold >= config.poseSustainFrames
        } else {
            poseHold = 0
            false
        }
    }

    /** Blink: both eyes (max open probability) below the closed threshold for blinkHoldMs. */
    private fun detectBlink(s: FaceSignal): Boolean {
        // A missing eye probability leaves eyesClosedSinceMs untouched, so a closed-eye run
        // survives a frame without eye data.
        val maxEye = s.maxEyeOpenProb ?: return false
        // Require a still head: a blink-shaped signal during a real head turn is rejected.
        if (headDeltaDeg > config.blinkHeadStillDeg) {
            eyesClosedSinceMs = 0L; return false
        }
        return if (maxEye < config.blinkClosedThreshold) {
            // The first closed frame stamps the time. For example, with blinkHoldMs 100 and eyes
            // closed at 1000, the blink passes at the first frame at or after 1100.
            if (eyesClosedSinceMs == 0L) eyesClosedSinceMs = clock()
            (clock() - eyesClosedSinceMs) >= config.blinkHoldMs
        } else {
            eyesClosedSinceMs = 0L; false
        }
    }

    private fun detectSmile(s: FaceSignal): Boolean {
        val smile = s.smileProb ?: return false
        return if (smile >= config.smileThreshold) {
            ++poseHold >= config.poseSustainFrames
        } else {
            poseHold = 0; false
        }
    }

    private fun completeStep() {
        dlog("step ${stepIndex + 1} DONE in ${clock() - stepPromptMs}ms")
        // Latency is measured from the start of the prompt, after any centering, to the moment of
        // completion.
        reactionMs.add(clock() - stepPromptMs)
        val next = stepIndex + 1
        // stepPromptMs is reused as the start time for the CENTERING or SETTLING timeout.
        // beginStep sets it again when the next prompt starts.
        stepPromptMs = clock()
        lastFaceMs = clock()
        // stepIndex is advanced before CENTERING, so handleCentering's beginStep(stepIndex)
        // prompts the next action. After the last action, SETTLING follows instead.
        if (next >= challenge.steps.size) {
            settleHold = 0
            setState(LivenessState.SETTLING)
        } else {
            stepIndex = next
            centerHold = 0
            setState(LivenessState.CENTERING)
        }
    }

    /** Hold-steady-and-centered gate after all actions complete, before auto-capture. */
    private fun handleSettling(s: FaceSignal) {
        if (!presenceOk(s)) return
        if (clock() - stepPromptMs > config.stepTimeoutMs) { finishFailure(LivenessFailure.TIMEOUT); return }
        // A missing eye probability counts as open and a missing smile as neutral. The face
        // centre, however, must be present to pass.
        val eyesOpen = (s.avgEyeOpenProb ?: 1f) > config.blinkOpenThreshold
        val neutral = (s.smileProb ?: 0f) < config.neutralSmileMax
        val headNeutral = abs(s.yaw) <= config.centerYawTolerance &&
            abs(s.pitch) <= config.centerPitchTolerance
        val cx = s.faceCenterXRatio; val cy = s.faceCenterYRatio
        val centered = cx != null && cy != null &&
            abs(cx - 0.5f) <= config.faceCenterTolerance && abs(cy - 0.5f) <= config.faceCenterTolerance
        if (eyesOpen && neutral && headNeutral && centered) {
            settleHold++
            setIssue(AlignmentIssue.OK)
            if (settleHold >= config.settleSustainFrames) doCapture()
        } else {
            settleHold = 0
            setIssue(AlignmentIssue.NOT_CENTERED)
        }
    }

    private fun handleCentering(s: FaceSignal) {
        if (!presenceOk(s)) return
        if (clock() - stepPromptMs > config.stepTimeoutMs) {
            finishFailure(LivenessFailure.TIMEOUT); return
        }
        val centered = abs(s.yaw) <= config.centerYawTolerance && abs(s.pitch) <= config.centerPitchTolerance
        if (centered) {
            centerHold++
            setIssue(AlignmentIssue.OK)
            if (centerHold >= config.centerSustainFrames) beginStep(stepIndex)
        } else {
            centerHold = 0
            setIssue(AlignmentIssue.NOT_CENTERED)
        }
    }

    /** Face loss (with grace), face identity change, multi-face, sustained out-of-frame. */
    private fun presenceOk(s: FaceSignal): Boolean {
        // During PROMPT, CENTERING and SETTLING a second face fails at once, whereas ALIGNING only
        // reports it as an issue.
        if (s.faceCount > 1) { finishFailure(LivenessFailure.MULTIPLE_FACES); return false }
        if (s.faceCount == 0) {
            // Grace is measured from the last frame with a face, or from the start of the session,
            // step or phase, whichever was latest.
            if (clock() - lastFaceMs > config.faceLostGraceMs) finishFailure(LivenessFailure.FACE_LOST)
            return false
        }
        lastFaceMs = clock()

        if (config.failOnFaceChange) {
            s.trackingId?.let { id ->
                val anchor = trackingId
                // The first non-null tracking id seen anchors the session. Only resetSessionState
                // clears it, so the anchor persists across steps.
                if (anchor == null) trackingId = id
                else if (id != anchor) { finishFailure(LivenessFailure.FACE_CHANGED); return false }
            }
        }
        if (config.failOnFaceOutOfFrame) {
            val cx = s.faceCenterXRatio; val cy = s.faceCenterYRatio; val w = s.faceWidthRatio
            // A null centre or width never counts as out of frame. outFrames must reach the limit
            // on consecutive frames.
            val out = (cx != null && abs(cx - 0.5f) > config.outOfFrameCenterTolerance) ||
                (cy != null && abs(cy - 0.5f) > config.outOfFrameCenterTolerance) ||
                (w != null && w < config.outOfFrameMinWidth)
            if (out) {
                if (++outFrames >= config.outOfFrameSustainFrames) {
                    finishFailure(LivenessFailure.FACE_OUT_OF_FRAME); return false
                }
            } else outFrames = 0
        }
        return true
    }

    private fun doCapture() {
        // State moves to CAPTURING before the coroutine starts, so later frames fall through
        // onSignal's else branch and cannot launch a second capture.
        setState(LivenessState.CAPTURING)
        scope.launch {
            val path = try {
                capture()
            } catch (e: Exception) {
                if (state == LivenessState.CAPTURING) finishFailure(LivenessFailure.CAPTURE_ERROR)
                return@launch
            }
            // A cancel during the capture has already ended the session, so its late result is dropped.
            if (state != LivenessState.CAPTURING) return@launch
            try {
                if (path == null) {
                    finishFailure(LivenessFailure.CAPTURE_ERROR)
                } else {
                    // toList() stores a copy, so a later reset or restart does not change the
                    // stored reaction times.
                    result = LivenessResult(true, challenge.seed, challenge.stepNames, path, reactionMs.toList())
                    setState(LivenessState.SUCCESS)
                }
            } catch (e: Exception) {
                finishFailure(LivenessFailure.CAPTURE_ERROR)
            }
        }
    }

    private fun finishFailure(reason: LivenessFailure) {
        dlog("FAIL $reason at step ${stepIndex + 1}/${challenge.steps.size} state=$state")
        result = LivenessResult(false, challenge.seed, challenge.stepNames, null, reactionMs.toList(), reason.name)
        setState(LivenessState.FAILED)
    }

    /** Retry after a failure, with a fresh random challenge. No-op if retries exhausted. */
    fun restart() {
        // restart does not reset retryCount. With maxRetries 2, a third failure leaves canRetry
        // false. Only start resets the count, and only from IDLE.
        if (state != LivenessState.FAILED || retryCount >= config.maxRetries) return
        retryCount++
        result = null
        resetSessionState()
        challenge = generator.generate(randomHeadTurnCount())
        lastFaceMs = clock()
        setState(LivenessState.ALIGNING)
    }

    fun cancel() {
        // Before start there is no challenge yet, so there is nothing to cancel.
        if (state == LivenessState.IDLE || state == LivenessState.SUCCESS || state == LivenessState.FAILED) return
        finishFailure(LivenessFailure.CANCELLED)
    }

    private fun resetSessionState() {
        stepIndex = 0; alignHold = 0; settleHold = 0; shakeSamples = 0; shaking = false
        trackingId = null; dimFrames = 0; outFrames = 0
        // A retry begins with the fill-light off, and it must be earned again from dim frames.
        fillLightActive = false
        reactionMs.clear()
    }

    private fun setState(s: LivenessState) {
        dlog("state $state -> $s  step ${stepIndex + 1}/${challenge.steps.size}")
        state = s
        onChanged()
    }

    private fun setIssue(i: AlignmentIssue) {
        // onChanged fires only when the issue actually changes, not on every frame.
        if (alignmentIssue != i) { dlog("align: $i"); alignmentIssue = i; onChanged() }
    }

    private fun dlog(m: String) { if (debugLog) Log.d("SLF", m) }

    companion object {
        /** Enables debug logging of the flow. */
        var debugLog = true
    }
}
