/*
 * Models a promo code that Gson fills from the serialized names, and builds localized display
 * strings from it. Redeem data comes from the first entry of the redeems list. That entry feeds
 * the uses-left, value-left and user-description parts of the concatenated description. The pinned
 * promo ID is kept in a private SharedPreferences file named after the class.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.utils.TextUtils

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

class PromoCode: Serializable {
    @SerializedName("promoID")
    var promoID: Int = 0
        private set

    @SerializedName("publicDescription")
    var description: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("validUntil")
    var expiration: Date? = null

    @SerializedName("discount")
    var discountPercent: Int = 0

    @SerializedName("amountQuota")
    var amountQuota: Double = 0.0
        private set

    @SerializedName("energyQuota")
    var energyQuota: Double = 0.0
        private set

    @SerializedName("currency")
    var currency: String? = null
        private set

    @SerializedName("pickable")
    var isAbleToBePicked: Boolean = false
    private var redeems: List<PromoCodeRedeem>? = null

    val redeem: PromoCodeRedeem?
        get() = redeems?.firstOrNull()


    fun getTitle(context: Context): String? {
        // Example: a discount of 15 gives the sale-percent string, a space, then 15%.
        return context.getString(R.string.promo_title_sale_percent) + " " + discountPercent.toString() + "%"
    }

    fun getExpirationText(context: Context):String? {

        // Without an expiration date the code is shown as unlimited; otherwise the date is
        // formatted in the default locale's short date style.
        return if(expiration == null) context.getString(R.string.text_promo_code_unlimited) else SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(expiration)
    }

    fun getConcatenatedDescription(context: Context, energyUnitName: String): String? {
        var description = ""
        if (redeem != null) {
            description = context.getString(R.string.text_promo_uses_left) + " " + redeem!!.getUsesLeftText(context) + ". " + context.getString(R.string.text_promo_value_left) + " " + redeem!!.getValueLeftText(this, context, energyUnitName)
        }
        val publicDescription = if (TextUtils.isNotNullOrEmpty(this.description)) this.description else ""
        var privateDescription = ""
        // The " / " separator is added only when a redeem exists and both the public and the user
        // description are non-empty.
        if (redeem != null && publicDescription!!.isNotEmpty() && TextUtils.isNotNullOrEmpty(redeem!!.userDescription)) privateDescription += " / "
        if (redeem != null && TextUtils.isNotNullOrEmpty(redeem!!.userDescription)) privateDescription += redeem!!.userDescription
        // The newline appears only when public or user text follows, so a code with no redeem and
        // no description returns an empty string.
        return description + (if (publicDescription!!.isNotEmpty() || privateDescription.isNotEmpty()) "\n" else "") + publicDescription + privateDescription
    }



    companion object {
        fun getPinnedPromoID(context: Context): Int {
            // Returns -1 when no promo has been pinned.
            return context.getSharedPreferences(PromoCode::class.java.simpleName, Context.MODE_PRIVATE).getInt("promoID", -1)
        }

        fun setPinnedPromoID(context: Context, promoID: Int) {
            context.getSharedPreferences(PromoCode::class.java.simpleName, Context.MODE_PRIVATE).edit().putInt("promoID", promoID).apply()
        }
    }
}
