/*
 * Turns linear-acceleration and gyroscope events into one motion callback: start registers for
 * whichever of the two sensors the device has, each event stores that sensor's vector magnitude,
 * and onMotion receives both latest magnitudes.
 */
package com.elvalio.selfieliveness.liveness

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * IMU-based motion signal. Reports the latest linear-acceleration and gyroscope
 * magnitudes to [onMotion] on every sensor event; we expose the raw energies here.
 */
class MotionSensor(context: Context, private val onMotion: (accelMag: Float, gyroMag: Float) -> Unit) : SensorEventListener {
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel: Sensor? = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val gyro: Sensor? = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    /**
     * Stays 0 until the first accelerometer event arrives, and is 0 throughout if the sensor is
     * absent.
     */
    private var accelMag = 0f
    private var gyroMag = 0f

    fun start() {
        accel?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        gyro?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    /**
     * Unregisters this listener from every sensor it was registered for.
     */
    fun stop() { sm.unregisterListener(this) }

    override fun onSensorChanged(e: SensorEvent) {
        // Euclidean length of the three axes, e.g. (3, 4, 0) gives 5.
        val mag = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
        if (e.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) accelMag = mag
        if (e.sensor.type == Sensor.TYPE_GYROSCOPE) gyroMag = mag
        // Called on each event from either sensor; the other value is the one stored earlier.
        onMotion(accelMag, gyroMag)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
