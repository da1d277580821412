/*
 * Turns accelerometer readings into shake callbacks. start registers for readings at UI rate, stop
 * removes them, and onSensorChanged tests each reading.
 */
package com.syvarex.android.polyfazer.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Calls onShake when the accelerometer reads more than 2.7 g, at most once per second, between
 * start and stop.
 */
class ShakeDetector(context: Context, private val onShake: () -> Unit) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var lastShakeMs = 0L

    fun start() {
        // On a device without an accelerometer nothing registers, so onShake never fires.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Dividing by standard gravity gives g, so a phone lying still reads about 1 g and only
        // hard movement passes 2.7.
        val (x, y, z) = event.values.map { it / SensorManager.GRAVITY_EARTH }
        val now = System.currentTimeMillis()
        // lastShakeMs starts at 0, so the first strong reading fires; later ones must come more
        // than 1000 ms after the last shake.
        if (sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_G && now - lastShakeMs > SHAKE_PAUSE_MS) {
            lastShakeMs = now
            onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private const val SHAKE_THRESHOLD_G = 2.7f
        private const val SHAKE_PAUSE_MS = 1000L
    }
}
