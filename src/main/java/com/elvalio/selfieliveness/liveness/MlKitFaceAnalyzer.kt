package com.elvalio.selfieliveness.liveness

import android.annotation.SuppressLint
import android.graphics.Rect
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

/**
 * CameraX analyzer that runs ML Kit face detection on each frame and reports a
 * [FaceSignal] for the largest detected face.
 */
class MlKitFaceAnalyzer(private val onSignal: (FaceSignal) -> Unit) : ImageAnalysis.Analyzer {

    /**
     * Classification supplies the eye-open and smile probabilities, landmarks supply eye ROIs, and
     * tracking supplies trackingId. Faces narrower than 15% of the image width are ignored.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .enableTracking()
            .setMinFaceSize(0.15f)
            .build()
    )

    // ML Kit landmark ids to reported names; left/right are swapped relative to ML Kit's.
    private val landmarkNames = mapOf(
        FaceLandmark.RIGHT_EYE to "leftEye",
        FaceLandmark.LEFT_EYE to "rightEye",
        FaceLandmark.RIGHT_CHEEK to "leftCheek",
        FaceLandmark.LEFT_CHEEK to "rightCheek",
        FaceLandmark.RIGHT_EAR to "leftEar",
        FaceLandmark.LEFT_EAR to "rightEar",
        FaceLandmark.MOUTH_RIGHT to "leftMouth",
        FaceLandmark.MOUTH_LEFT to "rightMouth",
        FaceLandmark.NOSE_BASE to "noseBase",
        FaceLandmark.MOUTH_BOTTOM to "bottomMouth",
    )

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // A frame without an image is closed at once, since CameraX delivers no further frames
        // until the proxy is closed.
        val media = imageProxy.image ?: run { imageProxy.close(); return }
        val rotation = imageProxy.imageInfo.rotationDegrees
        val input = InputImage.fromMediaImage(media, rotation)
        // The proxy is closed only on completion, after toSignal has read its pixels. A failed
        // frame is closed without calling onSignal.
        detector.process(input)
            .addOnSuccessListener { faces -> onSignal(toSignal(faces, imageProxy, rotation)) }
            .addOnFailureListener { /* skip frame */ }
            .addOnCompleteListener { imageProxy.close() }
    }

    private fun toSignal(
        faces: List<Face>, img: ImageProxy, rotation: Int,
    ): FaceSignal {
        // Bounding boxes are in the upright (rotation-applied) frame, so the upright
        // frame dims are the swapped sensor dims for 90/270 rotations.
        val rotated = rotation == 90 || rotation == 270
        // For example, a 640x480 buffer at rotation 90 becomes a 480x640 upright frame.
        val uw = if (rotated) img.height else img.width
        val uh = if (rotated) img.width else img.height
        val ts = System.currentTimeMillis()
        // An empty frame still reports a signal, with zero faces.
        if (faces.isEmpty()) return FaceSignal(faceCount = 0, timestampMs = ts, imageWidth = uw, imageHeight = uh)
        // Primary = largest box.
        val face = faces.maxBy { it.boundingBox.width() * it.boundingBox.height() }
        val b = face.boundingBox
        // The Long product avoids Int overflow on large boxes.
        val area = (b.width().toLong() * b.height()).coerceAtLeast(1)
        // Faces whose box area is at least 55% of the primary's (the primary included).
        val promCount = faces.count { f ->
            val fb = f.boundingBox
            val fArea = fb.width().toLong() * fb.height()
            // Multiplying before dividing keeps precision. An area of 10000 gives a threshold of
            // 5500.
            fArea >= area * 55 / 100
        }
        // Luma over the inset face box and over square eye ROIs.
        val faceLuma = RoiSampler.lumaStats(img, rotation, listOf(inset(b, 0.15f)))
        // Eye boxes are squares with side 0.22 * face width; missing landmarks are skipped.
        val eyeSide = 0.22f * b.width()
        val eyeRois = listOfNotNull(
            face.getLandmark(FaceLandmark.LEFT_EYE)?.position?.let { sq(it.x, it.y, eyeSide) },
            face.getLandmark(FaceLandmark.RIGHT_EYE)?.position?.let { sq(it.x, it.y, eyeSide) },
        )
        val eyeLuma = RoiSampler.lumaStats(img, rotation, eyeRois)
        // Forehead vs lower-face RGB: chroma difference and luma ratio.
        // Skipped when either sample is missing.
        val forehead = listOf(rectFrac(b, 0.30f, 0.10f, 0.40f, 0.15f))
        val lowerFace = listOf(rectFrac(b, 0.30f, 0.68f, 0.40f, 0.22f))
        val fhRgb = RoiSampler.sampleRgb(img, rotation, forehead)
        val lfRgb = RoiSampler.sampleRgb(img, rotation, lowerFace)
        var dChroma: Float? = null
        var cfRatio: Float? = null
        if (fhRgb != null && lfRgb != null) {
            val ft = fhRgb.r + fhRgb.g + fhRgb.b
            val lt = lfRgb.r + lfRgb.g + lfRgb.b
            // Near-zero totals are excluded to avoid dividing by them, and both metrics then stay
            // null.
            if (ft > 1f && lt > 1f) {
                // This is the L1 distance between normalized rgb, from 0 to 2. For example,
                // (100,80,60) vs (120,80,40) gives 0.083+0+0.083≈0.17.
                dChroma = Math.abs(fhRgb.r / ft - lfRgb.r / lt) +
                    Math.abs(fhRgb.g / ft - lfRgb.g / lt) +
                    Math.abs(fhRgb.b / ft - lfRgb.b / lt)
                // A value above 1 means the lower face is brighter than the forehead.
                cfRatio = lt / ft
            }
        }
        return FaceSignal(
            faceCount = promCount,
            timestampMs = ts,
            trackingId = face.trackingId,
            imageWidth = uw, imageHeight = uh,
            yaw = face.headEulerAngleY,
            pitch = face.headEulerAngleX,
            roll = face.headEulerAngleZ,
            leftEyeOpenProb = face.rightEyeOpenProbability,
            rightEyeOpenProb = face.leftEyeOpenProbability,
            smileProb = face.smilingProbability,
            faceBounds = FaceRect(b.left.toFloat(), b.top.toFloat(), b.width().toFloat(), b.height().toFloat()),
            landmarks = buildMap {
                for ((type, name) in landmarkNames) {
                    face.getLandmark(type)?.let { put(name, FacePoint(it.position.x, it.position.y)) }
                }
            },
            faceLuma = faceLuma?.mean,
            faceLumaStd = faceLuma?.std,
            eyeLuma = eyeLuma?.mean,
            eyeGlareFrac = eyeLuma?.brightFrac,
            lowerFaceColorDelta = dChroma,
            lowerFaceLumaRatio = cfRatio,
        )
    }

    /** Insets the face box by fraction f of its size on each side. */
    private fun inset(b: Rect, f: Float) = Rect(
        (b.left + b.width() * f).toInt(), (b.top + b.height() * f).toInt(),
        (b.right - b.width() * f).toInt(), (b.bottom - b.height() * f).toInt(),
    )

    /** Face-box sub-rect at fractional offsets (fx,fy) and sizes (fw,fh). */
    private fun rectFrac(b: Rect, fx: Float, fy: Float, fw: Float, fh: Float) = Rect(
        (b.left + b.width() * fx).toInt(), (b.top + b.height() * fy).toInt(),
        (b.left + b.width() * (fx + fw)).toInt(), (b.top + b.height() * (fy + fh)).toInt(),
    )

    /** Axis-aligned side x side square centered on (cx, cy). */
    private fun sq(cx: Float, cy: Float, side: Float) = Rect(
        (cx - side / 2).toInt(), (cy - side / 2).toInt(),
        (cx + side / 2).toInt(), (cy + side / 2).toInt(),
    )

    fun close() = detector.close()
}
