// Written by hand in place of what kotlin-android-extensions generated from layout/activity_charge_history.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_charge_history

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.listView: android.widget.ListView get() = findViewById(R.id.listView)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val Activity.swipeRefreshLayoutEmptyView: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayoutEmptyView)
val Activity.textCurrentMonth: android.widget.TextView get() = findViewById(R.id.textCurrentMonth)
val Activity.textPreviousMonth: android.widget.TextView get() = findViewById(R.id.textPreviousMonth)
