package com.syvarex.android.polyfazer.utils

import android.app.Activity
import android.content.Intent
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

/**
 * Scans a code with QRScannerActivity; the result comes back to the activity's onActivityResult.
 */
object QRCodeUtils {
    fun initiateScan(activity: Activity) {
        IntentIntegrator(activity).setCaptureActivity(QRScannerActivity::class.java).initiateScan()
    }

    /**
     * Null when the result belongs to another request; contents are null when the scan was
     * cancelled.
     */
    fun finishScan(requestCode: Int, resultCode: Int, data: Intent?): IntentResult? =
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
}
