/*
 * Fails when the two fields' texts differ, showing the given string-resource error on the layout,
 * or else on the first field.
 */
package com.syvarex.android.polyfazer.utils.form

import android.content.Context
import android.widget.TextView

import androidx.annotation.StringRes

import com.google.android.material.textfield.TextInputLayout

class EditTextEqualsConstraint(
        private val editText1: TextView,
        private val editText2: TextView,
        private val textInputLayout: TextInputLayout?,
        @StringRes private val errorMessage: Int) : Constraint {

    override fun validate(context: Context): Boolean {
        // The comparison is exact and case-sensitive, so "Abc" and "abc" fail. Unlike
        // EditTextConstraint, no field gains focus.
        if (editText1.text.toString() != editText2.text.toString()) {
            if (textInputLayout != null) {
                textInputLayout.error = context.getString(errorMessage)
            } else {
                editText1.error = context.getString(errorMessage)
            }
            return false
        }
        editText1.error = null
        textInputLayout?.let { it.error = null }
        return true
    }
}
