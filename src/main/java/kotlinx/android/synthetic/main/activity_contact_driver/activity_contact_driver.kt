// Written by hand in place of what kotlin-android-extensions generated from layout/activity_contact_driver.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_contact_driver

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.listView: android.widget.ListView get() = findViewById(R.id.listView)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
