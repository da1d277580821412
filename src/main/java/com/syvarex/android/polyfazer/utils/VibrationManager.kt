/*
 * Plays haptic feedback through the system vibrator service. The single-duration overload vibrates
 * whenever the device has a vibrator. The typed overload first checks the global vibration_enabled
 * preference (default true) and an optional per-feature preference. It then maps a VibrationType
 * to a fixed one-shot length or a waveform. Both overloads look up the Vibrator on every call, so
 * callers only need a Context.
 */
package com.syvarex.android.polyfazer.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.preference.PreferenceManager

object VibrationManager {

    /**
     * Vibrates for the given duration if the device has a vibrator
     */
    fun vibrate(context: Context, durationMS: Int){
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            // Ignores the vibration_enabled preference, unlike the typed overload below.
            vibrator.vibrate(durationMS.toLong())
        }
    }

    /**
     * Vibrate if vibration enabled and matches key preference
     */
    fun vibrate(context: Context, type: VibrationType, preferenceKey: String? = null, preferenceDefault: Boolean? = false) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (vibrator.hasVibrator() &&
            preferences.getBoolean("vibration_enabled", true) &&
            (preferenceKey == null || preferences.getBoolean(preferenceKey, preferenceDefault!!))) {
            when (type) {
                VibrationType.SHORT -> {
                    val duration = 50L
                    // From API 26 the VibrationEffect form is used, and older releases fall back
                    // to the plain millisecond call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(duration)
                    }
                }
                VibrationType.LONG -> {
                    val duration = 1000L
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(duration/*ms*/)
                    }
                }
                VibrationType.MEDIUM -> {
                    val duration = 500L
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(duration/*ms*/)
                    }
                }
                VibrationType.ERROR -> {
                    // Timings alternate off and on: start at once, vibrate 1000 ms, pause 300 ms,
                    // vibrate 1000 ms. The -1 below makes the pattern play once without repeating.
                    val timings = longArrayOf(0, 1_000, 300, 1_000)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
                    } else {
                        vibrator.vibrate(timings, -1)
                    }
                }
            }
        }
    }

    enum class VibrationType {
        SHORT,
        ERROR,
        MEDIUM,
        LONG
    }
}
