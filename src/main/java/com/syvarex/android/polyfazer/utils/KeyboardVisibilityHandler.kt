package com.syvarex.android.polyfazer.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Tells when the soft keyboard appears or goes, from the part of the window the root view still
 * sees.
 */
class KeyboardVisibilityHandler {
    interface OnKeyboardVisibilityChangeListener {
        fun onVisible()
        fun onHidden()
    }

    private var keyboardVisible = false

    fun setOnKeyboardVisibilityChangeListener(root: View, listener: OnKeyboardVisibilityChangeListener) {
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visibleFrame = Rect()
            root.getWindowVisibleDisplayFrame(visibleFrame)
            val height = root.rootView.height
            // A keyboard takes more than 15 % of the screen; less is a status or navigation bar.
            val visible = height - visibleFrame.bottom > height * 0.15
            if (visible != keyboardVisible) {
                keyboardVisible = visible
                if (visible) listener.onVisible() else listener.onHidden()
            }
        }
    }

    companion object {
        fun hideKeyboard(context: Context, view: View?) {
            view ?: return
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
