/*
 * Holds the profile of the current user: identity and billing fields, a role and a payment method.
 * The profile persists as one Gson JSON string under a single key in the default
 * SharedPreferences. saveToSharedPreferences writes it, and setPaymentMethod calls it so a new
 * method is stored at once. The companion's loadFromSharedPreferences reads it back and deletes an
 * entry that fails to parse. fullName joins the two name parts on read and splits a whole name
 * into them on write.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.syvarex.android.polyfazer.model.base.Entity
import com.syvarex.android.polyfazer.utils.TextUtils

class User : Entity() {
    var userID = 0
    var email : String? = null
    var address : String? = null
    var taxIDNumber : String? = null
    var companyIDNumber : String? = null
    var companyName : String? = null
    var phoneNumber : String? = null
    var customerForename : String? = null
    var customerSurname : String? = null
    var role : Role = Role.GUEST
    var paymentMethod : PaymentMethod? = null
        private set

    enum class Role {
        USER, ADMIN, PARTNER_ADMIN, GUEST, TEMPORARY_USER
    }

    /**
     * Joins the non-empty parts with one space. Example: "Jan" and "Novak" give "Jan Novak", and a
     * surname alone gives "Novak" with no leading space.
     */
    var fullName : String
        get() {
            var fullname = ""
            if (TextUtils.isNotNullOrEmpty(customerForename)) fullname += customerForename
            if (TextUtils.isNotNullOrEmpty(customerSurname)) {
                if (fullname.isNotEmpty()) fullname += " "
                fullname += customerSurname
            }
            return fullname
        }
        set(fullName) {
            // An empty name clears both parts to empty strings, not null.
            if (fullName.isEmpty()) {
                customerForename = ""
                customerSurname = ""
                return
            }
            customerForename = ""
            customerSurname = ""
            // Trailing empty parts are dropped; the last part becomes the surname
            val parts: List<String> = fullName.split(" ").let { list ->
                list.indexOfLast { it.isNotEmpty() }.let { lastIndex -> if (lastIndex < 0) emptyList() else list.take(lastIndex+1) }
            }

            // The last part becomes the surname and the earlier parts build the forename, each
            // with a leading space. Example: "Anna Marie Novak " gives forename "Anna Marie" and
            // surname "Novak". Input of only spaces leaves both empty.
            for (i in parts.indices) {
                if (i == parts.size - 1) {
                    customerSurname = parts[i]
                } else {
                    customerForename = "$customerForename ${parts[i]}"
                    }
            }
            // Removes the leading space that the loop adds, and any character up to ' '.
            customerForename = customerForename!!.trim { it <= ' ' }
        }

    /**
     * Serializes every field, including paymentMethod. apply() writes in the background.
     */
    fun saveToSharedPreferences(context: Context) {
        val gson = Gson()
        val json = gson.toJson(this)
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(PREFERENCE_USER_PROFILE, json).apply()
    }

    fun hasPaymentMethod(): Boolean {
        return paymentMethod != null
    }

    /**
     * Writes the whole profile, so a caller must pass a Context.
     */
    fun setPaymentMethod(context: Context, paymentMethod: PaymentMethod?) {
        this.paymentMethod = paymentMethod
        this.saveToSharedPreferences(context)
    }

    /**
     * TEMPORARY_USER also counts as a guest.
     */
    val isGuest: Boolean
        get() = this.role == Role.GUEST || this.role == Role.TEMPORARY_USER

    val isTemporaryUser: Boolean
        get() = this.role == Role.TEMPORARY_USER

    override fun toString(): String {
        return "User(userID=$userID, email=$email, address=$address, taxIDNumber=$taxIDNumber, companyIDNumber=$companyIDNumber, companyName=$companyName, phoneNumber=$phoneNumber, customerForename=$customerForename, customerSurname=$customerSurname, role=$role, paymentMethod=$paymentMethod)"
    }

    companion object {
        private const val PREFERENCE_USER_PROFILE = "logged_in_user_profile_v2"
        /**
         * One shared instance with role GUEST and userID 0. Because it is a var, it can be
         * replaced.
         */
        var GUEST = User().apply {
            role = Role.GUEST
            userID = 0
        }

    /**
     * Returns null when nothing is stored. A JsonSyntaxException also removes the stored entry, so
     * later calls return null without parsing.
     */
    fun loadFromSharedPreferences(context: Context): User? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val json = prefs.getString(PREFERENCE_USER_PROFILE, null)
            var user: User? = null
            if (json != null) {
                try {
                    val gson = Gson()
                    user = gson.fromJson<User>(json, User::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    clearSavedSharedPreferences(context)
                }

            }
            return user
        }

        fun clearSavedSharedPreferences(context: Context) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.remove(PREFERENCE_USER_PROFILE).apply()
        }
    }
}
