/*
 * Builds the message from the pushed extras as the title and text joined by " - ".
 */
package com.syvarex.android.polyfazer.fcm.messages

import android.content.Context

open class CustomTextNotification(context: Context, notificationID: Int) : SimpleTextNotification(context, notificationID) {
    override fun parseExtras(extras: Map<String, String>) {
        message = extras["title"] + " - " + extras["text"]
    }
}
