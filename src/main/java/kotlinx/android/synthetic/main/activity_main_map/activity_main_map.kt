// Written by hand in place of what kotlin-android-extensions generated from layout/activity_main_map.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_main_map

import android.app.Activity
import com.syvarex.android.polyfazer.R

/**
 * Every property looks its view up again on each read; code that reads one repeatedly can keep it
 * in a local.
 */
val Activity.containerNearestLocation: android.widget.LinearLayout get() = findViewById(R.id.containerNearestLocation)
val Activity.containerSessions: android.widget.LinearLayout get() = findViewById(R.id.containerSessions)
val Activity.controlButtons: android.widget.LinearLayout get() = findViewById(R.id.controlButtons)
/**
 * The map controls are ImageButtons, which show an image rather than text; sessionsMoreButton is a
 * plain Button.
 */
val Activity.filterButton: android.widget.ImageButton get() = findViewById(R.id.filterButton)
val Activity.listButton: android.widget.ImageButton get() = findViewById(R.id.listButton)
val Activity.mapLayerButton: android.widget.ImageButton get() = findViewById(R.id.mapLayerButton)
val Activity.myLocationButton: android.widget.ImageButton get() = findViewById(R.id.myLocationButton)
val Activity.navigationView: com.google.android.material.navigation.NavigationView get() = findViewById(R.id.navigationView)
val Activity.nearestLocationDistance: android.widget.TextView get() = findViewById(R.id.nearestLocationDistance)
val Activity.nearestLocationImage: android.widget.ImageView get() = findViewById(R.id.nearestLocationImage)
val Activity.nearestLocationName: android.widget.TextView get() = findViewById(R.id.nearestLocationName)
val Activity.qrButton: android.widget.ImageButton get() = findViewById(R.id.qrButton)
val Activity.refreshButton: android.widget.ImageButton get() = findViewById(R.id.refreshButton)
/**
 * A plain ProgressBar, unlike the LoadingSpinner type that other screens use under loadingSpinner.
 */
val Activity.refreshSpinner: android.widget.ProgressBar get() = findViewById(R.id.refreshSpinner)
/**
 * This finds the view whose id is root, a DrawerLayout; it is not View.getRootView.
 */
val Activity.root: androidx.drawerlayout.widget.DrawerLayout get() = findViewById(R.id.root)
val Activity.searchButton: android.widget.ImageButton get() = findViewById(R.id.searchButton)
val Activity.sessionAdditionalInfo: android.widget.TextView get() = findViewById(R.id.sessionAdditionalInfo)
val Activity.sessionState: android.widget.TextView get() = findViewById(R.id.sessionState)
/**
 * The properties are sorted by name, not by their order in the layout.
 */
val Activity.sessionsMoreButton: android.widget.Button get() = findViewById(R.id.sessionsMoreButton)
