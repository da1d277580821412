/*
 * Carries an email and password pair as an immutable data class.
 */
package com.syvarex.android.polyfazer.model

import com.syvarex.android.polyfazer.model.base.Entity

data class LoginResponse(
        val email: String,
        val password: String
        ) : Entity()
