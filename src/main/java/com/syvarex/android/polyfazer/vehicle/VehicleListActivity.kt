/*
 * Shows the user's vehicles in a list, in one of two modes chosen by an intent extra. In LIST mode
 * a tap opens the vehicle's detail screen. In PICKER mode the tapped vehicle is stored as selected
 * and returned to the caller. Data comes from liveDataRepository.getVehicles() through a
 * LiveDataRequest held in an activity-scoped view model, and a single observer fills the adapter
 * and stops the loading indicators. The list reloads on pull-to-refresh and whenever a detail or
 * template-picker screen launched here returns RESULT_OK.
 */
package com.syvarex.android.polyfazer.vehicle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.lifecycle.ViewModelProvider

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.vehicle.Vehicle
import com.syvarex.android.polyfazer.net.core.ErrorResponse
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.utils.SettingsManager

import kotlinx.android.synthetic.main.activity_vehicle_list.*

import retrofit2.Response

import java.io.Serializable

class VehicleListActivity : BaseActivity() {

    private lateinit var viewModel: VehicleListViewModel
    private lateinit var adapter: VehicleListAdapter

    companion object {

        enum class Mode {
            PICKER,
            LIST
        }

        /**
         * Shared by the detail and template-picker launches, so onActivityResult reloads after
         * either one.
         */
        const val REQUEST_CODE_CHANGE_VEHICLE = 18212
        private const val EXTRA_MODE = "extra_vehicle_list_mode"
        const val EXTRA_VEHICLE = "extra_picked_vehicle"

        /**
         * Builds an intent for PICKER mode. Callers start it for a result and read EXTRA_VEHICLE
         * from the returned data.
         */
        fun createPickerIntent(context: Context): Intent {
            val intent = Intent(context, VehicleListActivity::class.java)
            intent.putExtra(EXTRA_MODE, Mode.PICKER)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(VehicleListViewModel::class.java)
        // A missing or non-Mode extra becomes null through the safe cast, so plain launches fall
        // back to LIST.
        val mode = intent.getSerializableExtra(EXTRA_MODE) as? Mode
        viewModel.mode = mode ?: Mode.LIST

        adapter = VehicleListAdapter(this)

        // containerNoData is shown in place of the list whenever the adapter holds no items.
        listView.emptyView = containerNoData
        listView.adapter = adapter
        adapter.setItemClickListener { _, item, _ ->
            when(viewModel.mode){
                Mode.PICKER -> {
                    // The ID is stored through SettingsManager and also returned in EXTRA_VEHICLE
                    // with RESULT_OK.
                    SettingsManager.setSelectedVehicleID(this, item.id)
                    val data = Intent()
                    data.putExtra(EXTRA_VEHICLE, item as Serializable)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                Mode.LIST -> {
                    startActivityForResult(VehicleDetailActivity.createVehicleIntent(this, item), REQUEST_CODE_CHANGE_VEHICLE)
                }
            }
        }

        viewModel.vehicles.data.observe(this, object: BaseObserverAdapter<List<Vehicle>>(this@VehicleListActivity){
            override fun onSuccess(result: List<Vehicle>, response: Response<List<Vehicle>>) {
                // Items are cleared first so each reload replaces the list rather than appending
                // duplicates.
                adapter.clearItems()
                adapter.addAll(result)
            }

            override fun onError(error: ErrorResponse, response: Response<List<Vehicle>>?): Boolean {
                // A failed load closes the screen before the base adapter handles the error.
                finish()
                return super.onError(error, response)
            }

            override fun onComplete() {
                // Hides both progress indicators, because a load can start from pull-to-refresh or
                // from the spinner-backed start-up and result paths.
                swipeRefreshLayout.isRefreshing = false
                loadingSpinner.hide()
                super.onComplete()
            }
        })
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh and post-result reloads pass true as the second argument, while the
            // start-up load below leaves it at its default.
            viewModel.vehicles.execute(liveDataRepository.getVehicles(), true)
        }

        buttonAddVehicle.setOnClickListener {
            startActivityForResult(Intent(this, VehicleTemplatePickerActivity::class.java), REQUEST_CODE_CHANGE_VEHICLE)
        }
        // Call once at start
        viewModel.vehicles.execute(liveDataRepository.getVehicles())
        loadingSpinner.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_vehicle_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_add -> {
                startActivityForResult(Intent(this, VehicleTemplatePickerActivity::class.java), REQUEST_CODE_CHANGE_VEHICLE)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a child that returns without RESULT_OK, leaves the list as it
        // is.
        if(requestCode == REQUEST_CODE_CHANGE_VEHICLE && resultCode == Activity.RESULT_OK){
            viewModel.vehicles.execute(liveDataRepository.getVehicles(), true)
            loadingSpinner.show()
        }
    }

    // This viewModel is just for this activity
    class VehicleListViewModel : LiveDataRequestViewModel() {

        val vehicles: LiveDataRequest<List<Vehicle>> = LiveDataRequest(this)
        /**
         * Reassigned from the intent in every onCreate, so it matches the intent that launched the
         * activity.
         */
        var mode: Mode = Mode.LIST

    }
}
