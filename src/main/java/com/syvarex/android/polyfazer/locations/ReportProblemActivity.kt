/*
 * Collects a subject and a description for a problem report, optionally tied to a location ID
 * taken from the launching intent, and sends it when the menu's send action is picked. The
 * location ID and the request live in a nested ViewModel, so they outlast the activity being
 * recreated. onCreate sets up the validator and the request observer, which sendFeedback relies
 * on. The request runs only when both fields pass validation, and a successful result shows a
 * thanks toast and closes the screen.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.KeyboardVisibilityHandler
import com.syvarex.android.polyfazer.utils.form.EditTextConstraint
import com.syvarex.android.polyfazer.utils.form.Validator
import kotlinx.android.synthetic.main.activity_report_problem.*
import retrofit2.Response

class ReportProblemActivity : BaseActivity() {

    companion object {
        private const val EXTRA_LOCATION_ID = "location_id"
        /**
         * A null locationID adds no extra at all, so the receiving side can tell "no location"
         * apart from any real number.
         */
        fun newIntent(context: Context, locationID: Int?): Intent {
            val intent = Intent(context, ReportProblemActivity::class.java)
            locationID?.let {
                intent.putExtra(EXTRA_LOCATION_ID, it)
            }
            return intent
        }
    }

    private lateinit var viewModel: ReportProblemViewModel
    private lateinit var validator: Validator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_problem)

        // ViewModelProvider hands back the same ViewModel after a configuration change, so a
        // request in flight keeps the same LiveData.
        viewModel = ViewModelProvider(this).get(ReportProblemViewModel::class.java)
        // hasExtra is checked first because getIntExtra needs a default; without the check, a
        // missing ID would arrive as 0 instead of null.
        viewModel.locationID = if (intent.hasExtra(EXTRA_LOCATION_ID)) intent.getIntExtra(EXTRA_LOCATION_ID, 0) else null

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each constraint pairs a field with its layout, and both fields must be non-empty before
        // anything is sent.
        validator = Validator(this).apply {
            addConstraint(EditTextConstraint(textSubject, EditTextConstraint.Type.NOT_EMPTY, textSubjectLayout))
            addConstraint(EditTextConstraint(textPromoDescription, EditTextConstraint.Type.NOT_EMPTY, textDescriptionLayout))
        }

        // Attached once, so each send reports its result once, whatever came before it.
        viewModel.reportProblemRequest.data.observe(this, object : BaseObserverAdapter<Boolean>(this, loadingSpinner) {
            override fun onSuccess(result: Boolean, response: Response<Boolean>) {
                Toast.makeText(this@ReportProblemActivity, R.string.feedback_thanks_message, Toast.LENGTH_LONG).show()
                finish()
            }

            // The base adapter's start handling runs first, and then the keyboard is hidden, using
            // the subject field's window.
            override fun onStarted() {
                super.onStarted()
                KeyboardVisibilityHandler.hideKeyboard(this@ReportProblemActivity, textSubject)
            }
        })


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_report_problem, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow just closes the screen, and whatever was typed is dropped.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_send -> {
                sendFeedback()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun sendFeedback() {
        // On a failed validation nothing is sent and the screen stays open.
        if (validator.validate()) {
            viewModel.reportProblemRequest.execute(liveDataRepository.reportProblem(LiveDataRepository.ReportProblemParams(viewModel.locationID,
                    textSubject.text.toString(), textPromoDescription.text.toString())), forceCacheReload = true)
        }
    }

    /**
     * Nested ViewModel that holds the optional location ID and the single Boolean request that the
     * observer in onCreate watches.
     */
    class ReportProblemViewModel : LiveDataRequestViewModel() {
        var locationID: Int? = null
        val reportProblemRequest = LiveDataRequest<Boolean>(this)
    }

}
