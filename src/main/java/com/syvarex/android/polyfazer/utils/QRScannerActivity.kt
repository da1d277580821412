/*
 * Runs a full-screen barcode scanner through the journeyapps CaptureManager, which reads its
 * options from the launching intent and starts decoding once onCreate finishes setup. The
 * activity's lifecycle, state-saving and key callbacks are forwarded to that manager, so it is
 * assigned in onCreate before any of them can run. A flash button and the TorchListener callbacks
 * share one flag. Each path that changes the torch also swaps the button icon, so the icon shows
 * what the next tap will do.
 */
package com.syvarex.android.polyfazer.utils

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.syvarex.android.polyfazer.R

class QRScannerActivity : AppCompatActivity(), DecoratedBarcodeView.TorchListener {

    // barcode scanner
    private lateinit var capture: CaptureManager
    /**
     * Written by both the button click and onTorchOn/onTorchOff, so it follows the torch even when
     * the torch is switched from elsewhere.
     */
    private var flashLightOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrscanner)
        // Registering the listener here makes torch changes from any source call
        // onTorchOn/onTorchOff and keep the flag and icon in step.
        findViewById<CompoundBarcodeView>(R.id.barcodeScanner).setTorchListener(this)

        // toggles the flash light on click
        findViewById<ImageButton>(R.id.buttonFlashlight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The flag, not the real torch, picks the branch, so it must be updated on every
                // torch change or a tap would repeat the current state.
                if (flashLightOn) {
                    flashLightOn = false
                    findViewById<CompoundBarcodeView>(R.id.barcodeScanner).setTorchOff()
                    findViewById<ImageButton>(R.id.buttonFlashlight).setImageResource(R.drawable.ic_action_flash_on)
                } else {
                    flashLightOn = true
                    findViewById<CompoundBarcodeView>(R.id.barcodeScanner).setTorchOn()
                    findViewById<ImageButton>(R.id.buttonFlashlight).setImageResource(R.drawable.ic_action_flash_off)
                }
            }
        })

        // checks if flash light is available
        // if not, hide the button
        if (!hasFlash()) {
            // GONE also removes the button's space from the layout, and the click listener above
            // can then never fire.
            findViewById<ImageButton>(R.id.buttonFlashlight).visibility = View.GONE
        }

        // receives a capture manager and sends a result to it's start activity
        capture = CaptureManager(this, findViewById<CompoundBarcodeView>(R.id.barcodeScanner))
        // Reads the scan options from the intent and restores any saved state; this must happen
        // before decode() starts scanning.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val scanner = findViewById<CompoundBarcodeView>(R.id.barcodeScanner)
        // lets the scanner handle the key press first
        return scanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    // private methods
    private fun hasFlash(): Boolean {
        // Asks the package manager for the system feature only, without opening the camera; it is
        // checked once, in onCreate.
        return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    override fun onTorchOn() {
        flashLightOn = true
        findViewById<ImageButton>(R.id.buttonFlashlight).setImageResource(R.drawable.ic_action_flash_off)
    }

    override fun onTorchOff() {
        flashLightOn = false
        findViewById<ImageButton>(R.id.buttonFlashlight).setImageResource(R.drawable.ic_action_flash_on)
    }
}
