/*
 * Shows the user's promo codes, optionally filtered by an EVSE id, either for browsing or as a
 * picker that returns the chosen code to its caller. onCreate wires both swipe-refresh layouts
 * (the list and its empty view) to the same refresh and observes the view model's request to drive
 * the refresh indicators and fill the adapter. It then shows the spinner and starts the first
 * fetch. An OK result from the redeem or description screens refetches the list. The request lives
 * in a ViewModel, so it outlives configuration changes.
 */
package com.syvarex.android.polyfazer.payment.promo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.PromoCode
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.ToastHandler
import com.syvarex.android.polyfazer.views.LoadingSpinner
import retrofit2.Response

class PromoCodePickerActivity : BaseActivity() {

    private lateinit var adapter: PromoCodesAdapter
    private lateinit var mode: Mode
    private lateinit var viewModel: PromoCodeListViewModel
    /**
     * Null means no filter. The same value is passed to getPromoCodes on the first load and on
     * every refresh.
     */
    private var evseIDFilter: Int? = null

    enum class Mode {
        LIST,
        PICKER
    }

    companion object {
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_EVSE_FILTER = "extra_evse_filter"
        const val EXTRA_PICKED_VOUCHER = "extra_picked_voucher"
        private const val REQUEST_CODE_REDEEM_VOUCHER = 652
        private const val REQUEST_CODE_VOUCHER_DESCRIPTION = 653

        fun newIntent(
            context: Context,
            mode: Mode,
            evseIDFilter: Int? = null): Intent {
            val intent = Intent(context, PromoCodePickerActivity::class.java)
            intent.putExtra(EXTRA_MODE, mode.name)
            // A null filter stores a null extra, and reading it back yields the -1 default in
            // onCreate.
            intent.putExtra(EXTRA_EVSE_FILTER, evseIDFilter)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code_picker)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(PromoCodeListViewModel::class.java)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshPromoCodes()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).setOnRefreshListener {
            refreshPromoCodes()
        }

        // Determine the mode and filter from the Intent extras
        val modeString = intent.getStringExtra(EXTRA_MODE)
        // A missing extra falls back to PICKER. An extra that names no Mode makes valueOf throw
        // IllegalArgumentException.
        mode = Mode.valueOf(modeString ?: Mode.PICKER.name)

        // A missing or null extra reads as -1 and is turned into null below. A real id of -1
        // therefore cannot be used as a filter.
        evseIDFilter = intent.getIntExtra(EXTRA_EVSE_FILTER, -1)

        if (evseIDFilter == -1) {
            evseIDFilter = null
        }

        adapter =  PromoCodesAdapter(this)
        findViewById<ListView>(R.id.listView).adapter = adapter
        findViewById<ListView>(R.id.listView).emptyView = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView)

        if (mode == Mode.PICKER) {
            // callingActivity is set only when this screen was started for a result. Otherwise
            // PICKER mode gets no click handling and behaves like LIST.
            if (callingActivity != null) {
                adapter.setItemClickListener { _, _, position ->
                    val item = adapter.getClassItem(position)

                    // Restricted codes only show a toast. The activity stays open, so the user can
                    // pick another code.
                    if (!item.isAbleToBePicked) {
                        ToastHandler.makeShort(this@PromoCodePickerActivity, R.string.error_promo_code_restricted)
                        return@setItemClickListener
                    }

                    val result = Intent()
                    // Callers read the chosen code back under EXTRA_PICKED_VOUCHER.
                    result.putExtra(EXTRA_PICKED_VOUCHER, item)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            }
        }

        // This is registered in both modes. Returning RESULT_OK from the description screen
        // triggers a refetch in onActivityResult.
        adapter.setOnDescriptionClickedListener { voucher ->
            startActivityForResult(
                VoucherDescriptionActivity.newIntent(
                    this,
                    voucher), REQUEST_CODE_VOUCHER_DESCRIPTION)
        }

        viewModel.promoCodeListRequest.data.observe(this, object: BaseObserverAdapter<List<PromoCode>>(this) {

            override fun onStarted() {
                super.onStarted()
                // Both layouts are set because only one is visible, depending on whether the list
                // is empty.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(true)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).setRefreshing(true)
            }

            override fun onSuccess(data: List<PromoCode>, response: Response<List<PromoCode>>) {
                // The list is cleared before adding, so each refresh replaces the codes rather
                // than appending duplicates.
                adapter.clearItems()
                adapter.addAll(data)
            }

            override fun onComplete() {
                super.onComplete()
                // This undoes both the refresh indicators set in onStarted and the spinner shown
                // before the request ran.
                findViewById<LoadingSpinner>(R.id.loadingSpinner).hide()
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).setRefreshing(false)
            }
        })

        findViewById<LoadingSpinner>(R.id.loadingSpinner).show()
        // The first load calls execute without the extra true flag that refreshPromoCodes passes.
        viewModel.promoCodeListRequest.execute(liveDataRepository.getPromoCodes(evseIDFilter))

    }

    private fun refreshPromoCodes() {
        // Both swipe gestures and onActivityResult call this. Only onActivityResult shows the
        // spinner first, since swiping already shows the refresh indicator.
        viewModel.promoCodeListRequest.execute(liveDataRepository.getPromoCodes(evseIDFilter), true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_promo_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                // The redeem screen's result is handled in onActivityResult under
                // REQUEST_CODE_REDEEM_VOUCHER.
                startActivityForResult(Intent(this, RedeemCodeActivity::class.java), REQUEST_CODE_REDEEM_VOUCHER)
                return true
            }
            // Handle other menu item selections
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code, or a cancelled result, leaves the current list untouched.
        if (requestCode == REQUEST_CODE_REDEEM_VOUCHER || requestCode == REQUEST_CODE_VOUCHER_DESCRIPTION) {
            if (resultCode == Activity.RESULT_OK) {
                findViewById<LoadingSpinner>(R.id.loadingSpinner).show()
                refreshPromoCodes()
            }
        }
    }

    class PromoCodeListViewModel : LiveDataRequestViewModel() {
        /**
         * The request is tied to this ViewModel, so the activity's observer reconnects to it after
         * recreation.
         */
        val promoCodeListRequest = LiveDataRequest<List<PromoCode>>(this)
    }
}
