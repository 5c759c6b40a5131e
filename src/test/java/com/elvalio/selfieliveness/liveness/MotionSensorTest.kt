/*
 * Checks under Robolectric that MotionSensor registers with the linear acceleration and gyroscope
 * sensors on start, reports each event to its callback as vector lengths, and drops its
 * registrations on stop.
 */
package com.elvalio.selfieliveness.liveness

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MotionSensorTest {
    @Test
    fun sensorEventsReachTheCallbackAsMagnitudesUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Both shadow sensors are added before start(), since the check below expects a
        // registration for each.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also { manager.addSensor(it) }
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { manager.addSensor(it) }
        val seen = mutableListOf<Pair<Float, Float>>()
        val motion = MotionSensor(app) { a, g -> seen += a to g }
        motion.start()
        assertTrue(manager.hasListener(motion, accel) && manager.hasListener(motion, gyro))

        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(3f, 4f, 0f)).build(), accel)
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, floatArrayOf(0f, 0f, 2f)).build(), gyro)
        // (3,4,0) has length 5 and (0,0,2) has length 2; each callback pairs the latest
        // acceleration length with the latest gyroscope length, which is 0 before any gyroscope
        // event.
        assertEquals(listOf(5f to 0f, 5f to 2f), seen)

        motion.stop()
        // Without a sensor argument the check covers every sensor, so neither registration may
        // remain.
        assertFalse(manager.hasListener(motion))
    }
}
