/*
 * Fails when a field holds fewer than minLength characters, reporting errorMessage on the layout
 * if present, or else on the field.
 */
package com.syvarex.android.polyfazer.utils.form

import android.content.Context
import android.widget.TextView

import androidx.annotation.StringRes

import com.google.android.material.textfield.TextInputLayout

class EditTextLengthConstraint(private val editText: TextView, private val minLength: Int, private val textInputLayout: TextInputLayout?, @StringRes private val errorMessage: Int): Constraint {

    override fun validate(context: Context): Boolean {
        // Length counts every character, spaces included. With minLength 6, "abc  " (five
        // characters) fails and "abcdef" passes.
        if (editText.text.toString().length < minLength) {
            if(textInputLayout != null){
                textInputLayout.error = context.getString(errorMessage)
            } else {
                editText.error = context.getString(errorMessage)
            }
            return false
        }
        editText.error = null
        textInputLayout?.let { it.error = null }
        return true
    }
}
