/*
 * Runs a front-camera face liveness check and returns the outcome to the caller as an Activity
 * result. onCreate sets up the views, inset margins and a LivenessController, then starts the
 * camera directly or after a permission request. Face signals from the analyzer and motion
 * readings from the sensor feed the controller. Its onChanged callback re-renders the views on the
 * UI thread, and its capture callback takes a still through captureSelfie. The shared finishing
 * flag makes render stop updating once a result is chosen, and lets only the first finishing path
 * set the result.
 */
package com.elvalio.selfieliveness

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Size
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.elvalio.selfieliveness.liveness.LivenessAction
import com.elvalio.selfieliveness.liveness.LivenessConfig
import com.elvalio.selfieliveness.liveness.LivenessController
import com.elvalio.selfieliveness.liveness.LivenessFailure
import com.elvalio.selfieliveness.liveness.LivenessOverlayView
import com.elvalio.selfieliveness.liveness.LivenessState
import com.elvalio.selfieliveness.liveness.MlKitFaceAnalyzer
import com.elvalio.selfieliveness.liveness.MotionSensor
import com.elvalio.selfieliveness.liveness.promptRes
import java.io.File
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Full-screen liveness check. Owns the CameraX pipeline, drives the [LivenessController] and the
 * overlay, and reports the outcome back to the caller as an Activity result.
 */
class SelfieLivenessActivity : ComponentActivity() {

    // Views ---------------------------------------------------------------------------------

    private lateinit var previewView: PreviewView
    private lateinit var overlay: LivenessOverlayView
    private lateinit var bottomCard: LinearLayout
    private lateinit var stepText: TextView
    private lateinit var promptText: TextView
    private lateinit var promptIcon: ImageView
    private lateinit var resultBox: LinearLayout
    private lateinit var resultTitle: TextView
    private lateinit var resultReason: TextView

    // Pipeline --------------------------------------------------------------------------------

    private val analysisExecutor = Executors.newSingleThreadExecutor()

    /**
     * Assigned in onCreate before any camera or click callback can run. The close button, the
     * analyzer, the motion sensor and render all reach it through this field.
     */
    private lateinit var controller: LivenessController
    /**
     * Stays null until startCameraAndFlow builds the capture use case. Until then captureSelfie
     * returns null without touching the camera.
     */
    private var imageCapture: ImageCapture? = null
    private var analyzer: MlKitFaceAnalyzer? = null
    private var motion: MotionSensor? = null
    /**
     * Set by onSuccess, finishFailed and finishCancelled. Once it is true, render ignores further
     * state changes and a pending retry does not restart the controller.
     */
    private var finishing = false

    // Permission --------------------------------------------------------------------------------

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCameraAndFlow() else finishFailed(REASON_CAMERA_ERROR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn under the status and navigation bars, so the insets listener below
        // pushes the controls back out of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_selfie_liveness)

        previewView = findViewById(R.id.previewView)
        overlay = findViewById(R.id.overlay)
        bottomCard = findViewById(R.id.bottomCard)
        stepText = findViewById(R.id.stepText)
        promptText = findViewById(R.id.promptText)
        promptIcon = findViewById(R.id.promptIcon)
        resultBox = findViewById(R.id.resultBox)
        resultTitle = findViewById(R.id.resultTitle)
        resultReason = findViewById(R.id.resultReason)

        val closeButton: ImageButton = findViewById(R.id.closeButton)
        closeButton.setOnClickListener {
            // The controller is cancelled before the activity finishes, so it stops driving the
            // flow for a screen that is going away.
            controller.cancel()
            finishCancelled()
        }

        // Edge-to-edge: keep the close button and the prompt card clear of the status/nav bars.
        val dp = resources.displayMetrics.density
        // Each margin is the bar inset plus a fixed dp gap. For example, at density 2.75 with a 66
        // px status bar, the close button's top margin is 66 + 22 = 88 px. The insets are returned
        // unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (closeButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = bars.top + (8 * dp).toInt()
                leftMargin = bars.left + (8 * dp).toInt()
            }.also { closeButton.layoutParams = it }
            (bottomCard.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = bars.bottom + (16 * dp).toInt()
                leftMargin = bars.left + (16 * dp).toInt()
                rightMargin = bars.right + (16 * dp).toInt()
            }.also { bottomCard.layoutParams = it }
            insets
        }

        // The -1f default lies outside 0..1, so a missing extra falls back to the default
        // LivenessConfig. Any out-of-range value does the same: 0.7 is used, but 1.5 is ignored.
        val smileThreshold = intent.getFloatExtra(EXTRA_SMILE_THRESHOLD, -1f)
        val config = if (smileThreshold in 0f..1f) LivenessConfig(smileThreshold = smileThreshold) else LivenessConfig()

        // runOnUiThread makes render touch views only on the main thread, whatever thread the
        // controller reports from. The capture lambda can call captureSelfie because that function
        // suspends.
        controller = LivenessController(
            config = config,
            scope = lifecycleScope,
            onChanged = { runOnUiThread { render() } },
            capture = { captureSelfie() },
        )

        // When permission is already granted, the camera starts at once. Otherwise the launcher's
        // callback either starts it or fails with CAMERA_ERROR.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCameraAndFlow()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Camera ----------------------------------------------------------------------------------

    private fun startCameraAndFlow() {
        // The provider arrives asynchronously. The listener runs on the main executor, so binding,
        // the sensor and controller.start all happen on the UI thread.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get()

            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }

            // Prefer 640x480 for analysis, falling back to the closest lower size, then higher.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(640, 480),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                            ),
                        )
                        .build(),
                )
                .build()
            // Frames are analysed on analysisExecutor, so onSignal is called from that thread. The
            // analyzer is kept so onDestroy can close it.
            val faceAnalyzer = MlKitFaceAnalyzer { controller.onSignal(it) }
                .also { analyzer = it }
            analysis.setAnalyzer(analysisExecutor, faceAnalyzer)

            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            imageCapture = capture

            try {
                // Unbinding first removes any use cases this provider bound earlier. The three use
                // cases are then bound to this activity's lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    preview,
                    analysis,
                    capture,
                )
            } catch (e: Exception) {
                // If binding fails, the method returns here, so neither the motion sensor nor the
                // controller is ever started.
                finishFailed(REASON_CAMERA_ERROR)
                return@addListener
            }

            // The sensor starts only after binding succeeds, and onDestroy stops it.
            motion = MotionSensor(this) { accel, gyro -> controller.onMotion(accel, gyro) }.also { it.start() }

            // The controller starts last, once imageCapture is set, so a capture it requests finds
            // the use case ready.
            controller.start()
        }, ContextCompat.getMainExecutor(this))
    }

    /** Saves a frame to the cache dir and returns its path, or null on failure. */
    private suspend fun captureSelfie(): String? {
        val capture = imageCapture ?: return null
        // The file name uses the current time in milliseconds, so each capture writes a new file
        // in cacheDir.
        val file = File(cacheDir, "selfie_${System.currentTimeMillis()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        // The coroutine stays suspended until one of the two callbacks resumes it. Those callbacks
        // run on analysisExecutor, and the isActive checks skip resuming a continuation that has
        // already been cancelled. A save error yields null.
        return suspendCancellableCoroutine { cont ->
            capture.takePicture(options, analysisExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    if (cont.isActive) cont.resume(file.absolutePath)
                }

                override fun onError(exc: ImageCaptureException) {
                    if (cont.isActive) cont.resume(null)
                }
            })
        }
    }

    // Rendering -------------------------------------------------------------------------------

    private fun render() {
        // Once a result is chosen, further controller updates no longer change the screen.
        if (finishing) return
        when (controller.state) {
            // The alignment states show the controller's current alignment issue and no step
            // counter.
            LivenessState.INITIALIZING, LivenessState.ALIGNING -> {
                bottomCard.isVisible = true
                overlay.fillLight = controller.fillLightActive
                stepText.text = ""
                promptText.text = getString(controller.alignmentIssue.messageRes)
                promptIcon.isVisible = false
            }
            LivenessState.CENTERING -> {
                bottomCard.isVisible = true
                overlay.fillLight = controller.fillLightActive
                stepText.text =
                    getString(R.string.selfie_step_format, controller.stepIndex + 1, controller.totalSteps)
                promptText.text = getString(R.string.selfie_face_forward)
                promptIcon.isVisible = false
            }
            LivenessState.SETTLING -> {
                bottomCard.isVisible = true
                overlay.fillLight = controller.fillLightActive
                stepText.text = ""
                promptText.text = getString(R.string.selfie_neutral_face)
                promptIcon.isVisible = false
            }
            LivenessState.PROMPT -> {
                bottomCard.isVisible = true
                // PROMPT is the only state in render that hides resultBox, which clears any result
                // view left from an earlier attempt.
                resultBox.isVisible = false
                overlay.fillLight = controller.fillLightActive
                stepText.text =
                    getString(R.string.selfie_step_format, controller.stepIndex + 1, controller.totalSteps)
                promptText.text = controller.currentAction?.let { getString(it.promptRes()) } ?: ""
                showPromptIcon(controller.currentAction)
            }
            // CAPTURING changes only the text and icon. Card visibility and the fill light keep
            // their previous values.
            LivenessState.CAPTURING -> {
                promptText.text = getString(R.string.selfie_capturing)
                promptIcon.isVisible = false
            }
            LivenessState.SUCCESS -> onSuccess()
            LivenessState.FAILED -> onFailed()
            else -> Unit
        }
    }

    private fun showPromptIcon(action: LivenessAction?) {
        // With no current action, the icon is hidden rather than left showing the previous one.
        if (action == null) {
            promptIcon.isVisible = false
            return
        }
        // The directional arrow is one drawable rotated into place per turn.
        val (res, rotation) = when (action) {
            // This when is used as a value and has no else branch, so every LivenessAction needs
            // its own case here.
            LivenessAction.TURN_LEFT -> R.drawable.ic_liveness_arrow to -90f
            LivenessAction.TURN_RIGHT -> R.drawable.ic_liveness_arrow to 90f
            LivenessAction.TURN_UP -> R.drawable.ic_liveness_arrow to 0f
            LivenessAction.BLINK -> R.drawable.ic_liveness_blink to 0f
            LivenessAction.SMILE -> R.drawable.ic_liveness_smile to 0f
        }
        promptIcon.setImageResource(res)
        // Rotation is reset on every call, so switching from a turn to BLINK or SMILE returns the
        // icon upright at 0f.
        promptIcon.rotation = rotation
        promptIcon.isVisible = true
    }

    private fun onSuccess() {
        // The guard makes repeated SUCCESS renders act only once.
        if (finishing) return
        finishing = true
        bottomCard.isVisible = false
        resultBox.isVisible = true
        resultTitle.setTextColor(0xFF69F0AE.toInt())
        resultTitle.text = getString(R.string.selfie_verified)
        resultReason.text = ""

        // A success without a saved selfie path is reported as CAPTURE_ERROR instead of RESULT_OK.
        val path = controller.result?.selfiePath
        if (path != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELFIE_PATH, path))
            finish()
        } else {
            // finishFailed returns at once while the flag is set.
            finishing = false
            finishFailed(REASON_CAPTURE_ERROR)
        }
    }

    private fun onFailed() {
        val reason = controller.result?.failReason
        // failReason is a string matched against LivenessFailure entry names. A null or unknown
        // value falls back to the generic failure message.
        val message = LivenessFailure.entries.firstOrNull { it.name == reason }
            ?.let { getString(it.messageRes) } ?: getString(R.string.selfie_verification_failed)
        // When the controller allows a retry, the message is shown and the flow restarts after
        // RETRY_DELAY_MS. The restart is skipped if the activity has started finishing in the
        // meantime.
        if (controller.canRetry) {
            bottomCard.isVisible = true
            resultBox.isVisible = false
            promptText.text = message
            stepText.text = getString(R.string.selfie_retrying)
            promptText.postDelayed({ if (!finishing) controller.restart() }, RETRY_DELAY_MS)
        } else {
            bottomCard.isVisible = false
            resultBox.isVisible = true
            resultTitle.setTextColor(0xFFFFAB40.toInt())
            resultTitle.text = getString(R.string.selfie_verification_failed)
            resultReason.text = message
            // After the same delay, the raw failReason string is passed back to the caller as
            // EXTRA_FAIL_REASON.
            promptText.postDelayed({ finishFailed(controller.result?.failReason) }, RETRY_DELAY_MS)
        }
    }

    // Results ---------------------------------------------------------------------------------

    private fun finishFailed(reason: String?) {
        if (finishing) return
        finishing = true
        // A null reason produces an empty result Intent with no EXTRA_FAIL_REASON.
        val data = Intent().apply { reason?.let { putExtra(EXTRA_FAIL_REASON, it) } }
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    /**
     * A user cancel returns RESULT_CANCELED with no data Intent. Failures also return
     * RESULT_CANCELED but carry an Intent, which is how a caller can tell the two apart.
     */
    private fun finishCancelled() {
        if (finishing) return
        finishing = true
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Cleanup releases the sensor and the analyzer. shutdown lets already queued work on the
     * executor finish but refuses new tasks.
     */
    override fun onDestroy() {
        super.onDestroy()
        motion?.stop()
        analyzer?.close()
        analysisExecutor.shutdown()
    }

    companion object {
        /**
         * Result extra holding the absolute path of the saved JPEG in cacheDir.
         */
        const val EXTRA_SELFIE_PATH = "com.elvalio.selfieliveness.SELFIE_PATH"
        const val EXTRA_FAIL_REASON = "com.elvalio.selfieliveness.FAIL_REASON"
        /**
         * Optional float input. Only values from 0 to 1 inclusive override the default smile
         * threshold.
         */
        const val EXTRA_SMILE_THRESHOLD = "com.elvalio.selfieliveness.SMILE_THRESHOLD"

        /**
         * 1.8 seconds pass before either a retry begins or a final failure closes the screen.
         */
        private const val RETRY_DELAY_MS = 1_800L
        private const val REASON_CAMERA_ERROR = "CAMERA_ERROR"
        private const val REASON_CAPTURE_ERROR = "CAPTURE_ERROR"
    }
}
