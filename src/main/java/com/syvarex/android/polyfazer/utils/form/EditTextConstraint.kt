/*
 * Checks one text field for being non-empty or for matching the email pattern from TextUtils. On
 * failure it shows a string-resource error and focuses the field.
 */
package com.syvarex.android.polyfazer.utils.form

import android.content.Context
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.utils.TextUtils

/**
 * Errors go on textInputLayout when one is given, and otherwise directly on the TextView.
 */
class EditTextConstraint(private val editText: TextView, private val type: Type, private val textInputLayout: TextInputLayout?): Constraint {

    enum class Type {
        NOT_EMPTY,
        VALID_EMAIL
    }

    override fun validate(context: Context): Boolean {
        when (type) {
            Type.NOT_EMPTY -> {
                if (TextUtils.isNullOrEmpty(editText.text.toString())) {
                    if (textInputLayout != null) {
                        textInputLayout.error = context.getString(R.string.error_field_required)
                    } else {
                        editText.error = context.getString(R.string.error_field_required)
                    }
                    // Focus moves to the failing field so the user lands on it. The method returns
                    // at once without reaching the error-clearing code below.
                    editText.requestFocus()
                    return false
                }
            }
            Type.VALID_EMAIL -> {
                // matches requires the whole text to fit the pattern, not just a substring of it.
                if (!editText.text.toString()
                        .matches(TextUtils.EMAIL_REGEX_PATTERN.toRegex())
                ) {
                    if (textInputLayout != null) {
                        textInputLayout.error = context.getString(R.string.error_invalid_email)
                    } else {
                        editText.error = context.getString(R.string.error_invalid_email)
                    }
                    editText.requestFocus()
                    return false
                }
            }
            else -> {
                // Do Nothing
            }
        }
        // Reached only when the check passes. Both possible error slots are cleared so a message
        // left from an earlier failure disappears.
        editText.error = null
        textInputLayout?.let { it.error = null }
        return true
    }
}
