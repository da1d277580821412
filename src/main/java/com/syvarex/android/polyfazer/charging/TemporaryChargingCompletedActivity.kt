/*
 * Shows the summary of a finished temporary charging session and lets the user save and share its
 * invoice PDF or leave through logout. onCreate reads the Session passed by newIntent, observes
 * two requests held in a view model, then fetches the session's CDR; success fills the views
 * through showCdrUI, and failure closes the screen. The invoice path runs from the download button
 * through downloadInvoice, which may first ask for write-storage permission and resume from
 * onRequestPermissionsResult, to downloadBase64, which decodes the returned text, writes it to
 * Downloads and offers it with ACTION_SEND.
 */
package com.syvarex.android.polyfazer.charging

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.PermissionChecker
import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.Cdr
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.StorageUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat

import retrofit2.Response

class TemporaryChargingCompletedActivity : BaseActivity() {
    private lateinit var session: Session
    private lateinit var viewModel: TemporaryChargingSummaryViewModel
    /**
     * Set only in the CDR request's onSuccess, so showCdrUI and its click listeners must not run
     * before that.
     */
    private lateinit var cdr: Cdr

    class TemporaryChargingSummaryViewModel : LiveDataRequestViewModel() {
        val getCdrBySessionRequest = LiveDataRequest<Cdr>(this, resetDataOnComplete = true)
        val downloadInvoiceRequest = LiveDataRequest<String>(this, resetDataOnComplete = true, useCache = false)
        /**
         * Set by the download button before downloadInvoice runs, and read both when the request
         * is issued and when the file is named, so the chosen CDR is kept across the permission
         * prompt.
         */
        var pendingInvoiceForDownload: Cdr? = null
    }

    companion object {
        private const val EXTRA_SESSION = "extra_temporary_session"
        private const val REQUEST_CODE_WRITE_STORAGE = 41

        fun newIntent(context: Context, session: Session): Intent {
            val intent = Intent(context, TemporaryChargingCompletedActivity::class.java)
            intent.putExtra(EXTRA_SESSION, session)
            // CLEAR_TASK together with NEW_TASK removes the earlier activities of the task, so
            // this screen becomes its root and back cannot return to the charging flow.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temporary_charging_completed)

        shakeEnabled = false
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        viewModel = ViewModelProvider(this).get(TemporaryChargingSummaryViewModel::class.java)
        // The cast needs the intent built by newIntent; without that extra it throws.
        session = intent.getSerializableExtra(EXTRA_SESSION) as Session

        viewModel.getCdrBySessionRequest.data.observe(this, object: BaseObserverAdapter<Cdr>(this, findViewById(R.id.loadingSpinner)) {
            override fun onSuccess(result: Cdr, response: Response<Cdr>) {
                cdr = result
                showCdrUI()
            }

            override fun onError(error: ErrorResponse, response: Response<Cdr>?): Boolean {
                // The screen closes on any error, and the adapter's default handling still runs,
                // with its Boolean returned unchanged.
                finish()
                return super.onError(error, response)
            }
        })

        viewModel.downloadInvoiceRequest.data.observe(this, object: BaseObserverAdapter<String>(this, findViewById(R.id.loadingSpinner)) {
            override fun onSuccess(result: String, response: Response<String>) {
                downloadBase64(result)
            }
        })

        viewModel.getCdrBySessionRequest.execute(liveDataRepository.getCdrBySession(LiveDataRepository.GetSessionParams(session.sessionID)))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read because only one permission is requested; an empty result
        // array is ignored, and a denial does nothing.
        if(requestCode == REQUEST_CODE_WRITE_STORAGE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                downloadInvoice()
            }
        }
    }

    private fun downloadInvoice() {
        // Check for permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // Returns at once; the download continues only from onRequestPermissionsResult once
            // permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_WRITE_STORAGE)
            return
        }

        // With no pending CDR, nothing is requested.
        viewModel.pendingInvoiceForDownload?.let {
            viewModel.downloadInvoiceRequest.execute(liveDataRepository.getInvoicePDF(LiveDataRepository.GetInvoiceParams(it.cdrID)),
                true)
        }
    }

    private fun downloadBase64(base64: String) {
        // Flag 0 is Base64.DEFAULT.
        val pdfAsBytes = Base64.decode(base64, 0)

        if(StorageUtils.isExternalStorageWritable()) {
            val filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Taking .name drops any directory part, so "a/b/x.pdf" becomes "x.pdf"; an empty
            // name, "." or ".." falls back to "invoice.pdf", keeping the file directly inside
            // Downloads. A file that already has that name is overwritten.
            val fileName = File(viewModel.pendingInvoiceForDownload?.invoiceFileName ?: "invoice.pdf").name
                .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "invoice.pdf"
            val file = File(filePath, fileName)
            // use closes the file on failure too; a failed write is reported and nothing is shared.
            try {
                FileOutputStream(file).use { os ->
                    os.write(pdfAsBytes)
                    os.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                ToastHandler.makeShort(this, R.string.error_external_storage_unavailable)
                return
            }

            // getUriForFile throws IllegalArgumentException if no FileProvider with this
            // authority, the package name plus ".provider", covers the file.
            val contentUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", file)

            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // The read grant lets the receiving app open the content URI without holding storage
            // permission itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.type = "application/pdf"

            try {
                startActivity(intent)
                // The saved toast appears only once an app has accepted the send intent.
                ToastHandler.makeShort(this, R.string.toast_invoice_saved)
            } catch (t: ActivityNotFoundException) {
                t.printStackTrace()
                ToastHandler.makeShort(this, R.string.error_no_pdf_viewer_available)
            }
        }
        else {
            ToastHandler.makeShort(this, R.string.error_external_storage_unavailable)
        }
    }

    private fun showCdrUI() {
        // "#.##" gives at most two decimals and no trailing zeros: 12.5 shows as "12.5" and 3.456
        // as "3.46".
        val decimalFormat = DecimalFormat("#.##")

        // The unit falls back to "kWh" when the location or its unit name is null.
        findViewById<TextView>(R.id.textKwh).text = "${decimalFormat.format(cdr.totalEnergy)} ${cdr.location?.energyUnitName ?: "kWh"}"
        findViewById<TextView>(R.id.textTime).text = TextUtils.getDurationBreakdown(cdr.durationSeconds)
        findViewById<TextView>(R.id.textPrice).text = "${decimalFormat.format(cdr.totalCost.toDouble())} ${cdr.currency}"

        // The download button is shown only when sequenceID is non-zero.
        findViewById<Button>(R.id.buttonDownloadInvoice).visibility = if(cdr.sequenceID != 0) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.buttonDownloadInvoice).setOnClickListener {
            viewModel.pendingInvoiceForDownload = cdr
            downloadInvoice()
        }

        findViewById<Button>(R.id.buttonFinish).setOnClickListener {
            // The OK button logs out; cancel or tapping outside only closes the dialog.
            AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.title_confirm_exit)
                .setMessage(R.string.test_dialog_confirm_exit)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    logout(true)
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
        }
    }

    override fun onBackPressed() {
        // super is not called, so back never closes the screen directly; the only way out is the
        // dialog's OK, which logs out.
        AlertDialog.Builder(this)
            .setCancelable(true)
            .setTitle(R.string.title_confirm_exit)
            .setMessage(R.string.test_dialog_confirm_exit)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                logout(true)
            }
            .setNegativeButton(R.string.button_cancel, null)
            .show()
    }
}
