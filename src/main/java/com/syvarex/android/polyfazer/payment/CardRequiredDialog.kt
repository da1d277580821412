package com.syvarex.android.polyfazer.payment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.syvarex.android.polyfazer.ProfileActivity
import com.syvarex.android.polyfazer.R

/**
 * Builds and shows a cancelable dialog asking for a credit card, and routes its outcomes to an
 * optional callback. The positive button notifies the callback and then opens ProfileActivity. The
 * negative button and cancelling the dialog both report onCancel.
 */
class CardRequiredDialog (private val context: Context, private val callback: OnDialogCallback?) {
    /**
     * onCancel can come from the negative button or from dialog cancellation; each dismissal takes
     * one of these paths.
     */
    interface OnDialogCallback {
        fun onCancel ()
        fun onGoToCreditCardEdit ()
    }

    fun show (): AlertDialog {
        val dialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(R.string.credit_card_required__dialog_title)
                .setMessage(R.string.credit_card_required_message)
                .setNegativeButton(R.string.button_cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        callback?.onCancel ()
                    }
                })

                .setPositiveButton(R.string.enter_credit_card_dialog_button, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        callback?.onGoToCreditCardEdit ()
                        // ProfileActivity opens even when callback is null. If context is not an
                        // Activity, startActivity needs FLAG_ACTIVITY_NEW_TASK, which is not set
                        // here.
                        context.startActivity (Intent (context, ProfileActivity::class.java))
                    }
                })
                .setOnCancelListener (object : DialogInterface.OnCancelListener {
                    override fun onCancel (di: DialogInterface) {
                        callback?.onCancel ()
                    }
                })
                .show ()

        // show() has already displayed the dialog; returning it lets callers dismiss it later.
        return dialog
    }
}
