package com.syvarex.android.polyfazer.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvarex.android.polyfazer.R

/**
 * Spinner view with message.
 *
 * @see .setText
 *
 * @see .show
 * @see .hide
 *
 * @see .hideContainer
 */
class LoadingSpinner : LinearLayout {
    companion object {
        private const val ANIMATION_DURATION_MS = 150
    }

    /**
     * Zero means no hideContainer attribute was given, so there is no container to find.
     */
    private var hideContainerResId: Int = 0

    /**
     * @return Layout container beneath the spinner which should be hidden
     * while the spinner is visible. (e.g. form contents)
     */
    /**
     * Set container beneath the spinner which should be hidden while the spinner is visible.
     * (e.g. form contents)
     */
    var hideContainer: View? = null
        get() {
            // The container is looked up lazily from the root view so that it is found in the
            // final hierarchy. A null lookup is not cached, so the lookup runs again on the next
            // access.
            var container = field
            if (container == null) {
                if (hideContainerResId == 0)
                    container = null
                else {
                    container = this.rootView.findViewById(hideContainerResId)
                    //Cache it forever
                    field = container
                }
            }
            return container
        }

    private var textView: TextView? = null
    /**
     * This is the visibility the container gets while the spinner shows. GONE by default.
     * INVISIBLE would keep its layout space.
     */
    private var hideContainerVisibility = View.GONE

    constructor(context: Context) : super(context) {
        construct(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        construct(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        construct(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        construct(context, attrs)
    }


    private fun construct(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.loading_layout, this, true)

        // The spinner starts hidden with the container visible at full alpha. It only shows in the
        // layout editor, at half alpha.
        if (this.isInEditMode)
        //Just make it a bit transparent
            this.alpha = 0.5f
        else
        //No need for animations here, start hidden right away
            toggle(false, false, true)

        // textView must be found before the text attribute is read below, because setText does
        // nothing while textView is null.
        textView = this.findViewById(R.id.loader_text)
        if (attrs != null) {
            val styledAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.LoadingSpinner, 0, 0)
            try {
                val text = styledAttrs.getString(R.styleable.LoadingSpinner_text)
                if (text != null)
                    this.setText(text)

                // A default of 0 leaves hideContainer unresolved, and the getter then returns
                // null.
                hideContainerResId = styledAttrs.getResourceId(R.styleable.LoadingSpinner_hideContainer, 0)

            } finally {
                styledAttrs.recycle()
            }
        }

    }

    /**
     * Set visibility value that will be assigned hide container when [show] is called.
     */
    fun setHideContainerVisibility(visibility: Int) {
        hideContainerVisibility = visibility
    }

    /**
     * Set text displayed beneath the spinner.
     * @param text Plain text to display
     */
    fun setText(text: String?) {
        // Null clears the text. Otherwise an ellipsis is appended, e.g. "Loading" shows as
        // "Loading...".
        if (text == null)
            textView?.text = ""
        else
            textView?.text = text + "..."
    }

    /**
     * @param resID Resource ID for plain text to display
     * @see .setText
     */
    fun setText(resID: Int) {
        this.setText(this.context.getString(resID))
    }

    /**
     * @see .toggle
     */
    fun show() {
        this.toggle(true)
    }

    /**
     * @see .toggle
     */
    fun hide() {
        this.toggle(false)
    }

    private fun toggle(show: Boolean) {
        // Running animations are cancelled first, so a pending hide (shrink, then GONE) or
        // container fade cannot act after the state set below.
        clearAnimation()
        this.animate().cancel()
        if (show) {
            // A hide leaves scale at 0, so scale is reset before showing.
            this.scaleX = 1f
            this.scaleY = 1f
            this.visibility = View.VISIBLE
            val container = hideContainer
            if (container != null) {
                container.clearAnimation()
                container.animate().cancel()
                container.visibility = this.hideContainerVisibility
                // Alpha 0 here lets the fade in hide() start from fully transparent.
                container.alpha = 0.0f
            }
        } else {
            // The spinner shrinks to nothing over 150 ms and only becomes GONE when the animation
            // ends.
            this.animate()
                    .scaleY(0f)
                    .scaleX(0f)
                    .setDuration(ANIMATION_DURATION_MS.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            this@LoadingSpinner.visibility = View.GONE
                        }
                    })

            val container = hideContainer
            if (container != null) {
                container.clearAnimation()
                container.animate().cancel()
                // The container is made VISIBLE when the fade starts, so it fades in from alpha 0
                // instead of popping in at the end.
                container.animate()
                        .alpha(1.0f)
                        .setDuration(ANIMATION_DURATION_MS.toLong())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animation: Animator) {
                                super.onAnimationStart(animation)
                                container.visibility = View.VISIBLE
                            }
                        })
            }
        }
    }

    /**
     * Show or hide spinner based on `show`
     * @param affectHideContainer Should container set beneath with [hideContainer]
     * be shown or hidden along with spinner.
     */
    private fun toggle(show: Boolean, useAnimation: Boolean = false, affectHideContainer: Boolean = true) {
        // The animated path always shows or hides the container too, whatever affectHideContainer
        // says.
        if (useAnimation) {
            this.toggle(show)
            return
        }

        clearAnimation()
        this.scaleX = 1f
        this.scaleY = 1f
        this.visibility = if (show) View.VISIBLE else View.GONE
        if (affectHideContainer) {
            val container = hideContainer
            if (container != null) {
                container.clearAnimation()
                container.alpha = 1f
                // When hidden, the container is always restored to VISIBLE with alpha 1.
                container.visibility = if (show) this.hideContainerVisibility else View.VISIBLE
            }
        }
    }
}
