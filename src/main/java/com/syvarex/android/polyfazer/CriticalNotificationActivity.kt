/*
 * Shows a queue of critical notices one screen at a time. newIntent packs the list into an intent
 * extra, and onCreate reads it back and shows only the first entry. The button handler dismisses
 * that entry when required, closes the screen and, if entries remain, starts a new instance with
 * the rest. Each instance therefore owns just the head of the list, and the rest travels onward
 * through the next intent.
 */
package com.syvarex.android.polyfazer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.syvarex.android.polyfazer.core.BaseActivity
import com.syvarex.android.polyfazer.model.CriticalNotification
import com.syvarex.android.polyfazer.utils.TextUtils

class CriticalNotificationActivity : BaseActivity() {
    companion object {
        private const val EXTRA_NOTIFICATIONS = "extra_critical_notifications"

        fun newIntent(context: Context, notifications: List<CriticalNotification>): Intent {
            val intent = Intent(context, CriticalNotificationActivity::class.java)
            // Copied into an ArrayList so the list goes in as a Serializable extra that the next
            // screen can change.
            intent.putExtra(EXTRA_NOTIFICATIONS, ArrayList(notifications))
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_blocked)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Expects the non-empty list built by newIntent; with an empty list, notifications[0]
        // throws.
        val notifications: MutableList<CriticalNotification> = intent.getSerializableExtra(EXTRA_NOTIFICATIONS) as ArrayList<CriticalNotification>
        val currentNotification = notifications[0]

        findViewById<TextView>(R.id.text).text = TextUtils.getHtmlText(currentNotification.getText())
        // The label tells the user whether more notices follow: with three queued it reads Next,
        // and only on the last it reads OK.
        findViewById<Button>(R.id.buttonNext).text = if (notifications.size > 1) getString(R.string.button_next) else getString(R.string.button_ok)
        if (currentNotification.dismissType === CriticalNotification.DismissType.DISMISSABLE) {
            // The "don't show again" checkbox is made visible only for dismissable notices.
            findViewById<CheckBox>(R.id.checkBox).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.buttonNext).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val checkBox = findViewById<CheckBox>(R.id.checkBox)
                // One-shot and permanent notices are marked as shown; a dismissable one only when
                // the user ticks "don't show again".
                if (checkBox.isChecked || currentNotification.dismissType != CriticalNotification.DismissType.DISMISSABLE) {
                    currentNotification.dismiss(this@CriticalNotificationActivity)
                }
                // The current screen closes before the next one starts, so Back does not return to
                // a notice already handled.
                finish()
                if (notifications.size > 1) {
                    // Drops the shown entry so the new instance starts at the next one; three
                    // entries leave two for the next screen.
                    notifications.removeAt(0)
                    startActivity(newIntent(this@CriticalNotificationActivity, notifications))
                }
            }

        })
    }
}
