// Written by hand in place of what kotlin-android-extensions generated from layout/activity_report_problem.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_report_problem

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.textDescriptionLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textDescriptionLayout)
val Activity.textPromoDescription: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textPromoDescription)
val Activity.textSubject: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textSubject)
val Activity.textSubjectLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textSubjectLayout)
