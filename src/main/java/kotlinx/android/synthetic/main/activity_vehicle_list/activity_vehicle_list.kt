// Written by hand in place of what kotlin-android-extensions generated from layout/activity_vehicle_list.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_vehicle_list

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.buttonAddVehicle: com.google.android.material.floatingactionbutton.FloatingActionButton get() = findViewById(R.id.buttonAddVehicle)
val Activity.containerNoData: android.widget.TextView get() = findViewById(R.id.containerNoData)
val Activity.listView: android.widget.ListView get() = findViewById(R.id.listView)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
