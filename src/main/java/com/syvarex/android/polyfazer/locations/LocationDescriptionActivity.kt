/*
 * Shows the details of one location passed in through the intent: its description, images, type,
 * facilities, grouped connectors and pricing. newIntent builds that intent, and onCreate reads the
 * location back under the same private key.
 */
package com.syvarex.android.polyfazer.locations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.location.Location
import com.syvarex.android.polyfazer.utils.TextUtils
import com.syvarex.android.polyfazer.widget.LinearListView

class LocationDescriptionActivity : BaseActivity() {

    private lateinit var location: Location

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_description)

        // The cast throws if the extra is absent, so the activity must be started with an intent
        // from newIntent.
        location = intent.getSerializableExtra(EXTRA_LOCATION) as Location

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(location.name)
        }

        val desc = location.getLocationDescription(this)
        // An empty description hides the view entirely instead of leaving a blank gap.
        if (TextUtils.isNullOrEmpty(desc)) {
            findViewById<TextView>(R.id.textPromoDescription).text = ""
            findViewById<TextView>(R.id.textPromoDescription).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textPromoDescription).text = desc
            findViewById<TextView>(R.id.textPromoDescription).visibility = View.VISIBLE
        }

        val imageAdapter = StationImagesAdapter(this)
        imageAdapter.addAll(location.images)
        findViewById<LinearListView>(R.id.images).adapter = imageAdapter

        findViewById<TextView>(R.id.type).text = location.type.getText(this)
        findViewById<TextView>(R.id.facilities).text = location.getFacilitiesText(this)

        val connectorAdapter = ConnectorInfoAdapter(this)
        findViewById<LinearListView>(R.id.listViewConnectors).adapter = connectorAdapter

        // Group connectors with the same technical info and count them
        val connectors = HashMap<String, ConnectorInfoAdapter.ConnectorInfo>()
        // Connectors are keyed by their technical text, so connectors with identical text become
        // one row even when they sit on different EVSEs. For example, three identical connectors
        // give a single entry with num 3, shown as "3x" followed by the text.
        for (evse in location.evses) {
            for (connector in evse.connectors) {
                val info = connector.getTechnicalInfoText(this)
                if (connectors.containsKey(info)) {
                    connectors[info]?.incrementNumber()
                } else {
                    connectors[info] = ConnectorInfoAdapter.ConnectorInfo(info)
                }
            }
        }
        // HashMap order is not defined, so the connector rows may appear in any order.
        connectorAdapter.addAll(ArrayList(connectors.values))

        val tariffAdapter = TariffAdapter(this, location.getEnergyUnitName())
        findViewById<LinearListView>(R.id.listViewPricing).adapter = tariffAdapter

        val tariffs = location.getUniqueTariffs()
        // More than one distinct tariff shows the variable-pricing notice; with one tariff or
        // none, the notice keeps the visibility set in the layout.
        if (tariffs.size > 1) {
            findViewById<TextView>(R.id.variablePricing).visibility = View.VISIBLE
        }
        tariffAdapter.addAll(tariffs)
    }

    companion object {

        private const val EXTRA_LOCATION = "extra_location"

        /**
         * The location is stored as a serializable extra, which onCreate casts back to a Location.
         */
        fun newIntent(context: Context, location: Location): Intent {
            val intent = Intent(context, LocationDescriptionActivity::class.java)
            intent.putExtra(EXTRA_LOCATION, location)
            return intent
        }
    }
}
