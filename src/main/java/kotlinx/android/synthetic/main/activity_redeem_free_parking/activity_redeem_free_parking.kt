// Written by hand in place of what kotlin-android-extensions generated from layout/activity_redeem_free_parking.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_redeem_free_parking

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.buttonScan: android.widget.ImageButton get() = findViewById(R.id.buttonScan)
val Activity.buttonSend: android.widget.Button get() = findViewById(R.id.buttonSend)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.textCode: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textCode)
val Activity.textCodeLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textCodeLayout)
