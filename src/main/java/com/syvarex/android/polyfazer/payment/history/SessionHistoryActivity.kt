/*
 * Shows a list of Cdr records with this and last month's totals, and downloads an invoice PDF for
 * a chosen record. onCreate registers observers on three LiveDataRequest objects held in the
 * ViewModel, then starts loading the list and the totals. Pull-to-refresh reruns both requests
 * with a forced cache reload. A download click stores the chosen Cdr, makes sure storage
 * permission is granted (retrying once it is), fetches the invoice as Base64, writes it to the
 * public Downloads folder and shares it through FileProvider with an ACTION_SEND intent.
 */
package com.syvarex.android.polyfazer.payment.history

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.Cdr
import com.syvarex.android.polyfazer.model.CdrTotal
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.StorageUtils
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.utils.ToastHandler
import kotlinx.android.synthetic.main.activity_charge_history.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import retrofit2.Response

class SessionHistoryActivity: BaseActivity() {
    companion object {
        private const val EXTRA_EXPAND_FIRST = "expand_first"
        private const val REQUEST_CODE_WRITE_STORAGE = 41
        /**
         * The flag travels as an intent extra and is read back in onCreate, where it marks the
         * first row for initial expansion.
         */
        fun newIntent(context: Context, expandFirst: Boolean = false): Intent {
            val intent = Intent(context, SessionHistoryActivity::class.java)
            intent.putExtra(EXTRA_EXPAND_FIRST, expandFirst)
            return intent
        }
    }
    private lateinit var viewModel: SessionHistoryViewModel
    private lateinit var adapter: SessionHistoryAdapter
    /**
     * While true, position 0 is added again after every successful load, refreshes included.
     */
    private var expandFirst = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_history)
        viewModel = ViewModelProvider(this).get(SessionHistoryViewModel::class.java)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        expandFirst = intent.getBooleanExtra(EXTRA_EXPAND_FIRST, false)
        // Two refresh layouts exist because the empty view replaces the list when there are no
        // items, so both must trigger a forced reload.
        swipeRefreshLayout.setOnRefreshListener { refreshCdrData(true) }
        swipeRefreshLayoutEmptyView.setOnRefreshListener { refreshCdrData(true) }

        adapter = SessionHistoryAdapter(this)
        listView.adapter = adapter
        // With no items the ListView shows the empty-view refresh layout instead, so the user can
        // still pull to reload.
        listView.emptyView = swipeRefreshLayoutEmptyView

        adapter.setOnDownloadClickedListener {
            // Kept in the ViewModel so the choice survives the permission dialog and is still
            // there for the file name in downloadBase64.
            viewModel.pendingInvoiceForDownload = it
            downloadInvoice()
        }
        // Scroll items near the end of the list into view when they are clicked
        adapter.setItemClickListener { _, _, i ->
            if (i > adapter.count - 6) {
                // Example: with 20 items, i > 14 holds for positions 15 to 19, so only those are
                // scrolled to the top.
                listView.setSelection(i)
            }
        }

        // The observers are registered before the first execute at the end of onCreate, so
        // onStarted also fires for the first load.
        viewModel.cdrsRequest.data.observe(this, object : BaseObserverAdapter<List<Cdr>>(this) {
            override fun onStarted() {
                super.onStarted()
                swipeRefreshLayout.isRefreshing = true
                swipeRefreshLayoutEmptyView.isRefreshing = true
            }

            override fun onSuccess(result: List<Cdr>, response: Response<List<Cdr>>) {
                // Clearing first makes a refresh replace the rows instead of appending duplicates.
                adapter.clearItems()
                adapter.addAll(result)
                if (expandFirst) {
                    adapter.initialExpandedPositions.add(0)
                }
            }

            override fun onComplete() {
                super.onComplete()
                // The spinner is shown only for the first load, and this hides it once the list
                // request completes.
                loadingSpinner.hide()
                swipeRefreshLayout.isRefreshing = false
                swipeRefreshLayoutEmptyView.isRefreshing = false
            }
        })

        // Unlike the list observer, this one hands the spinner to the base adapter instead of
        // managing it in its own callbacks.
        viewModel.downloadInvoiceRequest.data.observe(this, object : BaseObserverAdapter<String>(this, loadingSpinner) {
            override fun onSuccess(result: String, response: Response<String>) {
                downloadBase64(result)
            }
        })
        viewModel.cdrTotalsRequest.data.observe(this, object : BaseObserverAdapter<CdrTotal>(this) {
            override fun onSuccess(result: CdrTotal, response: Response<CdrTotal>) {
                displayTotals(result)
            }
        })
        loadingSpinner.show()
        // The default forceCacheReload of false lets the first load use cached data.
        refreshCdrData()
    }

    /**
     * Both requests run with the same flag, and their results arrive separately through the
     * observers registered in onCreate.
     */
    private fun refreshCdrData(forceCacheReload:Boolean = false) {
        viewModel.cdrsRequest.execute(liveDataRepository.getCdrs(), forceCacheReload)
        viewModel.cdrTotalsRequest.execute(liveDataRepository.getCdrTotals(), forceCacheReload)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_WRITE_STORAGE) {
            // The download is retried only when permission is granted; on denial the pending
            // invoice stays set and nothing else happens.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadInvoice()
            }
        }
    }

    private fun downloadInvoice() {
        // Reached from a download click and again after a grant, so the check runs twice in that
        // path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_WRITE_STORAGE)
        } else {
            viewModel.pendingInvoiceForDownload?.run {
                // Passing true always fetches a fresh PDF instead of a cached one; if no invoice
                // is pending, nothing is requested.
                viewModel.downloadInvoiceRequest.execute(liveDataRepository.getInvoicePDF(LiveDataRepository.GetInvoiceParams(this.cdrID)), true)
            }
        }
    }

    private fun displayTotals(totals: CdrTotal) {
        textCurrentMonth.text = ""
        textPreviousMonth.text = ""
        // The pattern gives at most two decimals and no trailing zeros, so 12.50 becomes "12.5"
        // and 3.0 becomes "3".
        val decimalFormat = DecimalFormat("#.##")
        totals.thisMonthTotals.forEach {
            // Example: totals of 12.5 EUR and 3 USD build ", 12.5 EUR, 3 USD". A null currency
            // leaves a trailing space.
            textCurrentMonth.append(", ${decimalFormat.format(it.amount)} ${TextUtils.notNullOrElse(it.currency, "")}")
        }
        // Drop the leading ", " separator
        if (textCurrentMonth.text.length > 1) {
            // The text "12.5 EUR, 3 USD" remains after the cut. An empty totals list leaves the
            // text empty and fails the length check.
            textCurrentMonth.text = textCurrentMonth.text.subSequence(2, textCurrentMonth.text.length)
        }

        totals.previousMonthTotals.forEach {
            textPreviousMonth.append(", ${decimalFormat.format(it.amount)} ${TextUtils.notNullOrElse(it.currency, "")}")
        }
        if (textPreviousMonth.text.length > 1) {
            // Same trimming as for the current month.
            textPreviousMonth.text = textPreviousMonth.text.subSequence(2, textPreviousMonth.text.length)
        }
    }
    private fun downloadBase64(result: String) {
        // Flag 0 is Base64.DEFAULT, and the decode happens before the storage check.
        val bytes: ByteArray = Base64.decode(result, 0)
        if (!StorageUtils.isExternalStorageWritable()) {
            ToastHandler.makeShort(this, R.string.error_external_storage_unavailable)
            return
        }
        val documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val fileName = viewModel.pendingInvoiceForDownload?.invoiceFileName
        val outputFile = File(documentsDir, fileName)
        // Rejects names that resolve outside Downloads, such as ones containing "../". It returns
        // silently, with no toast.
        if (!outputFile.canonicalPath.startsWith(documentsDir.canonicalPath + File.separator)) {
            return
        }
        // use closes the file on failure too; a failed write is reported and nothing is shared.
        try {
            FileOutputStream(outputFile).use { os ->
                os.write(bytes)
                os.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ToastHandler.makeShort(this, R.string.error_external_storage_unavailable)
            return
        }
        // The authority is the package name plus ".provider"; the URI hands the receiving app a
        // content URI rather than a raw file path.
        val fileUri = FileProvider.getUriForFile(this@SessionHistoryActivity, applicationContext.packageName + ".provider", outputFile)
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        // Without this read grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "application/pdf"
        try {
            startActivity(intent)
            ToastHandler.makeShort(this, R.string.toast_invoice_saved)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            // The PDF is already written at this point, so only the sharing step failed.
            ToastHandler.makeShort(this, R.string.error_no_pdf_viewer_available)
        }
    }

    /**
     * Obtained through ViewModelProvider, so the requests and the pending invoice outlive
     * configuration changes of the activity.
     */
    class SessionHistoryViewModel : LiveDataRequestViewModel() {
        var pendingInvoiceForDownload: Cdr? = null
        val downloadInvoiceRequest = LiveDataRequest<String>(this)
        val cdrTotalsRequest = LiveDataRequest<CdrTotal>(this)
        val cdrsRequest = LiveDataRequest<List<Cdr>>(this)
    }
}
