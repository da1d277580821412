/*
 * Lets the user pick a VehicleTemplate from a searchable list and opens the new-vehicle detail
 * screen for it. onCreate connects the adapter to the ListView and observes the ViewModel's
 * request LiveData. It then starts the template request through liveDataRepository. On success the
 * adapter's items are replaced, and on error the screen closes. Each change of text in the search
 * action feeds the adapter's searchString. Picking a template hands this activity's result request
 * on to the detail screen and finishes the picker.
 */
package com.syvarex.android.polyfazer.vehicle

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.vehicle.VehicleTemplate
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import retrofit2.Response

class VehicleTemplatePickerActivity : BaseActivity() {

    companion object {
        const val EXTRA_VEHICLE_TEMPLATE = "extra_vehicle_template_id"
    }

    private lateinit var viewModel: VehicleTemplateListViewModel
    private lateinit var adapter: VehicleTemplateListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vehicle_template_picker)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The ViewModel belongs to this activity's ViewModelStore, so it survives configuration
        // changes.
        viewModel = ViewModelProvider(this).get(VehicleTemplateListViewModel::class.java)

        val context = this
        adapter = VehicleTemplateListAdapter(context)

        adapter.setItemClickListener { _, vehicleTemplate, _ ->
            val startIntent: Intent = VehicleDetailActivity.createNewVehicleIntent(this, vehicleTemplate).apply {
                // With this flag the detail screen replies to whoever started the picker, which
                // lets the picker finish at once.
                addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            }
            startActivity(startIntent)
            finish()
        }

        findViewById<ListView>(R.id.listView).apply {
            // The qualified name is needed because, inside apply, a bare adapter would mean the
            // ListView's own property.
            adapter = this@VehicleTemplatePickerActivity.adapter
        }

        viewModel.vehicleTemplates.data.observe(this, object : BaseObserverAdapter<List<VehicleTemplate>>(context, findViewById(R.id.loadingSpinner)) {
            override fun onSuccess(result: List<VehicleTemplate>, response: Response<List<VehicleTemplate>>) {
                // Clearing first makes a second delivery replace the list rather than append to
                // it.
                adapter.clearItems()
                adapter.addAll(result)
            }

            override fun onError(error: ErrorResponse, response: Response<List<VehicleTemplate>>?): Boolean {
                // The picker has nothing to show without templates, so it closes, while the base
                // class still receives the error and supplies the return value.
                finish()
                return super.onError(error, response)
            }
        })

        viewModel.vehicleTemplates.execute(liveDataRepository.getVehicleTemplates())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vehicle_template_list, menu)

        val searchItem: MenuItem = menu.findItem(R.id.action_search)
        val searchView: SearchView = searchItem.actionView as SearchView
        searchView.setQueryHint(getString(R.string.button_search))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submission to SearchView's default handling, since
                // filtering has already happened on each text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.searchString = newText
                return false
            }

        })

        // Returning true makes the inflated menu, with its search action, appear.
        return true
    }

    class VehicleTemplateListViewModel : LiveDataRequestViewModel() {
        val vehicleTemplates: LiveDataRequest<List<VehicleTemplate>> = LiveDataRequest(this)
    }
}
