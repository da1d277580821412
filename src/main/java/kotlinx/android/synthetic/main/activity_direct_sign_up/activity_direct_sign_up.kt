// Written by hand in place of what kotlin-android-extensions generated from layout/activity_direct_sign_up.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_direct_sign_up

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.buttonAddPaymentMethod: android.widget.Button get() = findViewById(R.id.buttonAddPaymentMethod)
val Activity.buttonTerms: android.widget.Button get() = findViewById(R.id.buttonTerms)
val Activity.checkboxLicense: android.widget.CheckBox get() = findViewById(R.id.checkboxLicense)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
