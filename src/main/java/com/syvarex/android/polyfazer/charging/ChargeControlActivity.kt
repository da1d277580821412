/*
 * Shows the user's active charging sessions as swipeable, tabbed pages, one per session, and
 * closes itself when there is nothing to show. onCreate sets up the pager and a
 * ChargeControlPagerAdapter, observes a LiveDataRequest held in ChargeControlViewModel, and then
 * executes that request with the repository's active-sessions call. The success handler merges the
 * fetched list into the adapter, then adds the session passed through newIntent, if there is one.
 * Temporary users get no up arrow and no tab strip, and must confirm before a back press logs them
 * out.
 */
package com.syvarex.android.polyfazer.charging

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.tabs.TabLayout
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.Session
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import retrofit2.Response
import androidx.viewpager.widget.ViewPager

class ChargeControlActivity : BaseActivity() {

    /**
     * Obtained through ViewModelProvider, so the request and its LiveData survive configuration
     * changes.
     */
    private lateinit var viewModel: ChargeControlViewModel
    /**
     * The session passed in by newIntent; it stays null when the extra is absent or is not a
     * Session, because of the safe cast.
     */
    private var newState: Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_control)
        viewModel = ViewModelProvider(this).get(ChargeControlViewModel::class.java)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null && !mainUser.isTemporaryUser) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (mainUser.isTemporaryUser) {
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
        }

        val adapter = ChargeControlPagerAdapter(
            supportFragmentManager,
            findViewById(R.id.pager),
            findViewById(R.id.tabLayout)
        )
        findViewById<ViewPager>(R.id.pager).adapter = adapter
        // Read before the request is executed, so the success handler can add it after the fetched
        // list.
        newState = intent.getSerializableExtra(EXTRA_SESSION) as? Session

        viewModel.getSessionsRequest.data.observe(
            this,
            object : BaseObserverAdapter<List<Session>>(this,
                findViewById(R.id.loadingSpinner)) {
                override fun onSuccess(result: List<Session>, response: Response<List<Session>>) {
                    adapter.updateStateList(result)
                    // Added after the merge so it lands on the first page; if a page with the same
                    // EVSE and connector exists, the pager jumps to that page instead.
                    newState?.let { adapter.addState(it) }
                    // An empty fetch with no session from the intent leaves no pages, so the
                    // screen closes.
                    if (adapter.count == 0) finish()
                }

                override fun onError(error: ErrorResponse, response: Response<List<Session>>?): Boolean {
                    // Any failure closes the screen, but the base adapter's handling still runs
                    // and its result is returned.
                    finish()
                    return super.onError(error, response)
                }
            })

        viewModel.getSessionsRequest.execute(liveDataRepository.getActiveSessions())
    }

    override fun onBackPressed() {
        if (mainUser.isTemporaryUser) {
            // The dialog is cancelable; only OK logs out and closes the screen, while Cancel or
            // dismissing keeps it open.
            AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.title_confirm_exit)
                .setMessage(R.string.test_dialog_confirm_exit)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    logout()
                    finish()
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    class ChargeControlViewModel : LiveDataRequestViewModel() {
        val getSessionsRequest = LiveDataRequest<List<Session>>(this)
    }

    companion object {
        private const val EXTRA_SESSION = "extra_session"

        /**
         * The session extra is put only when it is non-null; onCreate then reads a missing extra
         * as null.
         */
        fun newIntent(context: Context, session: Session? = null): Intent {
            return Intent(context, ChargeControlActivity::class.java).apply {
                session?.let { putExtra(EXTRA_SESSION, it) }
            }
        }
    }
}
