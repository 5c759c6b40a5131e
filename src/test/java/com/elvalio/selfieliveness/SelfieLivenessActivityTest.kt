package com.elvalio.selfieliveness

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfieLivenessActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun shutDownCamera() { ProcessCameraProvider.shutdown() }

    private fun pump(until: () -> Boolean) {
        repeat(500) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun noCameraFinishesWithCameraError() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(SelfieLivenessActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.previewView))
        pump { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("CAMERA_ERROR", shadowOf(activity).resultIntent.getStringExtra(SelfieLivenessActivity.EXTRA_FAIL_REASON))
    }
}
