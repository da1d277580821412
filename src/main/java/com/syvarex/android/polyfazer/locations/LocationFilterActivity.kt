/*
 * Lets the user edit a saved LocationFilter through two switches, two sliders and two checklists.
 * Each widget listener writes its change straight into the one in-memory filter loaded at start.
 * Only the OK button persists that filter and returns RESULT_OK, so Cancel or Back discards the
 * edits. The country list comes in later from a network request held in a view model, while the
 * connector list is built at once from every StandardType. Reset puts values back into the
 * widgets, and their listeners then write those values back into the filter.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.CountryCode
import com.syvarex.android.polyfazer.model.location.LocationFilter
import com.syvarex.android.polyfazer.model.location.Standard
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.widget.LinearListView
import com.syvarex.android.polyfazer.widget.SeekBarChangeListenerAdapter
import retrofit2.Response

class LocationFilterActivity : BaseActivity() {
    /**
     * Holds the country request, so it belongs to this activity's ViewModelStore and not to any
     * one view.
     */
    private lateinit var viewModel: LocationFilterViewModel
    /**
     * The single mutable filter that every listener below updates; it is only written to storage
     * in the OK handler.
     */
    private lateinit var filter: LocationFilter
    private lateinit var outletTypeAdapter: OutletTypeAdapter
    private lateinit var countryCodeAdapter: CountryCodeAdapter

    /**
     * Exposes one request whose data LiveData is observed in onCreate and filled by execute.
     */
    class LocationFilterViewModel : LiveDataRequestViewModel() {
        val getCountriesRequest = LiveDataRequest<List<CountryCode>>(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_filter)

        viewModel = ViewModelProvider(this).get(LocationFilterViewModel::class.java)
        // Loaded once per onCreate, so unsaved edits are not carried over when the activity is
        // recreated.
        filter = LocationFilter.load(this)
        // Defaults to false when the caller gives no extra, which hides the external switch below.
        val withExternalSwitch = intent.getBooleanExtra(EXTRA_MAP_FILTER_MODE, false)

        setupMaximumDistanceSlider()
        setupMinimumPowerOutputSlider()

        findViewById<View>(R.id.filterOnlyAvailable).apply {
            findViewById<TextView>(R.id.switch_label).apply {
                setText(R.string.filter_toggle_available)
            }
            findViewById<SwitchCompat>(R.id.switch_button).apply {
                setOnCheckedChangeListener { _, isChecked ->
                    filter.isShowOnlyOpen = isChecked
                }
                // The listener is attached first, so setting the initial state may fire it, which
                // only writes the loaded value back.
                isChecked = filter.isShowOnlyOpen
            }
        }

        findViewById<View>(R.id.filterShowExternal).apply {
            findViewById<TextView>(R.id.switch_label).apply {
                setText(R.string.filter_toggle_external)
            }
            findViewById<SwitchCompat>(R.id.switch_button).apply {
                setOnCheckedChangeListener { _, isChecked ->
                    filter.isShowExternal = isChecked
                }
                isChecked = filter.isShowExternal
            }
        }
        // Only hides the row; the loaded isShowExternal value stays in the filter and is saved
        // with it.
        if (!withExternalSwitch) {
            findViewById<View>(R.id.container_external_switch).apply {
                visibility = View.GONE
            }
        }

        findViewById<Button>(R.id.buttonOk).apply {
            setOnClickListener {
                // The only place the edited filter is persisted.
                filter.save(this@LocationFilterActivity)
                setResult(RESULT_OK)
                finish()
            }
        }

        findViewById<Button>(R.id.buttonReset).apply {
            setOnClickListener {
                // After the model is reset, each widget is set again so the UI matches it; setting
                // isChecked or progress fires the listeners, which write the widget values into
                // the filter once more.
                filter.reset()

                this@LocationFilterActivity.findViewById<View>(R.id.filterShowExternal).findViewById<SwitchCompat>(R.id.switch_button)
                    .apply {
                        isChecked = filter.isShowExternal
                    }
                this@LocationFilterActivity.findViewById<View>(R.id.filterOnlyAvailable).findViewById<SwitchCompat>(R.id.switch_button)
                    .apply {
                        isChecked = filter.isShowOnlyOpen
                    }
                this@LocationFilterActivity.findViewById<View>(R.id.filterMaxDistance).findViewById<SeekBar>(R.id.seekBar)
                    .apply {
                        // Max is 100, which falls in the no-limit zone, so the distance listener
                        // sets maximumDistance to null.
                        progress = max
                    }
                this@LocationFilterActivity.findViewById<View>(R.id.filterMinPower).findViewById<SeekBar>(R.id.seekBar)
                    .apply {
                        progress = 0
                    }
                // Both adapters are assigned further down in onCreate, but this click can only run
                // after onCreate has finished.
                outletTypeAdapter.checkAll()
                countryCodeAdapter.checkAll()
            }
        }

        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            finish()
        }

        outletTypeAdapter = OutletTypeAdapter(this)
        // Both listener arguments are ignored; the connector list is rebuilt from every selected
        // row, so it always matches the whole checklist.
        outletTypeAdapter.setListener { _, _ ->
            val connectors =
                outletTypeAdapter.items.filter { it.isSelected }.map { it.outletType }
            filter.connectors = connectors
        }
        // One row per StandardType value, checked if the loaded filter already selects it.
        outletTypeAdapter.addAll(Standard.StandardType.values().map {
           OutletTypeAdapter.OutletTypeSelectionItem(
               it,
               filter.isConnectorSelected(it)
           )
        })
        findViewById<LinearListView>(R.id.listConnectors).apply {
            setAdapter(outletTypeAdapter)
        }

        countryCodeAdapter = CountryCodeAdapter(this)
        // Like the connector listener, this rebuilds the full list of selected country codes on
        // every change.
        countryCodeAdapter.setListener(object : CountryCodeAdapter.OnCountryCodeCheckedChangedListener {
            override fun onCheckedChanged(countryCode: CountryCode, isChecked: Boolean) {
                val countries =
                    countryCodeAdapter.items.filter { it.isSelected }.map { it.countryCode.code }
                filter.countries = countries
            }
        })

        findViewById<LinearListView>(R.id.listCountries).apply {
            setAdapter(countryCodeAdapter)
        }

        // Country rows are added only on success, each checked if the filter already holds its
        // code.
        viewModel.getCountriesRequest.data.observe(this, object : BaseObserverAdapter<List<CountryCode>>(this) {
            override fun onSuccess(result: List<CountryCode>, response: Response<List<CountryCode>>) {
                countryCodeAdapter.addAll(result.map { CountryCodeAdapter.CountryCodeSelectionItem(it, filter.isCountrySelected(it.code)) })
            }
        })
        // Runs on every onCreate, including after recreation.
        viewModel.getCountriesRequest.execute(liveDataRepository.getAvailableCountries())
    }

    /**
     * The distance slider runs from 0 to 100, with one step per km.
     */
    private fun setupMaximumDistanceSlider() {
        val maxDistanceSlider = findViewById<View>(R.id.filterMaxDistance)
            .findViewById<SeekBar>(R.id.seekBar).apply {
                max = 100
            }
        findViewById<View>(R.id.filterMaxDistance).apply {
            findViewById<TextView>(R.id.slider_label).setText(R.string.filter_distance_label)
            findViewById<ImageView>(R.id.slider_image).setImageResource(R.drawable.marker_green_selected)
            val maxDistanceValue = findViewById<TextView>(R.id.slider_text)

            maxDistanceSlider.setOnSeekBarChangeListener(object : SeekBarChangeListenerAdapter() {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The last few steps of the slider mean no distance limit
                    if (progress >= maxDistanceSlider.max - 5) {
                        maxDistanceValue.text = getText(R.string.filter_any_distance)
                        filter.maximumDistance = null
                    } else {
                        maxDistanceValue.text = "$progress km"
                        filter.maximumDistance = progress * 1000
                    }
                }
            })
            // Stored values are divided by 1000 with truncation, so 42500 shows as 42. Null maps
            // to max, which the listener turns back into null. A stored 97000 reads as 97 and also
            // becomes null.
            maxDistanceSlider.progress = filter.maximumDistance?.let { it / 1000 } ?: maxDistanceSlider.max
        }
    }

    /**
     * The power slider runs from 0 to 100, with one step per kW, and stores the value unscaled.
     */
    private fun setupMinimumPowerOutputSlider() {
        val minPowerOutputSlider = findViewById<View>(R.id.filterMinPower)
            .findViewById<SeekBar>(R.id.seekBar).apply {
                max = 100
            }
        findViewById<View>(R.id.filterMinPower).apply {
            findViewById<TextView>(R.id.slider_label).setText(R.string.filter_power_output_label)
            findViewById<ImageView>(R.id.slider_image).setImageResource(R.drawable.ic_min_power_output)
            val powerValue = findViewById<TextView>(R.id.slider_text)

            minPowerOutputSlider.setOnSeekBarChangeListener(object : SeekBarChangeListenerAdapter() {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Values up to 10 kW mean no minimum power output
                    if (progress <= 10) {
                        powerValue.text = getText(R.string.filter_any_distance)
                        filter.minimumPowerOutput = null
                    } else {
                        powerValue.text = "$progress kW"
                        // The progress is stored as is, so 11 becomes 11 and 10 becomes null.
                        filter.minimumPowerOutput = progress
                    }
                }
            })
            // The label starts at "any": setting progress 0 on a slider already at 0 does not fire
            // the listener, while any other value is labelled by it.
            powerValue.text = getText(R.string.filter_any_distance)
            // Null starts the slider at 0, which is inside the "any" zone.
            minPowerOutputSlider.progress = filter.minimumPowerOutput ?: 0
        }
    }

    companion object {
        /**
         * This key carries the map-mode flag from newIntent to onCreate.
         */
        private const val EXTRA_MAP_FILTER_MODE = "extra_map_filter_mode"

        /**
         * mapMode controls only whether the external-locations switch is shown; it defaults to
         * hidden.
         */
        fun newIntent(context: Context, mapMode: Boolean = false): Intent {
            return Intent(context, LocationFilterActivity::class.java).apply {
                putExtra(EXTRA_MAP_FILTER_MODE, mapMode)
            }
        }
    }
}
