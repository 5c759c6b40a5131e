/*
 * Runs LivenessController as a state machine fed with FaceSignal values and device motion, with no
 * camera involved. Time is the now field, returned by the controller's clock lambda, so tests move
 * the clock by hand. The scope uses Dispatchers.Unconfined, so the capture lambda starts inside
 * the call that triggers it. A capture that does not suspend has its outcome visible as soon as
 * onSignal returns. Helpers build signals, align a session into PROMPT and perform the prompted
 * action with a reaction delay and an intermediate pose. Other tests cover ChallengeGenerator and
 * the thresholds behind FaceSignal's lighting, eyewear and mask hints.
 */
package com.elvalio.selfieliveness.liveness

import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LivenessControllerTest {
    init { LivenessController.debugLog = false }

    /**
     * The clock in milliseconds starts at 1000 and moves only when a test adds to it. Frames fed
     * without a change all carry the same instant.
     */
    private var now = 1_000L
    /**
     * Left, top, width and height of a 256x240 box centred at (320, 240) in 640x480, which the
     * alignment gate accepts.
     */
    private val centred = FaceRect(192f, 120f, 256f, 240f)

    /**
     * Fills FaceSignal by position: count, the current time, tracking id, a 640x480 size, yaw,
     * pitch and roll 0. Then come both eye probabilities from eyes, smile, bounds and no
     * landmarks. Last are face luma, std, eye luma, glare, lower-face colour delta and lower-face
     * luma ratio.
     */
    private fun face(
        yaw: Float = 0f, pitch: Float = 0f, count: Int = 1, eyes: Float? = 0.9f, smile: Float? = 0.1f,
        luma: Float? = 130f, std: Float? = 30f, bounds: FaceRect? = centred, id: Int? = null,
        eyeLuma: Float? = null, glare: Float? = null, colorDelta: Float? = null, lumaRatio: Float? = null,
    ) = FaceSignal(count, now, id, 640, 480, yaw, pitch, 0f, eyes, eyes, smile, bounds, emptyMap(),
        luma, std, eyeLuma, glare, colorDelta, lumaRatio)

    /**
     * Defaults to exactly three head turns and a fixed seed 7, so the challenge is the same on
     * every run. Capture returns a fixed path unless it is replaced, and the controller is started
     * before it is returned.
     */
    private fun controller(
        config: LivenessConfig = LivenessConfig(minHeadTurns = 3, maxHeadTurns = 3),
        generator: ChallengeGenerator = ChallengeGenerator(Random(7)),
        capture: suspend () -> String? = { "/cache/selfie.jpg" },
    ) = LivenessController(config, generator, CoroutineScope(Dispatchers.Unconfined), {}, capture, { now })
        .also { it.start() }

    private fun LivenessController.feed(s: FaceSignal, times: Int = 1) = repeat(times) { onSignal(s) }

    /**
     * Six acceptable frames in a row move ALIGNING to PROMPT; the alignment test shows that five
     * are not enough.
     */
    private fun LivenessController.align() {
        feed(face(), 6)
        assertEquals(LivenessState.PROMPT, state)
    }

    /**
     * Positive yaw is a left turn and negative yaw a right turn, and positive pitch is turning up.
     * BLINK sets both eyes to 0.1 and SMILE sets the smile to 0.9; amount is ignored for both.
     */
    private fun poseFor(a: LivenessAction, amount: Float) = when (a) {
        LivenessAction.TURN_LEFT -> face(yaw = amount)
        LivenessAction.TURN_RIGHT -> face(yaw = -amount)
        LivenessAction.TURN_UP -> face(pitch = amount)
        LivenessAction.BLINK -> face(eyes = 0.1f)
        LivenessAction.SMILE -> face(smile = 0.9f)
    }

    /** Performs the prompted action as a person would: after a reaction time, with progression. */
    private fun LivenessController.perform() {
        val a = currentAction!!
        // The first moved frame comes 300 ms after the prompt. The anti-spoof test shows that
        // acting with no delay fails as UNNATURAL_MOTION.
        now += 300
        if (a == LivenessAction.BLINK) {
            // A blink is two closed-eye frames, then one more after a further 700 ms.
            feed(poseFor(a, 0f), 2); now += 700; feed(poseFor(a, 0f))
        } else {
            // Head turns pass through 12 degrees before holding 25 for two frames. Without that
            // middle frame, requireMotionProgression fails the step.
            if (a.isHeadTurn) feed(poseFor(a, 12f))
            feed(poseFor(a, 25f), 2)
        }
    }

    @Test
    fun alignmentGateReportsEachIssueAndStartsAfterSustainedOkFrames() {
        val c = controller()
        // Each signal is fed once, then the reported issue is checked while the state stays
        // ALIGNING. Bounds are left, top, width and height: 100 wide is too far, 620 wide too
        // close, and a left edge at 0 is off centre. A possible mask (colour delta 0.3) still
        // counts as OK unless requireNoMask is set.
        val issues = listOf(
            face(count = 0) to AlignmentIssue.NO_FACE,
            face(count = 2) to AlignmentIssue.MULTIPLE_FACES,
            face(bounds = FaceRect(270f, 190f, 100f, 100f)) to AlignmentIssue.TOO_FAR,
            face(bounds = FaceRect(10f, 0f, 620f, 480f)) to AlignmentIssue.TOO_CLOSE,
            face(bounds = FaceRect(0f, 120f, 200f, 240f)) to AlignmentIssue.OFF_CENTER,
            face(eyeLuma = 40f) to AlignmentIssue.SUNGLASSES,
            face(eyeLuma = 130f, glare = 0.2f) to AlignmentIssue.GLARE,
            face(colorDelta = 0.3f, lumaRatio = 1f) to AlignmentIssue.OK,
            face(luma = 40f) to AlignmentIssue.TOO_DARK,
            face(luma = 230f) to AlignmentIssue.TOO_BRIGHT,
            face(std = 5f) to AlignmentIssue.LOW_CONTRAST,
        )
        for ((signal, issue) in issues) {
            c.feed(signal)
            assertEquals(issue, c.alignmentIssue)
            assertEquals(LivenessState.ALIGNING, c.state)
        }
        val masked = controller(LivenessConfig(requireNoMask = true))
        masked.feed(face(colorDelta = 0.3f, lumaRatio = 1f))
        assertEquals(AlignmentIssue.MASK, masked.alignmentIssue)

        // Five good frames, one without a face and five more leave the state ALIGNING. The
        // faceless frame restarts the run, so the next good frame, the sixth in a row, starts the
        // prompt.
        c.feed(face(), 5); c.feed(face(count = 0)); c.feed(face(), 5)
        assertEquals(LivenessState.ALIGNING, c.state)
        c.feed(face())
        assertEquals(LivenessState.PROMPT, c.state)
        assertEquals(0, c.stepIndex)
    }

    @Test
    fun challengeRunsEveryStepThenCapturesToSuccess() {
        val pool = listOf(LivenessAction.TURN_LEFT, LivenessAction.TURN_RIGHT, LivenessAction.TURN_UP, LivenessAction.BLINK)
        // Six head turns are drawn from a pool of four actions with seed 1. The test expects every
        // LivenessAction to appear, so the steps cover the whole pool plus SMILE.
        val c = controller(LivenessConfig(minHeadTurns = 6, maxHeadTurns = 6), ChallengeGenerator(Random(1), pool))
        assertEquals(LivenessAction.entries.toSet(), c.challenge.steps.toSet())
        c.align()
        for (i in c.challenge.steps.indices) {
            assertEquals(i, c.stepIndex)
            c.perform()
            if (i == c.challenge.steps.lastIndex) break
            assertEquals(LivenessState.CENTERING, c.state)
            // Between steps the state is CENTERING. Yaw 20 is reported as NOT_CENTERED, and three
            // frontal frames bring the next PROMPT.
            c.feed(face(yaw = 20f), 3)
            assertEquals(AlignmentIssue.NOT_CENTERED, c.alignmentIssue)
            c.feed(face(), 3)
            assertEquals(LivenessState.PROMPT, c.state)
        }
        // After the last step, SETTLING waits for a neutral face. Five smiling frames keep it
        // waiting, and five neutral ones start the capture, which finishes at once on the
        // unconfined scope and gives SUCCESS.
        assertEquals(LivenessState.SETTLING, c.state)
        c.feed(face(smile = 0.8f), 5)
        assertEquals(LivenessState.SETTLING, c.state)
        c.feed(face(), 5)
        assertEquals(LivenessState.SUCCESS, c.state)
        val result = c.result!!
        assertTrue(result.passed)
        assertEquals(c.challenge.seed, result.sessionSeed)
        assertEquals(c.challenge.stepNames, result.stepsIssued)
        assertEquals("/cache/selfie.jpg", result.selfiePath)
        assertEquals(c.challenge.steps.size, result.reactionMs.size)
        // Every reaction time is at least the 300 ms that perform waits.
        assertTrue(result.reactionMs.all { it >= 300 })
    }

    /**
     * Runs the default three-turn challenge, each step followed by three neutral frames. Two more
     * frames then make the five neutral frames SETTLING needs, so capture has started with the
     * given lambda.
     */
    private fun settledWith(capture: suspend () -> String?): LivenessController {
        val c = controller(capture = capture)
        c.align()
        repeat(c.totalSteps) { c.perform(); c.feed(face(), 3) }
        c.feed(face(), 2)
        return c
    }

    private fun assertFailed(c: LivenessController, reason: LivenessFailure) {
        assertEquals(LivenessState.FAILED, c.state)
        assertEquals(reason.name, c.result?.failReason)
        assertFalse(c.result!!.passed)
    }

    @Test
    fun failedCaptureGivesCaptureError() {
        assertFailed(settledWith { null }, LivenessFailure.CAPTURE_ERROR)
        assertFailed(settledWith { throw IllegalStateException("camera closed") }, LivenessFailure.CAPTURE_ERROR)
        // A capture still waiting when the session is cancelled ends as CANCELLED, whatever it
        // later delivers: a path, null or an exception.
        for (late in listOf<CompletableDeferred<String?>.() -> Unit>({ complete("/cache/late.jpg") },
            { complete(null) }, { completeExceptionally(IllegalStateException("camera closed")) })) {
            val pending = CompletableDeferred<String?>()
            val c = settledWith { pending.await() }
            assertEquals(LivenessState.CAPTURING, c.state)
            c.cancel(); pending.late()
            assertFailed(c, LivenessFailure.CANCELLED)
        }
    }

    /**
     * Aligns a controller with the given config, then lets block drive it into a failure.
     */
    private fun failing(config: LivenessConfig = LivenessConfig(), block: LivenessController.() -> Unit): LivenessController =
        controller(config).apply { align(); block() }

    @Test
    fun antiSpoofAndPresenceRulesFailTheSession() {
        assertFailed(failing {
            // The wrong move is the opposite of the prompted turn. It is tolerated for one frame
            // and fails as WRONG_MOVE on the second.
            val wrong = when (currentAction) {
                LivenessAction.TURN_LEFT -> face(yaw = -25f)
                LivenessAction.TURN_RIGHT -> face(yaw = 25f)
                else -> face(pitch = -25f)
            }
            now += 300; feed(wrong); assertEquals(LivenessState.PROMPT, state); feed(wrong)
        }, LivenessFailure.WRONG_MOVE)
        // Moving with no reaction delay fails as UNNATURAL_MOTION, even with the 12-degree middle
        // frame.
        assertFailed(failing { feed(poseFor(currentAction!!, 12f)); feed(poseFor(currentAction!!, 25f), 2) },
            LivenessFailure.UNNATURAL_MOTION)
        // With requireMotionProgression, jumping straight to 25 degrees after the delay also
        // fails.
        assertFailed(failing(LivenessConfig(requireMotionProgression = true)) {
            now += 300; feed(poseFor(currentAction!!, 25f), 2)
        }, LivenessFailure.UNNATURAL_MOTION)

        // A faceless frame is tolerated at first; still no face 600 ms later fails as FACE_LOST.
        assertFailed(failing { now += 1_000; feed(face(count = 0)); assertEquals(LivenessState.PROMPT, state)
            now += 600; feed(face(count = 0)) }, LivenessFailure.FACE_LOST)
        // The box runs past the right edge, since 500 + 200 > 640. The good frame between the runs
        // restarts the count, and the third out-of-frame frame in a row fails.
        assertFailed(failing { feed(face(bounds = FaceRect(500f, 120f, 200f, 240f)), 2); feed(face())
            feed(face(bounds = FaceRect(500f, 120f, 200f, 240f)), 3) }, LivenessFailure.FACE_OUT_OF_FRAME)
        // With failOnFaceChange, a change of tracking id from 1 to 2 fails as FACE_CHANGED.
        assertFailed(failing(LivenessConfig(failOnFaceChange = true)) { feed(face(id = 1)); feed(face(id = 2)) },
            LivenessFailure.FACE_CHANGED)
        assertFailed(failing { feed(face(count = 2)) }, LivenessFailure.MULTIPLE_FACES)
        // Moving the clock on by 7,001 ms before the next frame fails the session as TIMEOUT.
        assertFailed(failing { now += 7_001; feed(face()) }, LivenessFailure.TIMEOUT)
        assertFailed(failing { cancel() }, LivenessFailure.CANCELLED)
    }

    @Test
    fun sustainedShakeFailsOnlyDuringTheChallenge() {
        val c = controller()
        // The ten strong readings while aligning do not fail the session.
        repeat(10) { c.onMotion(9f, 0f) }
        c.align()
        // In PROMPT, five readings of (0, 5), one still reading and five of (9, 0) leave the
        // session running. After perform, one more (9, 0) reading fails it as DEVICE_MOTION.
        repeat(5) { c.onMotion(0f, 5f) }
        c.onMotion(0f, 0f)
        repeat(5) { c.onMotion(9f, 0f) }
        assertEquals(LivenessState.PROMPT, c.state)
        c.perform()
        assertEquals(LivenessState.PROMPT, c.state)
        c.onMotion(9f, 0f)
        assertFailed(c, LivenessFailure.DEVICE_MOTION)
    }

    @Test
    fun restartGivesAFreshChallengeUntilRetriesRunOut() {
        // maxRetries = 2 allows two restarts, each with steps that differ from the previous
        // challenge. After the third cancel canRetry is false, and restart leaves the session
        // failed as CANCELLED.
        val c = controller(LivenessConfig(maxRetries = 2))
        val seen = mutableListOf(c.challenge)
        repeat(2) {
            c.cancel()
            assertTrue(c.canRetry)
            c.restart()
            assertEquals(LivenessState.ALIGNING, c.state)
            assertNull(c.result)
            assertNotEquals(seen.last().steps, c.challenge.steps)
            seen += c.challenge
        }
        c.cancel()
        assertFalse(c.canRetry)
        c.restart()
        assertFailed(c, LivenessFailure.CANCELLED)
    }

    @Test
    fun sustainedDimFramesTurnOnTheFillLightUntilARestart() {
        val c = controller()
        // Four dim frames, a normal one and four more dim frames keep the light off, because the
        // normal frame restarts the run. The fifth dim frame in a row turns it on, and a restart
        // turns it off.
        c.feed(face(luma = 80f), 4); c.feed(face()); c.feed(face(luma = 80f), 4)
        assertFalse(c.fillLightActive)
        c.feed(face(luma = 80f))
        assertTrue(c.fillLightActive)
        c.cancel(); c.restart()
        assertFalse(c.fillLightActive)
    }

    @Test
    fun generatorMakesTurnsWithoutRepeatsThenASmileAndAvoidsThePreviousChallenge() {
        // Over 50 challenges from seed 11, each has three to five head turns with no action twice
        // in a row. Each one ends with SMILE and differs from the one before.
        val generator = ChallengeGenerator(Random(11))
        var previous: Challenge? = null
        repeat(50) {
            val challenge = generator.generate()
            assertTrue(challenge.steps.size - 1 in 3..5)
            assertEquals(LivenessAction.SMILE, challenge.steps.last())
            assertTrue(challenge.steps.dropLast(1).all { it.isHeadTurn })
            assertTrue(challenge.steps.zipWithNext().none { (a, b) -> a == b })
            assertNotEquals(previous?.steps, challenge.steps)
            previous = challenge
        }
        // generate(2) gives three steps. With only two turns to choose from, two one-turn
        // challenges in a row still differ.
        assertEquals(3, generator.generate(2).steps.size)
        val twoTurns = ChallengeGenerator(Random(5), listOf(LivenessAction.TURN_LEFT, LivenessAction.TURN_RIGHT))
        assertNotEquals(twoTurns.generate(1).steps, twoTurns.generate(1).steps)
    }

    @Test
    fun faceSignalHintsFollowTheirThresholds() {
        assertEquals(LightingQuality.UNKNOWN, face(luma = null).lighting)
        // The lighting limits lie between 59 and 61 for TOO_DARK and between 204 and 206 for
        // TOO_BRIGHT. A missing std counts as LOW_CONTRAST, while 18 is enough.
        assertEquals(LightingQuality.TOO_DARK, face(luma = 59f).lighting)
        assertEquals(LightingQuality.OK, face(luma = 61f).lighting)
        assertEquals(LightingQuality.TOO_BRIGHT, face(luma = 206f).lighting)
        assertEquals(LightingQuality.OK, face(luma = 204f).lighting)
        assertEquals(LightingQuality.LOW_CONTRAST, face(std = null).lighting)
        assertEquals(LightingQuality.OK, face(std = 18f).lighting)

        assertEquals(EyewearHint.UNKNOWN, face(eyeLuma = null).eyewear)
        // With face luma 150, eye luma 80 reads as sunglasses and 85 does not. Glare 0.09 is
        // flagged and 0.08 is not.
        assertEquals(EyewearHint.SUNGLASSES, face(luma = 150f, eyeLuma = 80f).eyewear)
        assertEquals(EyewearHint.NONE, face(luma = 150f, eyeLuma = 85f, glare = 0.08f).eyewear)
        assertEquals(EyewearHint.GLARE, face(luma = 150f, eyeLuma = 85f, glare = 0.09f).eyewear)

        // Without a luma ratio the mask hint is UNKNOWN. A colour delta of 0.16, or a luma ratio
        // of 0.49 or 1.7, marks a possible mask, while 0.15 with ratio 1 does not.
        assertEquals(MaskHint.UNKNOWN, face(colorDelta = 0.1f).mask)
        assertEquals(MaskHint.NONE, face(colorDelta = 0.15f, lumaRatio = 1f).mask)
        assertEquals(MaskHint.POSSIBLE, face(colorDelta = 0.16f, lumaRatio = 1f).mask)
        assertEquals(MaskHint.POSSIBLE, face(colorDelta = 0f, lumaRatio = 0.49f).mask)
        assertEquals(MaskHint.POSSIBLE, face(colorDelta = 0f, lumaRatio = 1.7f).mask)

        // Centre x is (100 + 320 / 2) / 640 = 0.40625, centre y is (200 + 80 / 2) / 480 = 0.5, and
        // width is 320 / 640 = 0.5. The eye average is (0.9 + 0.2) / 2 = 0.55 and falls back to
        // the one known eye. An image width of 0 gives no centre ratio.
        val s = FaceSignal(1, 0, imageWidth = 640, imageHeight = 480, leftEyeOpenProb = 0.9f, rightEyeOpenProb = 0.2f,
            faceBounds = FaceRect(100f, 200f, 320f, 80f))
        assertEquals(listOf(0.40625f, 0.5f, 0.5f), listOf(s.faceCenterXRatio, s.faceCenterYRatio, s.faceWidthRatio))
        assertEquals(listOf(0.2f, 0.9f), listOf(s.minEyeOpenProb, s.maxEyeOpenProb))
        assertEquals(0.55f, s.avgEyeOpenProb!!, 1e-6f)
        assertEquals(0.9f, s.copy(rightEyeOpenProb = null).avgEyeOpenProb)
        assertNull(s.copy(imageWidth = 0).faceCenterXRatio)
        assertNull(s.copy(leftEyeOpenProb = null, rightEyeOpenProb = null).minEyeOpenProb)
    }
}
