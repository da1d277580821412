/*
 * Runs the registered constraints in insertion order against one Context.
 */
package com.syvarex.android.polyfazer.utils.form

import android.content.Context

class Validator(private val context: Context) {

    private val constraints: MutableList<Constraint> = mutableListOf()

    fun addConstraint(constraint: Constraint) {
        constraints.add(constraint)
    }

    fun validate(): Boolean {
        constraints.forEach {
            // Stops at the first failure, so later constraints keep whatever error they showed
            // before. An empty list passes.
            if(!it.validate(context)){
                return false
            }
        }
        return true
    }
}
