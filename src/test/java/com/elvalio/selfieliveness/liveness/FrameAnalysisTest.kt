/*
 * Checks the pixel side of liveness. MlKitFaceAnalyzer turns a frame plus the detected faces into
 * a FaceSignal, and RoiSampler provides the luma, RGB and skin-region helpers. Frames are
 * TestFrame instances with hand-chosen pixels, and FaceDetection.faces sets which faces the
 * detector reports, so every expected number can be worked out from the lambdas. analyze runs one
 * frame and idles the main looper to deliver the signal. It also asserts that the frame was
 * closed.
 */
package com.elvalio.selfieliveness.liveness

import android.graphics.PointF
import android.graphics.Rect
import android.os.Looper
import com.elvalio.selfieliveness.TestFrame
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceLandmark
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FrameAnalysisTest {
    /**
     * JUnit builds a new instance for each test, so the ML Kit context is initialised before any
     * analyzer in that test is created.
     */
    init { MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) }

    @After
    fun clearFaces() { FaceDetection.faces = emptyList() }

    private fun analyze(frame: TestFrame): FaceSignal {
        var signal: FaceSignal? = null
        MlKitFaceAnalyzer { signal = it }.analyze(frame)
        shadowOf(Looper.getMainLooper()).idle()
        // The analyzer is expected to close every frame it is given.
        assertTrue(frame.closed)
        return signal!!
    }

    @Test
    fun analyzerTurnsARotatedFrameAndTheLargestFaceIntoASignal() {
        // Upright 480x640 picture (a 640x480 buffer at rotation 90): face box 140..340 x 200..440.
        // The eyes are dark squares above the face luma box; the lower face has a reddish chroma.
        val box = Rect(140, 200, 340, 440)
        val eyes = listOf(PointF(170f, 210f), PointF(310f, 210f))
        val upright = { x: Int, y: Int ->
            if (eyes.any { Math.abs(x - it.x) <= 25 && Math.abs(y - it.y) <= 25 }) 30
            else if (box.contains(x, y)) 140 else 50
        }
        // The buffer is 640x480 at rotation 90, so upright pixel (ux, uy) lives at buffer (uy, 479
        // - ux). The lambdas invert this by treating buffer (x, y) as upright (479 - y, x). Chroma
        // is V 170 inside the box's columns from upright row 200 + 144 = 344 downward.
        val frame = TestFrame(640, 480, 90, { x, y -> upright(479 - y, x) },
            { x, y -> if (479 - y in box.left..box.right && x >= box.top + 144) 128 to 170 else 128 to 128 })
        // Three faces are reported. The assertions expect the 200x240 box, the largest, to be the
        // one described, and a faceCount of 2.
        FaceDetection.faces = listOf(
            Face(Rect(0, 0, 160, 200)),
            Face(box, trackingId = 4, headEulerAngleX = 5f, headEulerAngleY = -12f, headEulerAngleZ = 3f,
                leftEyeOpenProbability = 0.8f, rightEyeOpenProbability = 0.3f, smilingProbability = 0.6f,
                landmarks = listOf(FaceLandmark(FaceLandmark.LEFT_EYE, eyes[0]), FaceLandmark(FaceLandmark.RIGHT_EYE, eyes[1]),
                    FaceLandmark(FaceLandmark.MOUTH_LEFT, PointF(200f, 400f)))),
            Face(Rect(400, 0, 440, 40)),
        )
        val s = analyze(frame)
        assertEquals(2, s.faceCount)
        assertEquals(listOf(480, 640, 4), listOf(s.imageWidth, s.imageHeight, s.trackingId))
        // Yaw comes from headEulerAngleY, pitch from X and roll from Z.
        assertEquals(listOf(-12f, 5f, 3f), listOf(s.yaw, s.pitch, s.roll))
        // Eye probabilities come out swapped: the detector's left 0.8 and right 0.3 become right
        // 0.8 and left 0.3.
        assertEquals(listOf(0.3f, 0.8f, 0.6f), listOf(s.leftEyeOpenProb, s.rightEyeOpenProb, s.smileProb))
        // FaceRect holds left, top, width and height, so the 140..340 x 200..440 box becomes 140,
        // 200, 200, 240.
        assertEquals(FaceRect(140f, 200f, 200f, 240f), s.faceBounds)
        // Landmark names are swapped in the same way: LEFT_EYE is stored as rightEye, RIGHT_EYE as
        // leftEye and MOUTH_LEFT as rightMouth.
        assertEquals(mapOf("rightEye" to FacePoint(170f, 210f), "leftEye" to FacePoint(310f, 210f),
            "rightMouth" to FacePoint(200f, 400f)), s.landmarks)
        // The sampled face regions read only 140, giving a mean of 140 and a std of 0. The eye
        // regions read 30 with no bright pixels, and dark eyes on a bright face give the
        // SUNGLASSES hint.
        assertEquals(listOf(140f, 0f, 30f, 0f), listOf(s.faceLuma, s.faceLumaStd, s.eyeLuma, s.eyeGlareFrac))
        assertEquals(EyewearHint.SUNGLASSES, s.eyewear)
        // Forehead (140,140,140) vs lower face (140 + 1.402*42, 140 - 0.714136*42, 140).
        val red = 140 + 1.402f * 42; val green = 140 - 0.714136f * 42; val total = red + green + 140
        assertEquals(Math.abs(red / total - 1 / 3f) + Math.abs(green / total - 1 / 3f) + Math.abs(140 / total - 1 / 3f),
            s.lowerFaceColorDelta!!, 1e-3f)
        // The expected ratio is the lower face's R+G+B over the forehead's 3 * 140 = 420.
        assertEquals(total / 420f, s.lowerFaceLumaRatio!!, 1e-3f)
        assertEquals(MaskHint.POSSIBLE, s.mask)

        FaceDetection.faces = listOf(Face(Rect(100, 100, 300, 300)))
        // Luma is 100 on the left half and 200 on the right. The 200x200 box at x 100..300 lies in
        // the left half, so face luma is 100. No eye landmarks are given, so eyeLuma is null.
        val plain = analyze(TestFrame(640, 480, 0, { x, _ -> if (x < 320) 100 else 200 }))
        assertEquals(listOf(640, 480), listOf(plain.imageWidth, plain.imageHeight))
        assertEquals(100f, plain.faceLuma)
        assertNull(plain.eyeLuma)

        FaceDetection.faces = emptyList()
        // Even with no faces a signal is delivered, with count 0 and no bounds.
        val empty = analyze(TestFrame(640, 480, 0, { _, _ -> 0 }))
        assertEquals(0, empty.faceCount)
        assertNull(empty.faceBounds)
    }

    @Test
    fun samplerMapsRotationsAndReadsLumaAndRgb() {
        val frame = TestFrame(64, 48, 0, { x, y -> (3 * x + 5 * y) and 0xFF }, { _, _ -> 128 to 170 })
        // A one-pixel ROI at upright (10, 20) maps into the 64x48 buffer as (10, 20) at 0, (20,
        // 37) at 90, (53, 27) at 180 and (43, 10) at 270. With luma 3x + 5y masked to a byte,
        // these read 130, 245, 294 & 0xFF = 38 and 179.
        fun lumaAt(rotation: Int) = RoiSampler.lumaStats(frame, rotation, listOf(Rect(10, 20, 11, 21)))!!.mean
        assertEquals(listOf(130f, 245f, 38f, 179f),
            listOf(lumaAt(0), lumaAt(90), lumaAt(180), lumaAt(270)))

        // Pixels (0, 0) and (0, 47) read 0 and 235. That gives a mean of 117.5 and a population
        // std of 117.5. Only 235 is above brightThreshold 200, so brightFrac is 0.5.
        val stats = RoiSampler.lumaStats(frame, 0, listOf(Rect(0, 0, 1, 1), Rect(0, 47, 1, 48)), brightThreshold = 200)!!
        assertEquals(listOf(117.5f, 117.5f, 0.5f), listOf(stats.mean, stats.std, stats.brightFrac))
        // An empty ROI list gives null. So does an ROI wholly outside the image: at rotation 90
        // the upright image is only 48 wide, so x 50..60 lies beyond it.
        assertNull(RoiSampler.lumaStats(frame, 0, emptyList()))
        assertNull(RoiSampler.lumaStats(frame, 90, listOf(Rect(50, 0, 60, 10))))

        // Chroma is (128, 170) everywhere. Red is luma plus 1.402 * 42, green is luma minus
        // 0.714136 * 42, and blue is luma alone; pixel (20, 0) has luma 60.
        val rgb = RoiSampler.sampleRgb(frame, 0, listOf(Rect(20, 0, 21, 1)))!!
        assertEquals(60f + 1.402f * 42, rgb.r, 1e-3f)
        assertEquals(60f - 0.714136f * 42, rgb.g, 1e-3f)
        assertEquals(60f, rgb.b, 1e-3f)
        // Pixel (0, 46) has luma 230, and 230 + 58.9 is clamped to 255.
        assertEquals(255f, RoiSampler.sampleRgb(frame, 0, listOf(Rect(0, 46, 1, 47)))!!.r)
        assertNull(RoiSampler.sampleRgb(frame, 0, emptyList()))
    }

    @Test
    fun skinRoisComeFromCheekLandmarksOrTheFaceBox() {
        // Each skin ROI is a 36x36 square. With a leftCheek landmark, the first square is centred
        // on it at (150, 220), the second on (246, 224) and the third on (200, 140). Without the
        // landmark, the first falls back to (154, 224), taken from the 100,100,200,200 box. A
        // signal with no bounds gives no ROIs.
        val bounds = FaceRect(100f, 100f, 200f, 200f)
        val withCheek = FaceSignal(1, 0, faceBounds = bounds, landmarks = mapOf("leftCheek" to FacePoint(150f, 220f)))
        assertEquals(listOf(Rect(132, 202, 168, 238), Rect(228, 206, 264, 242), Rect(182, 122, 218, 158)),
            RoiSampler.skinRois(withCheek))
        assertEquals(Rect(136, 206, 172, 242), RoiSampler.skinRois(withCheek.copy(landmarks = emptyMap()))[0])
        assertEquals(emptyList<Rect>(), RoiSampler.skinRois(FaceSignal(1, 0)))
    }
}
