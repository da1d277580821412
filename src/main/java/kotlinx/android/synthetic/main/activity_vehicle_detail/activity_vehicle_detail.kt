// Written by hand in place of what kotlin-android-extensions generated from layout/activity_vehicle_detail.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_vehicle_detail

import android.app.Activity
import com.syvarex.android.polyfazer.R

val Activity.buttonSetColor: android.widget.Button get() = findViewById(R.id.buttonSetColor)
val Activity.containerColor: android.view.View get() = findViewById(R.id.containerColor)
val Activity.image: android.widget.ImageView get() = findViewById(R.id.image)
val Activity.imageProgress: android.widget.ProgressBar get() = findViewById(R.id.imageProgress)
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.seekBarBattery: android.widget.SeekBar get() = findViewById(R.id.seekBarBattery)
val Activity.seekBarRange: android.widget.SeekBar get() = findViewById(R.id.seekBarRange)
val Activity.textBatteryCapacity: android.widget.TextView get() = findViewById(R.id.textBatteryCapacity)
val Activity.textInputName: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.textInputName)
val Activity.textModelName: android.widget.TextView get() = findViewById(R.id.textModelName)
val Activity.textName: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.textName)
val Activity.textRangeKm: android.widget.TextView get() = findViewById(R.id.textRangeKm)
