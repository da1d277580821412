package com.syvarex.android.polyfazer.locations

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.syvarex.android.polyfazer.CustomApplication
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.locations.LocationStateListAdapter.SortType
import com.syvarex.android.polyfazer.model.location.LocationState
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequestViewModel
import com.syvarex.android.polyfazer.views.LoadingSpinner
import retrofit2.Response

class LocationListActivity : BaseActivity() {

    class LocationListViewModel : LiveDataRequestViewModel() {

        val locations          = LiveDataRequest<List<LocationState>>(this)
        var currentLocation    : Location? = null
        /**
         * Set once the search view has been auto-expanded, so a recreated activity does not expand
         * it again.
         */
        var searchViewExpandedOnStart = false
    }

    private lateinit var viewModel : LocationListViewModel
    private lateinit var adapter : LocationStateListAdapter
    private lateinit var fusedLocationClient : FusedLocationProviderClient
    private var openSearchOnStartup = false

    /*---------------------------------------------------------------------------------------------
    |
    | PUBLIC CLASS METHODS
    |
    ----------------------------------------------------------------------------------------------*/
    companion object {

        /**
         * This must match the check in onActivityResult, or filter results are ignored.
         */
        private const val FILTER_REQUEST_CODE = 110

        private const val EXTRA_OPEN_SEARCH_FLAG = "extra_open_search"

        /*-----------------------------------------------------------------------------------------
        | Purpose (public) :
        |   Init and return a new intent to bring up the LocationListActivity.
        |
        | Arguments :
        |   context - environment context
        |   openSearch - whether the search view should be expanded on startup
        |
        | Return :
        |   Intent - the new intent
        |
        +-----------------------------------------------------------------------------------------*/
        fun newIntent( context : Context, openSearch : Boolean = false ) : Intent {
            val intent = Intent( context, LocationListActivity::class.java )
            // With openSearch left at its default of false, the activity opens with the search
            // collapsed. A missing extra also reads as false.
            intent.putExtra( EXTRA_OPEN_SEARCH_FLAG, openSearch )
            return intent
        }
    }

    /*---------------------------------------------------------------------------------------------
    |
    | VIEW HANDLERS
    |
    ----------------------------------------------------------------------------------------------*/

    /*---------------------------------------------------------------------------------------------
    | Purpose (override) : Activity
    |   Called by the android system when the activity is created
    |
    +--------------------------------------------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate( savedInstanceState )

        setContentView(R.layout.activity_station_list)

        //-------------
        // Create the view model
        //-------------
        viewModel = ViewModelProvider(this).get( LocationListViewModel::class.java )

        //-----------
        // Check the flag to see if we should expand the search activity
        //-----------
        openSearchOnStartup = intent.getBooleanExtra( EXTRA_OPEN_SEARCH_FLAG, false )

        //-------------
        // Set up the app bar
        //-------------
        setSupportActionBar( findViewById( R.id.toolbar ) )

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled( true )
        }

        //-------------
        // Setup the swipe-to-refresh event
        //-------------
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener( object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshStationList()
            }
        } )

        // The empty view is a SwipeRefreshLayout too, so a pull-to-refresh still works when there
        // are no locations to show.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).setOnRefreshListener( object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshStationList()
            }
        } )

        //-------------
        // Setup the list view and adapter
        //-------------
        val listView = findViewById<ListView>(R.id.listView)

        //-----------
        // The list view's empty view shows when there aren't any stations in the list.
        //-----------
        listView.emptyView = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView)

        //-----------
        // Setup the adapter and make sure the list matches any saved
        // sort state
        //-----------
        adapter = LocationStateListAdapter( this )
        // Filtering runs at startup so any filter already chosen applies before the first load
        // arrives.
        adapter.filter()
        listView.adapter = adapter

        // Opens the detail screen for the tapped location's ID.
        adapter.setItemClickListener { view, locationInfo, position ->
            startActivity( LocationDetailActivity.newIntent( context, locationInfo.locationID ) )
        }

        //-----------
        // Observe the locations live data
        //-----------
        viewModel.locations.data.observe( this, object : BaseObserverAdapter<List<LocationState>>( this ) {

            // Both refresh layouts are updated because either one may be the visible view,
            // depending on whether the list is empty.
            override fun onStarted() {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutEmptyView).isRefreshing = true
            }

            override fun onSuccess(result: List<LocationState>, response: Response<List<LocationState>>) {
                // The list is cleared before adding, so each result replaces the previous list
                // instead of appending to it.
                adapter.clearItems()
                adapter.addAll( result )

            }

            override fun onComplete() {
                // Hide the refreshing ui
                //-----
                findViewById<SwipeRefreshLayout>( R.id.swipeRefreshLayout ).isRefreshing = false
                findViewById<SwipeRefreshLayout>( R.id.swipeRefreshLayoutEmptyView ).isRefreshing = false
                findViewById<LoadingSpinner>( R.id.loadingSpinner ).hide()
            }
        } )

        // The spinner is shown only here, during creation. The observer's onComplete hides it when
        // the first request finishes.
        findViewById<LoadingSpinner>( R.id.loadingSpinner ).show()

        //-------------
        // Create the fused location provider client
        //-------------
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this )
    }

    /*---------------------------------------------------------------------------------------------
    | Purpose (private) : Activity
    |   Requests a refresh of the location list
    |
    +--------------------------------------------------------------------------------------------*/
    private fun refreshStationList() {

        // Used by onResume and by both swipe layouts. The request parameters carry whether this
        // build is the DIRECT flavor.
        viewModel.locations.execute( liveDataRepository.getLocationsAvailability(  LiveDataRepository.LocationAvailabilityParams(
            CustomApplication.Flavor.isFlavor( CustomApplication.Flavor.DIRECT ) ) ), true )
    }

    /*---------------------------------------------------------------------------------------------
    | Purpose (override) : Activity
    |   Called by the android system when the activity is active
    |
    +--------------------------------------------------------------------------------------------*/
    override fun onResume() {
        super.onResume()

        //-------------
        // Check for permissions
        //-------------
        if ( ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            //-----------
            // Get the last known location
            //-----------
            fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->

                if ( location != null ) {
                    // A null location, for example when none is cached, leaves both the view model
                    // and the adapter unchanged.
                    viewModel.currentLocation = location

                    // The position is kept in the view model so it survives a configuration
                    // change.
                    val loc = viewModel.currentLocation
                    if ( loc != null ) {
                        adapter.updateLocation( loc )
                    }
                }
            }
        }

        //-------------
        // Refresh the station list
        //-------------
        refreshStationList()
    }

    /*---------------------------------------------------------------------------------------------
    | Purpose (override) : Activity
    |   Called by the android system when an activity the we launched returns.
    |
    | Arguments :
    |   requestCode - code we set when we requested things
    |   resultCode - the result code that was returned from the activity
    |   data - the intent that was set back from the activity
    |
    +--------------------------------------------------------------------------------------------*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The list is re-filtered only when the filter screen returns RESULT_OK. A cancelled
        // filter screen leaves the current filter untouched.
        if ( requestCode == FILTER_REQUEST_CODE && resultCode == Activity.RESULT_OK ) {
            adapter.filter()
        }
    }

    /*---------------------------------------------------------------------------------------------
    | Purpose (protected) : BaseActivity
    |   Called by the android system when the menu for actions is being created
    |
    +--------------------------------------------------------------------------------------------*/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val result : Boolean

        //-------------
        // Inflate the menu. This adds items to the action bar if it is present.
        //-------------
        menuInflater.inflate( R.menu.menu_station_list, menu )

        //-------------
        // Check the current sort type and set up which item is checked
        //-------------
        when( adapter.activeSortType ) {

            SortType.NAME_ASCENDING -> menu.findItem( R.id.action_sort_by_name ).isChecked     = true
            SortType.DISTANCE_ASCENDING -> menu.findItem( R.id.action_sort_by_distance ).isChecked  = true
            else -> {}
        }

        //-------------
        // Get the action view of the search box so we can control its text query handling
        //-------------
        val searchView  = menu.findItem( R.id.action_search ).actionView as SearchView

        //------------
        // Add how-to-use hint
        //------------
        searchView.queryHint = getString( R.string.button_search )

        //------------
        // If we're supposed to open the search view on startup,
        // then expand the view. Also, request focus on the input field so that
        // the keyboard pops up immediately without requiring the user to type
        // a specific character first.
        //------------
        if ( openSearchOnStartup ) {

            // openSearchOnStartup is read from the intent again on every onCreate, so it stays
            // true after rotation. This flag lives in the view model, which survives configuration
            // changes, so the search box auto-expands only on the first creation.
            if ( !viewModel.searchViewExpandedOnStart ) {

                // Focus is requested so the keyboard appears as soon as the view expands.
                searchView.requestFocus()
                menu.findItem( R.id.action_search ).expandActionView()

                //-----
                // Don't auto open the search field when we're restoring the activity after being
                // destroyed due to configuration change
                //-----
                viewModel.searchViewExpandedOnStart = true
            }
        }

        //-------------
        // Set the listener that handles the text being entered
        //-------------
        searchView.setOnQueryTextListener( object : SearchView.OnQueryTextListener {
            // The filter runs on every keystroke. Returning false keeps SearchView's default
            // handling.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.searchString = newText
                return false
            }

            // Returning false lets SearchView run its default submit action. The filtering has
            // already happened through onQueryTextChange.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        } )

        result = true

        return result
    }

    /*---------------------------------------------------------------------------------------------
    | Purpose (protected) : BaseActivity
    |   Called when the app's navigation bar items are clicked
    |
    | Arguments :
    |   item is the menu item that was clicked
    |
    | Return :
    |   True if the event was consumed
    |
    +--------------------------------------------------------------------------------------------*/
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val                 result : Boolean

        //-------------
        // Handle action bar item clicks here.
        //-------------
        when (item.itemId) {

            R.id.action_sort_by_name -> {

                //-----------
                // Update the adapter with the new sort type
                //-----------
                adapter.sort( SortType.NAME_ASCENDING )

                //-----------
                // Save the new menu item state
                //-----------
                item.isChecked = true

                // Returning true marks the click as handled, so it is not passed on to the base
                // class.
                result = true
            }

            R.id.action_sort_by_distance -> {

                //-----------
                // Update the adapter with the new sort type
                //-----------
                adapter.sort( SortType.DISTANCE_ASCENDING )

                //-----------
                // Save the new menu item state
                //-----------
                item.isChecked = true

                result = true
            }

            //-------------
            // Bring up the filter activity
            //-------------
            R.id.action_filter -> {
                // The result is delivered to onActivityResult under FILTER_REQUEST_CODE.
                startActivityForResult( Intent( this, LocationFilterActivity::class.java ), FILTER_REQUEST_CODE )
                result = true
            }

            else -> result = super.onOptionsItemSelected(item)
        }

        return result
    }
}
