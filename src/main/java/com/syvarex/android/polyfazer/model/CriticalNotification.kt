/*
 * Models a notification with texts in several languages and decides whether it stays hidden, using
 * a timestamp in private shared preferences. dismiss stores the current time under a key built
 * from dismissKey, and isDismissed reads that same key. dismissType chooses how the stored time is
 * judged.
 */
package com.syvarex.android.polyfazer.model

import android.content.Context
import com.syvarex.android.polyfazer.model.base.Entity
import java.util.Date
import java.util.Locale

class CriticalNotification: Entity() {

    var dismissKey: String? = null
    var dismissType: DismissType? = null
    var criticalNotificationID: Int = 0
    var texts: List<DisplayText>? = null

    /**
     * Returns the first text whose language matches the device locale's language, otherwise the
     * first text, and an empty string when the list is null or empty.
     */
    fun getText(): String {
        if (texts != null && texts!!.isNotEmpty()) {
            texts!!.forEach {
                if (Locale.getDefault().language == it.language)
                    return it.text
            }

            return texts!![0].text
        }

        return ""
    }

    fun isDismissed(context: Context): Boolean {
        // A null dismissType counts as dismissed, so such a notification is never shown.
        when (dismissType) {
            DismissType.ONE_SHOT,
            DismissType.DISMISSABLE -> {
                val lastDisplayed = context.
                        getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).
                        getLong("${PREF_BASE_NAME}_$dismissKey", 0L)

                // Once dismiss has stored any time, these types stay hidden.
                return lastDisplayed > 0L
            }
            DismissType.PERMANENT -> {
                // An ACCOUNT_BLOCKED key is never treated as dismissed, so it keeps showing.
                return if ("ACCOUNT_BLOCKED" == dismissKey) {
                    false
                } else {
                    val lastDisplayed = context.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE)
                        .getLong("${PREF_BASE_NAME}_$dismissKey", 0L)
                    // Hidden for only five minutes (300000 ms) after dismissal: if it is dismissed
                    // at 10:00, it shows again from 10:05.
                    lastDisplayed != 0L && Date().time - lastDisplayed < PERMANENT_DEBOUNCE_TIME_MIN * 60000
                }
            }
            else -> return true
        }
    }

    fun dismiss(context: Context) {
        context.
                getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).
                edit().
                putLong("${PREF_BASE_NAME}_$dismissKey", Date().time).apply()
    }

    companion object {
        private const val PREF_STORE_NAME = "critical_notifications_preferences"
        private const val PREF_BASE_NAME = "notification"
        private const val PERMANENT_DEBOUNCE_TIME_MIN = 5L
        val ARG_CRITICAL_NOTIFICATION = CriticalNotification::class.java.simpleName
    }

    enum class DismissType {
        ONE_SHOT, DISMISSABLE, PERMANENT
    }

}
