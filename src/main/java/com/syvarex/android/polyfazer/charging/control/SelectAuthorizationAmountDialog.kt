/*
 * Shows a dialog that loads the authorization amounts offered for a connector, lets the user pick
 * one, and sends the choice back to its target fragment. Callers create it through newInstance,
 * which stores the connector ID and currency in the arguments. Each time the dialog is shown, the
 * view model's request runs against the application's live data repository. The observer fills the
 * list with the returned amounts, and a tap dismisses the dialog and reports the amount as a Float
 * extra with RESULT_OK. An empty result skips the list and reports 0, while an error only
 * dismisses the dialog.
 */
package com.syvarex.android.polyfazer.charging.control

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.views.LoadingSpinner
import com.syvarex.android.polyfazer.widget.LinearListView
import java.math.BigDecimal
import retrofit2.Response

class SelectAuthorizationAmountDialog : DialogFragment() {

    private lateinit var viewModel: SelectAuthorizationAmountViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_select_authorization_amount, null, false)

        // The view model is scoped to this fragment, so the request object lives outside the
        // dialog instance that onCreateDialog builds.
        viewModel = ViewModelProvider(this).get(SelectAuthorizationAmountViewModel::class.java)

        val dialog: AlertDialog = AlertDialog.Builder(activity)
                .setView(dialogView)
                .setNegativeButton(R.string.button_cancel, null)
                .create()

        // The request runs on every show rather than at creation, and a missing connector argument
        // falls back to ID 0. The cast requires the application class to be CustomApplication.
        dialog.setOnShowListener {
            // Launch authorization amounts request
            viewModel.getAmountsRequest.execute(
                    ((this@SelectAuthorizationAmountDialog.activity?.applicationContext as CustomApplication).liveDataRepository
                            .getAuthorizationValues(
                                    this@SelectAuthorizationAmountDialog.arguments?.getInt(
                                            EXTRA_CONNECTOR_ID,
                                            0
                                    ) ?: 0
                            ))
            )
        }

        // The observer is bound to the fragment lifecycle, and the base adapter receives the
        // spinner from the dialog layout.
        viewModel.getAmountsRequest.data.observe(this, object : BaseObserverAdapter<List<BigDecimal>>(dialogView.context, dialogView.findViewById<LoadingSpinner>(R.id.loadingSpinner)) {
            override fun onSuccess(value: List<BigDecimal>, response: Response<List<BigDecimal>>) {
                // With no amounts, the target receives 0 with RESULT_OK, the same result code as a
                // real selection.
                if (value.isEmpty()) {
                    // Nothing to select
                    dismiss()

                    // Nothing is reported when no target fragment is set.
                    targetFragment?.let {
                        val result: Intent = Intent().apply {
                            putExtra(EXTRA_AUTHORIZATION_AMOUNT_RESULT, 0f)
                        }
                        it.onActivityResult(targetRequestCode, Activity.RESULT_OK, result)
                    }

                    return
                }

                val list: LinearListView = dialogView.findViewById<LinearListView>(R.id.listView)
                // The fallback currency text applies only when the arguments hold no currency,
                // because newInstance always sets one.
                val currency: String = this@SelectAuthorizationAmountDialog.arguments?.getString(EXTRA_CURRENCY) ?: "Kč"
                val adapter: AuthorizationAmountAdapter = AuthorizationAmountAdapter(dialogView.context, currency).apply {
                    // Clicking an item dismisses the dialog first and then delivers the result to
                    // the target.
                    setItemClickListener { _, item, _ ->
                        this@SelectAuthorizationAmountDialog.dismiss()

                        this@SelectAuthorizationAmountDialog.targetFragment?.let {
                            Log.d(SelectAuthorizationAmountDialog::class.java.simpleName, "Sending result")
                            val result: Intent = Intent().apply {
                                // toFloat keeps about seven significant digits, so 100 arrives as
                                // 100.0, while amounts with more digits can be rounded.
                                putExtra(EXTRA_AUTHORIZATION_AMOUNT_RESULT, item.toFloat())
                            }
                            it.onActivityResult(this@SelectAuthorizationAmountDialog.targetRequestCode, Activity.RESULT_OK, result)
                        }
                    }
                    addAll(value)
                }
                list.setAdapter(adapter)
            }

            // On error, the dialog closes without sending a result, and the base class's boolean
            // is returned unchanged.
            override fun onError(error: ErrorResponse, response: Response<List<BigDecimal>>?): Boolean {
                this@SelectAuthorizationAmountDialog.dismiss()
                return super.onError(error, response)
            }
        })
        return dialog
    }

    /**
     * Holds the single amounts request that onCreateDialog executes and observes.
     */
    class SelectAuthorizationAmountViewModel : LiveDataRequestViewModel() {

        /** Returns list of available amount values */
        public val getAmountsRequest: LiveDataRequest<List<BigDecimal>> = LiveDataRequest(this, true, false)
    }

    companion object {

        /**
         * These keys are private, and newInstance is the only code that writes them.
         */
        private const val EXTRA_CONNECTOR_ID: String = "extra_connector_id" // int
        private const val EXTRA_CURRENCY: String = "extra_currency" // String

        /** Creates the dialog for the given connector and currency */
        public fun newInstance(connectorID: Int, currency: String): SelectAuthorizationAmountDialog {
            // Values go into the arguments bundle because the framework recreates fragments with
            // the no-argument constructor and restores their arguments.
            val dialog: SelectAuthorizationAmountDialog = SelectAuthorizationAmountDialog()
            val arg: Bundle = Bundle().apply {
                putInt(EXTRA_CONNECTOR_ID, connectorID)
                putString(EXTRA_CURRENCY, currency)
            }
            dialog.arguments = arg

            return dialog
        }

        /** Returning extra, a chosen Float value */
        const val EXTRA_AUTHORIZATION_AMOUNT_RESULT = "extra_authorization_amount_result"
    }
}
