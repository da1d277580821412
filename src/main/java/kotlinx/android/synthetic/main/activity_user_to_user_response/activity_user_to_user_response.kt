// Written by hand in place of what kotlin-android-extensions generated from layout/activity_user_to_user_response.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_user_to_user_response

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.buttonSend: android.widget.Button get() = findViewById(R.id.buttonSend)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.pickerHour: android.widget.NumberPicker get() = findViewById(R.id.pickerHour)
val Activity.pickerMinute: android.widget.NumberPicker get() = findViewById(R.id.pickerMinute)
