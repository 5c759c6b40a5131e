package com.elvalio.selfieliveness.liveness

import kotlin.math.max
import kotlin.math.min

/**
 * A per-frame snapshot of the face data the liveness checks care about.
 *
 * Optional signals are nullable and stay null when they weren't available for this frame.
 */
data class FaceSignal(
    /** Number of faces visible in this frame. */
    val faceCount: Int,
    val timestampMs: Long,

    // ---- Tracking, image size and head pose (Euler angles) -------------------------------------
    val trackingId: Int? = null,
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
    val roll: Float = 0f,

    // ---- Classification data (may be null when the relevant landmark wasn't detected) ---------
    val leftEyeOpenProb: Float? = null,
    val rightEyeOpenProb: Float? = null,
    val smileProb: Float? = null,

    // ---- Geometry -----------------------------------------------------------------------------
    val faceBounds: FaceRect? = null,
    val landmarks: Map<String, FacePoint> = emptyMap(),

    // ---- Quality signals -----------------------------------------------------------------------
    /** Mean luma of the face. Drives the lighting check. */
    val faceLuma: Float? = null,
    /** Std-dev of the face luma. Auxiliary lighting signal (very flat = bad). */
    val faceLumaStd: Float? = null,
    /** Mean luma on the eye strip. Sunglasses leave the eyes dark. */
    val eyeLuma: Float? = null,
    /** Fraction of pixels in the eye strip that are saturated bright (glare from lenses). */
    val eyeGlareFrac: Float? = null,
    /** Colour delta of the lower-face region; feeds the mask hint. */
    val lowerFaceColorDelta: Float? = null,
    /** Luma ratio of the lower-face region; feeds the mask hint. */
    val lowerFaceLumaRatio: Float? = null,
) {
    /**
     * Any count other than exactly one, including zero, fails this check.
     */
    val hasSingleFace: Boolean get() = faceCount == 1
    /**
     * An image size of zero, which is the default, gives null instead of dividing by zero. For
     * example, a centre at 320 in a 640-wide image gives 0.5.
     */
    val faceCenterXRatio: Float? get() = faceBounds?.let { if (imageWidth == 0) null else it.centerX / imageWidth }
    val faceCenterYRatio: Float? get() = faceBounds?.let { if (imageHeight == 0) null else it.centerY / imageHeight }
    val faceWidthRatio: Float? get() = faceBounds?.let { if (imageWidth == 0) null else it.width / imageWidth }

    /**
     * If one eye is missing, the other eye's value is used alone rather than being averaged with
     * zero.
     */
    val avgEyeOpenProb: Float? get() = when {
        leftEyeOpenProb == null && rightEyeOpenProb == null -> null
        leftEyeOpenProb == null -> rightEyeOpenProb
        rightEyeOpenProb == null -> leftEyeOpenProb
        else -> (leftEyeOpenProb + rightEyeOpenProb) / 2f
    }

    /**
     * The more closed eye wins. For example, 0.9 and 0.2 give 0.2.
     */
    val minEyeOpenProb: Float? get() = when {
        leftEyeOpenProb == null && rightEyeOpenProb == null -> null
        leftEyeOpenProb == null -> rightEyeOpenProb
        rightEyeOpenProb == null -> leftEyeOpenProb
        else -> min(leftEyeOpenProb, rightEyeOpenProb)
    }

    /** The larger of the two eye-open probabilities. */
    val maxEyeOpenProb: Float? get() = when {
        leftEyeOpenProb == null && rightEyeOpenProb == null -> null
        leftEyeOpenProb == null -> rightEyeOpenProb
        rightEyeOpenProb == null -> leftEyeOpenProb
        else -> max(leftEyeOpenProb, rightEyeOpenProb)
    }

    /** Best-effort lighting classification. Returns UNKNOWN when the face luma wasn't sampled. */
    val lighting: LightingQuality get() {
        // A missing std-dev counts as 0, so a mid-range luma without it gives LOW_CONTRAST. The
        // dark and bright checks run first and take precedence.
        val y = faceLuma ?: return LightingQuality.UNKNOWN
        return when {
            y < 60f -> LightingQuality.TOO_DARK
            y > 205f -> LightingQuality.TOO_BRIGHT
            (faceLumaStd ?: 0f) < 18f -> LightingQuality.LOW_CONTRAST
            else -> LightingQuality.OK
        }
    }

    /** Eye-strip-based eyewear hint. */
    val eyewear: EyewearHint get() {
        val face = faceLuma
        val eye = eyeLuma
        // Darkness is judged relative to the face. For example, face 150 and eye 80 is below 82.5,
        // so SUNGLASSES, which is checked before glare.
        if (eye == null || face == null || face <= 0f) return EyewearHint.UNKNOWN
        return when {
            // Sunglasses → eye-strip noticeably darker than the rest of the face.
            eye < face * 0.55f -> EyewearHint.SUNGLASSES
            // Strong specular highlights on lenses.
            (eyeGlareFrac ?: 0f) > 0.08f -> EyewearHint.GLARE
            else -> EyewearHint.NONE
        }
    }

    /**
     * Passive mask-suspicion hint.
     * Stays [MaskHint.UNKNOWN] when the lower-face signals weren't sampled.
     */
    val mask: MaskHint get() {
        // Both lower-face signals are required. If either is missing, the result is UNKNOWN.
        val color = lowerFaceColorDelta ?: return MaskHint.UNKNOWN
        val luma = lowerFaceLumaRatio ?: return MaskHint.UNKNOWN
        val colorSuspicious = color > 0.15f
        // A luma ratio outside 0.5 to 1.65 is suspicious on its own, whatever the colour delta.
        val flatRegion = luma < 0.5f || luma > 1.65f
        return if (colorSuspicious || flatRegion) MaskHint.POSSIBLE else MaskHint.NONE
    }
}
