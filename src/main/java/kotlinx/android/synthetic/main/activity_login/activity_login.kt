// Written by hand in place of what kotlin-android-extensions generated from layout/activity_login.xml,
// which no compiler plugin makes for Kotlin 2: one property per view the screen uses by its id.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import com.syvarex.android.polyfazer.R

/**
 * Each property calls findViewById on every read and caches nothing. It finds views only after the
 * activity has set a layout holding these ids.
 */
val Activity.background: android.widget.ImageView get() = findViewById(R.id.background)
val Activity.container: android.widget.LinearLayout get() = findViewById(R.id.container)
/**
 * Errors and hints are set on the TextInputLayout; the entered text is read from the
 * TextInputEditText.
 */
val Activity.emailInputLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.emailInputLayout)
val Activity.emailTextView: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.emailTextView)
val Activity.focusGrabber: android.view.View get() = findViewById(R.id.focusGrabber)
val Activity.guestButton: android.widget.Button get() = findViewById(R.id.guestButton)
/**
 * The same name with the same id exists in other screens' packages. A file importing two of them
 * by star gets an ambiguity error.
 */
val Activity.loadingSpinner: com.syvarex.android.polyfazer.views.LoadingSpinner get() = findViewById(R.id.loadingSpinner)
val Activity.loginForm: android.widget.LinearLayout get() = findViewById(R.id.loginForm)
val Activity.logo: android.widget.ImageView get() = findViewById(R.id.logo)
val Activity.lostPasswordButton: android.widget.Button get() = findViewById(R.id.lostPasswordButton)
val Activity.passwordInputLayout: com.google.android.material.textfield.TextInputLayout get() = findViewById(R.id.passwordInputLayout)
val Activity.passwordTextView: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.passwordTextView)
val Activity.signInButton: android.widget.Button get() = findViewById(R.id.signInButton)
val Activity.signUpButton: android.widget.Button get() = findViewById(R.id.signUpButton)
/**
 * A view of another class under this id fails the cast when read.
 */
val Activity.switchDev: androidx.appcompat.widget.SwitchCompat get() = findViewById(R.id.switchDev)
