/*
 * Drives the selfie liveness screen under Robolectric, from camera permission handling through
 * camera start-up to the frame-by-frame prompts, retries and final result. Helpers build what each
 * test needs. launch grants or withholds the camera permission and runs the activity through
 * setup. addFrontCamera registers a front camera with the shadow CameraManager. frame sets the
 * faces the detector reports and pushes a checkerboard TestFrame through the activity's own
 * analyzer. After driving the screen, the tests idle the main looper or poll with pump before
 * reading views or results. tearDown clears the reported faces and shuts down
 * ProcessCameraProvider, so one test's faces and camera binding do not carry into the next.
 */
package com.elvalio.selfieliveness

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.elvalio.selfieliveness.liveness.LivenessOverlayView
import com.elvalio.selfieliveness.liveness.MlKitFaceAnalyzer
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class SelfieLivenessActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // FaceDetection.faces is set by frame and read by every analyzer, so it is emptied here;
        // otherwise faces from one test would reach the next.
        FaceDetection.faces = emptyList()
        ProcessCameraProvider.shutdown()
    }

    /**
     * Polls until the condition holds. Each try idles the main looper and then sleeps 10 ms, so
     * work not driven by the looper gets real time to finish. After 500 tries, about five seconds
     * of sleep, it fails the test.
     */
    private fun pump(until: () -> Boolean) {
        repeat(500) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * With grant false the permission stays ungranted, so the activity has to ask for it;
     * deniedPermissionFinishesWithCameraError reads that pending request. setup() takes the
     * activity through create, start and resume before the instance is returned.
     */
    private fun launch(grant: Boolean = true): SelfieLivenessActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(SelfieLivenessActivity::class.java).setup().get()
    }

    /**
     * Registers camera id "1" as front-facing, with sensor orientation 270, hardware level
     * LIMITED, the backward-compatible capability, a 640x480 active array and a stream
     * configuration map. Without this call no camera exists, which is the case
     * noCameraFinishesWithCameraError relies on.
     */
    private fun addFrontCamera() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // Each of the three output formats gets the same three sizes, nine entries in all, with
        // 640x480 as the largest.
        for (format in listOf(0x23, 0x21, 0x22)) for (size in listOf(Size(640, 480), Size(320, 240), Size(176, 144))) {
            map.addOutputSize(format, size)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", chars)
    }

    /**
     * Returns a TextView's current text as a String so it can be compared with resource strings.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Hands one frame, with [faces] placed before the detector, to the screen's own analyzer. */
    private fun frame(activity: SelfieLivenessActivity, vararg faces: Rect, dark: Int = 100) {
        FaceDetection.faces = faces.map { Face(it) }
        // analyzer is a private field of the activity, read by reflection so the frame goes
        // through the instance the activity itself created. Renaming that field breaks this
        // lookup.
        val analyzer = SelfieLivenessActivity::class.java.getDeclaredField("analyzer")
            .apply { isAccessible = true }.get(activity) as MlKitFaceAnalyzer
        // Luma is a checkerboard of 4x4-pixel squares that alternates between dark and dark + 60.
        // That is 100 and 160 by default and 40 and 100 for dark = 40, so the face region has both
        // a level and some contrast.
        val checker = TestFrame(640, 480, 0, { x, y -> if ((x / 4 + y / 4) % 2 == 0) dark else dark + 60 })
        analyzer.analyze(checker)
        // Runs whatever the analysis posted to the main looper, so the caller sees updated views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startedWithFrontCamera(): SelfieLivenessActivity {
        // The ML Kit context is initialised before the activity is launched; FrameAnalysisTest
        // does the same before it uses the analyzer.
        MlKitContext.initializeIfNeeded(app)
        addFrontCamera()
        val activity = launch()
        // The no-face prompt is the sign this helper waits for before it returns the activity.
        pump { text(activity, R.id.promptText) == app.getString(R.string.selfie_align_no_face) }
        return activity
    }

    @Test
    fun contractCarriesThresholdAndParsesResults() {
        val contract = SelfieLivenessContract()
        val intent = contract.createIntent(app, SelfieLivenessOptions(0.7f))
        assertEquals(SelfieLivenessActivity::class.java.name, intent.component?.className)
        assertEquals(0.7f, intent.getFloatExtra(SelfieLivenessActivity.EXTRA_SMILE_THRESHOLD, -1f))
        // Default options add no threshold extra at all, as opposed to writing some default value.
        assertFalse(contract.createIntent(app, SelfieLivenessOptions()).hasExtra(SelfieLivenessActivity.EXTRA_SMILE_THRESHOLD))

        val ok = contract.parseResult(Activity.RESULT_OK, Intent().putExtra(SelfieLivenessActivity.EXTRA_SELFIE_PATH, "/s.jpg"))
        assertEquals(SelfieLivenessResult(true, "/s.jpg"), ok)
        // RESULT_OK with no selfie path still parses as not passed.
        assertEquals(SelfieLivenessResult(false, null), contract.parseResult(Activity.RESULT_OK, Intent()))
        val failed = Intent().putExtra(SelfieLivenessActivity.EXTRA_FAIL_REASON, "TIMEOUT")
        assertEquals(SelfieLivenessResult(false, null, "TIMEOUT"), contract.parseResult(Activity.RESULT_CANCELED, failed))
        // A cancelled result with no intent parses to a failure with no reason and no path.
        assertEquals(SelfieLivenessResult(false, null), contract.parseResult(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun deniedPermissionFinishesWithCameraError() {
        // Launching without the grant leaves one pending request, for the camera permission only.
        // Answering it with DENIED is expected to finish the screen with CAMERA_ERROR.
        val activity = launch(grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("CAMERA_ERROR", shadowOf(activity).resultIntent.getStringExtra(SelfieLivenessActivity.EXTRA_FAIL_REASON))
    }

    @Test
    fun noCameraFinishesWithCameraError() {
        // No camera has been added in this test, so start-up is expected to fail and the activity
        // to finish by itself; pump waits for that.
        val activity = launch()
        assertTrue(activity.findViewById<View>(R.id.previewView) is androidx.camera.view.PreviewView)
        pump { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("CAMERA_ERROR", shadowOf(activity).resultIntent.getStringExtra(SelfieLivenessActivity.EXTRA_FAIL_REASON))
    }

    @Test
    fun closeCancelsWithoutDataBeforeAndAfterTheCameraStarts() {
        // While the permission is pending the controller has not started: nothing is bound yet.
        val early = launch(grant = false)
        early.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(early.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(early).resultCode)
        assertNull(shadowOf(early).resultIntent)

        // This second activity is closed after the camera has started. Closing is again a plain
        // cancel with no result intent.
        val running = startedWithFrontCamera()
        running.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(running.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(running).resultCode)
        assertNull(shadowOf(running).resultIntent)
    }

    @Test
    fun framesMoveTheScreenThroughPromptsRetriesAndFailure() {
        val activity = startedWithFrontCamera()
        assertFalse(activity.isFinishing)
        // A 100x100 box at the centre of the 640x480 frame is reported as too far.
        frame(activity, Rect(270, 190, 370, 290))
        assertEquals(app.getString(R.string.selfie_align_too_far), text(activity, R.id.promptText))

        // 256x240 box centred on (320, 240).
        val centred = Rect(192, 120, 448, 360)
        val overlay = activity.findViewById<LivenessOverlayView>(R.id.overlay)
        // Four dim frames (checkerboard 40/100) leave the fill light off and the fifth turns it
        // on. The overlay follows the same five-in-a-row rule that LivenessControllerTest checks.
        repeat(4) { frame(activity, centred, dark = 40) }
        assertFalse(overlay.fillLight)
        frame(activity, centred, dark = 40)
        assertTrue(overlay.fillLight)
        val turns = listOf(R.string.selfie_prompt_turn_left, R.string.selfie_prompt_turn_right, R.string.selfie_prompt_turn_up)
            .map { app.getString(it) }
        // Each round aligns with six good frames and shows the first step, then a second face
        // fails it. The first five failures show the retry message; the sixth shows the final
        // failure box and its reason.
        repeat(6) { attempt ->
            repeat(6) { frame(activity, centred) }
            assertTrue(text(activity, R.id.stepText).startsWith("Step 1 of "))
            assertTrue(text(activity, R.id.promptText) in turns)
            val icon = activity.findViewById<ImageView>(R.id.promptIcon)
            assertTrue(icon.isShown)
            // The icon is expected to turn -90 degrees for turn left, 90 for turn right and 0 for
            // turn up.
            val rotation = mapOf(turns[0] to -90f, turns[1] to 90f, turns[2] to 0f)[text(activity, R.id.promptText)]
            assertEquals(rotation, icon.rotation)

            // The extra corner box makes two faces, which fails the running step as
            // MULTIPLE_FACES.
            frame(activity, centred, Rect(10, 10, 200, 200))
            val reason = app.getString(R.string.selfie_fail_multiple_faces)
            if (attempt < 5) {
                assertEquals(app.getString(R.string.selfie_retrying), text(activity, R.id.stepText))
                assertEquals(reason, text(activity, R.id.promptText))
            } else {
                assertTrue(activity.findViewById<View>(R.id.resultBox).isShown)
                assertEquals(app.getString(R.string.selfie_verification_failed), text(activity, R.id.resultTitle))
                assertEquals(reason, text(activity, R.id.resultReason))
            }
            // Gives the screen 1.8 s of simulated time to start the next attempt or, after the
            // last round, to finish with the failure reason.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_800))
        }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("MULTIPLE_FACES", shadowOf(activity).resultIntent.getStringExtra(SelfieLivenessActivity.EXTRA_FAIL_REASON))
    }
}
