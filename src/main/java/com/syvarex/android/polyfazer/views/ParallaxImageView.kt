/*
 * Draws a bitmap scaled to the view's height and scrolls it left in an endless loop, with a second
 * copy drawn to its right so the image wraps around. The bitmap and the speed come from XML
 * attributes in construct. An infinite linear ObjectAnimator drives phase from 0 to 1 through
 * setPhase, and each change triggers a redraw. The animation runs only while the view is both
 * attached and enabled: attaching or setEnabled(true) starts it, and detaching or
 * setEnabled(false) cancels it. onDestroy must be called to stop it and recycle the bitmap.
 */
package com.syvarex.android.polyfazer.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.syvarex.android.polyfazer.R

class ParallaxImageView : View {
    private var originalBitmap: Bitmap? = null
    private lateinit var paint: Paint

    /**
     * Fraction of one scaled bitmap width that the image is shifted left; the animator keeps it
     * within 0..1.
     */
    private var phase: Float = 0f
    private var animator: ObjectAnimator? = null

    private lateinit var transformMatrix: Matrix
    /**
     * Seconds per full scroll cycle, because the animator duration is speed * 1000 ms; the XML
     * default is 240.
     */
    private var speed: Int = 0

    /**
     * Recycles the previous bitmap unless it is already recycled, so a bitmap passed in is
     * recycled once it is replaced. A relayout follows because the measured height can come from
     * the bitmap.
     */
    private fun setOriginalBitmap(value: Bitmap?) {
        originalBitmap?.let {
            if (!it.isRecycled)
                it.recycle()
        }

        originalBitmap = value
        this.requestLayout()
        this.invalidate()
    }

    constructor(context: Context) : super(context) {
        construct(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        construct(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        construct(context, attrs)
    }

    private fun construct(context: Context, attrs: AttributeSet?) {
        paint = Paint()

        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true

        transformMatrix = Matrix()

        if (attrs != null) {
            val styledAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.ParallaxImageView, 0, 0)
            try {
                val bitmapID = styledAttrs.getResourceId(R.styleable.ParallaxImageView_src, 0)
                if (bitmapID != 0) {
                    val opts = BitmapFactory.Options()
                    this.setOriginalBitmap(BitmapFactory.decodeResource(resources, bitmapID, opts))
                }

                this.speed = styledAttrs.getInt(R.styleable.ParallaxImageView_speed, 240)
            } finally {
                styledAttrs.recycle()
            }
        }
    }


    private fun startAnimation() {
        // A running animator is stopped first, so a second start does not leave it running.
        this.stopAnimation()
        this.animator = ObjectAnimator.ofFloat(this, "phase", 0f, 1f)
        this.animator?.let {
            it.interpolator = LinearInterpolator()
            it.repeatCount = ValueAnimator.INFINITE
            it.duration = (this.speed * 1000).toLong()
            it.start()
        }

        // Starts one tenth of the way into the cycle: with speed 240 the play time becomes 240 *
        // 1000 * 0.1 = 24000 ms.
        this.setPhase(0.1f)
        this.animator?.let {
            //Set again to trigger the animation now
            it.currentPlayTime = (this.speed*1000.0f*this.phase).toLong()
        }
    }

    private fun stopAnimation() {
        this.animator?.cancel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.stopAnimation()
        // The bitmap stays for a later attach; onDestroy releases it.
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this.isEnabled)
            this.startAnimation()
    }

    // Also invoked by the "phase" ObjectAnimator, which reaches only a public setter
    fun setPhase(phase: Float) {
        this.phase = phase
        this.invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth

        // Width is left to the superclass. Height is the exact spec size under EXACTLY, otherwise
        // the bitmap's natural height, or 0 when there is no bitmap.
        val specMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val specSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val height: Int
        when (specMode) {
            View.MeasureSpec.EXACTLY -> height = specSize
            View.MeasureSpec.AT_MOST, View.MeasureSpec.UNSPECIFIED -> {
                height = originalBitmap?.height ?: 0
            }
            else -> height = 0
        }

        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        originalBitmap?.let {
            // Example: a 400x100 bitmap in a 200 px tall view gives scale 2 and a scaled width of
            // 800. At phase 0.25 the first copy starts at -200 and the second at 600.
            val scaleParallax = this.measuredHeight.toFloat() / it.height
            this.transformMatrix.reset()
            this.transformMatrix.setScale(scaleParallax, scaleParallax)
            val leftOffset = (-it.width * scaleParallax * phase).toInt()
            transformMatrix.postTranslate(leftOffset.toFloat(), 0f)
            canvas.drawBitmap(it, transformMatrix, paint)
            transformMatrix.postTranslate(it.width * scaleParallax, 0f)
            canvas.drawBitmap(it, transformMatrix, paint)
        }
    }

    fun onDestroy() {
        this.stopAnimation()
        this.setOriginalBitmap(null)
    }

    override fun setEnabled(enabled: Boolean) {
        // Compares against the old state before super.setEnabled runs, so only real transitions
        // start or stop the animator; repeated calls with the same value do nothing.
        if (this.isEnabled && !enabled)
            stopAnimation()
        else if (enabled && !this.isEnabled) {
            startAnimation()
        }

        super.setEnabled(enabled)
    }
}
