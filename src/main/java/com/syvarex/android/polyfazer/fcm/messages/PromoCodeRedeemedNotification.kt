/*
 * Posts a notice that a promo code was redeemed, naming the kWh amount from the push payload;
 * tapping it opens the promo code list with its parent activities on the back stack.
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context

import com.syvarex.android.polyfazer.R
import com.syvarex.android.polyfazer.payment.promo.PromoCodePickerActivity
import com.syvarex.android.polyfazer.utils.TextUtils

import org.json.JSONException
import org.json.JSONObject

class PromoCodeRedeemedNotification(context: Context, notificationID: Int) : SimpleTextNotification(context, notificationID) {
    init {
        val intent = PromoCodePickerActivity.newIntent(context, PromoCodePickerActivity.Mode.LIST)
        val stackBuilder = TaskStackBuilder.create(context)
        // Adds the picker's declared parent chain, so Back leads up through it rather than out of
        // the app.
        stackBuilder.addNextIntentWithParentStack(intent)
        clickIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun parseExtras(extras: Map<String, String>) {
        super.parseExtras(extras)

        // Without data there is no message, and show() posts nothing.
        val data = extras["data"] ?: return
        try {
            val jsonObject = JSONObject(data)
            // optString yields an empty string for a missing key, so a payload such as
            // {"code":"X"} with no kwh leaves message null.
            val code = jsonObject.optString("code")
            val kwh = jsonObject.optString("kwh")
            if (TextUtils.isNotNullOrEmpty(code) && TextUtils.isNotNullOrEmpty(kwh)) {
                message = context.getString(R.string.notification_promo_code_redeemed, kwh)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


}
