// Written by hand in place of what kotlin-android-extensions generated from layout/activity_sign_up.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_sign_up

import android.app.Activity
import com.syvarex.android.polyfazer.R

/**
 * These resolve ids in whatever layout the activity has set, so read them only after
 * setContentView with this screen's layout.
 */
val Activity.buttonCancel: android.widget.Button get() = findViewById(R.id.buttonCancel)
val Activity.buttonSignUp: android.widget.Button get() = findViewById(R.id.buttonSignUp)
/**
 * buttonTerms, checkboxLicense and loadingSpinner also exist in activity_direct_sign_up with the
 * same ids. Importing both packages by star makes these names ambiguous.
 */
val Activity.buttonTerms: android.widget.Button get() = findViewById(R.id.buttonTerms)
val Activity.checkboxLicense: android.widget.CheckBox get() = findViewById(R.id.checkboxLicense)
val Activity.checkboxSpam: android.widget.CheckBox get() = findViewById(R.id.checkboxSpam)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.textEmail: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textEmail)
val Activity.textEmailLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textEmailLayout)
/**
 * Each password field has its own TextInputLayout, so an error can be shown on either one
 * separately.
 */
val Activity.textPassword: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textPassword)
val Activity.textPasswordAgain: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textPasswordAgain)
val Activity.textPasswordAgainLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textPasswordAgainLayout)
val Activity.textPasswordLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textPasswordLayout)
