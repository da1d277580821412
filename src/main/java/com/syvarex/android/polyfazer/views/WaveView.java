package com.syvarex.android.polyfazer.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.syvarex.android.polyfazer.R;

/**
 * WaveView is a simple View implementing a traveling wave. To look aesthetic it is suggested to use
 * layout height as wrap_content. The wave view also has a block
 * at the bottom of the view ("blockHeight") to give a more nuanced background layer.
 * <p></p>
 * The animate methods, animateColor(int), animateBlockHeight(int), animateNumWaves(float), etc.,
 * return this WaveView to chain with another WaveView method.
 * <p></p>
 *
 * Example usage:
 *
 * <pre>{@code
 *     <com.syvarex.android.polyfazer.views.WaveView
 *         android:layout_width="match_parent"
 *         android:layout_height="wrap_content"
 *         app:blockHeight="100dp"
 *         app:numWaves="3"
 *         app:color="#44cccccc"
 *         app:speed="1000"
 *         app:waveHeight="150dp" />
 * }</pre>
 */
public class WaveView extends View {
    /**
     * Duration in milliseconds used by the animate methods that take no duration.
     */
    private static final int DEFAULT_ANIMATION_DURATION = 800;
    private Path path;
    /**
     * Pixels the path moves over one animation cycle; createPath sets it to one wave width.
     */
    private int phaseShift;
    private Paint paint;
    private ObjectAnimator animator;

    /**
     * Offscreen layer holding the wave, as wide as the view and waveHeight tall. It is created
     * lazily in onDraw.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private float numWaves;
    private int waveHeight;
    private int blockHeight;
    private int color;
    /**
     * Animation progress from 0 to 1, written by the animator through setPhase.
     */
    private float phase;
    private int speed;
    private boolean animationEnabled;

    private ValueAnimator colorAnimator;
    private ObjectAnimator blockHeightAnimator;
    private ObjectAnimator waveHeightAnimator;
    private ObjectAnimator speedAnimator;
    private ObjectAnimator numWavesAnimator;

    /**
     * Created from code with no attributes, so no setter runs here. Every value starts at zero and
     * the animator keeps its default duration.
     */
    public WaveView(Context context) {
        super(context);

        construct(context, null, 0);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        construct(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        construct(context, attrs, defStyleAttr);
    }


    /**
     * Constructor logic for all WaveView constructor
     *
     * @param context Context for the WaveView view
     * @param attrs AttributeSet for the WaveView view
     * @param defStyleAttr Theme attribute holding the default style, or 0
     */
    private void construct(Context context, AttributeSet attrs, int defStyleAttr) {
        animationEnabled = true;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // ObjectAnimator finds setPhase by the property name "phase", so renaming that setter
        // stops the wave. The animator runs 0 to 1 linearly and repeats forever, so speed is the
        // length of one period.
        animator = ObjectAnimator.ofFloat(this, "phase", 0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);

        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WaveView, defStyleAttr, 0);
            try {
                setSpeed(ta.getInt(R.styleable.WaveView_speed, 1000));
                setColor(ta.getColor(R.styleable.WaveView_color, Color.BLACK));
                setNumWaves(ta.getFloat(R.styleable.WaveView_numWaves, 3));
                // The fallback of 150 is raw pixels, not dp.
                setWaveHeight(ta.getDimensionPixelSize(R.styleable.WaveView_waveHeight, 150));
                setBlockHeight(ta.getDimensionPixelOffset(R.styleable.WaveView_blockHeight, 0));
            } finally {
                ta.recycle();
            }
        }

        // The animation is not started in the layout editor preview.
        if (!isInEditMode() && animationEnabled) {
            animator.start();
        }
    }

    /**
     * Sets the phase for the animation of the wave.
     *
     * Makes the graphics be animated.
     *
     * @param phase Phase of the wave, from 0 to 1
     */
    public void setPhase(float phase) {
        this.phase = phase;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The wave stopped at detach runs again when the view comes back.
        if (!isInEditMode() && animationEnabled && !animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The endless wave animator holds the view, so it stops with the window.
        animator.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredHeight;

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measure Height
        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            // Height : wrap_content, also in a scrolling parent that leaves the height open
            desiredHeight = getWaveHeight() + getBlockHeight();
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            // Height : match_parent or fixed dp
            desiredHeight = heightSpecSize;
        } else {
            desiredHeight = 0;
        }

        setMeasuredDimension(getMeasuredWidth(), desiredHeight);
        // The path depends on the measured width, so it is rebuilt on every measure.
        createPath();
    }

    /**
     * Creates an internal path to be used for drawing and animating a waving path.
     *
     */
    private void createPath() {
        // The path runs from y = -waveHeight (crest) to 0, with the midline at -waveHeight/2.
        // Example: width 1080 and numWaves 3 give waveWidth 360 and halfWaveWidth 180; controlX
        // starts at 90 and x at 180. numWaves 2.5 gives waveNum 3 and waveWidth 432.
        int width = getMeasuredWidth();

        int waveNum = (int) Math.ceil(numWaves);
        int waveWidth = (int) (width / numWaves);
        int halfWaveWidth = waveWidth / 2;

        int controlX = halfWaveWidth / 2;
        int x = halfWaveWidth;

        int totalWidth = width + waveWidth;
        // Shifting by exactly one wave width makes phase 1 look the same as phase 0, so each
        // repeat joins without a jump.
        phaseShift = waveWidth;

        path = new Path();

        path.moveTo(0, 0);
        path.lineTo(0, (-waveHeight) / 2);

        // One crest and one trough per wave, with an extra wave to cover the phase shift
        for (int i = 0, len = waveNum + 1; i < len; i++) {

            // Upper half-wave: its control point on the top edge pulls the curve up to the crest.
            path.quadTo(controlX, -waveHeight, x, (-waveHeight) / 2);
            controlX += halfWaveWidth;
            x += halfWaveWidth;
            // Lower half-wave, with its control point on the bottom edge.
            path.quadTo(controlX, 0, x, (-waveHeight) / 2);
            controlX += halfWaveWidth;
            x += halfWaveWidth;
        }

        path.quadTo(controlX, -waveHeight, totalWidth, 0);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int bitmapWidth = Math.max(1, getMeasuredWidth());
        if (bitmap == null || bitmap.getWidth() != bitmapWidth) {
            // createBitmap rejects zero sizes, so each side is at least one pixel. A new width
            // makes a new bitmap; setWaveHeight discards it for a new height.
            bitmap = Bitmap.createBitmap(bitmapWidth, Math.max(1, getWaveHeight()), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
        bitmapCanvas.save();
        // The bitmap is reused between frames, so the previous frame is wiped first.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Shifts the path down by waveHeight so the crest lands at y 0, and left by phase times
        // one wave width. Example: phase 0.5 with phaseShift 360 moves it 180 pixels left.
        bitmapCanvas.translate(-phase * phaseShift, getWaveHeight());
        bitmapCanvas.drawPath(path, paint);
        bitmapCanvas.restore();

        // The wave sits at the top and the block at the bottom, both in the paint colour. With
        // wrap_content the block begins right under the wave. The bitmap already carries the
        // colour's alpha, so it is drawn without the paint.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(0, getMeasuredHeight() - blockHeight, getMeasuredWidth(), getMeasuredHeight(), paint);

        super.onDraw(canvas);
    }


    /**
     * Gets the duration of one wave animation period.
     *
     * @return Number of milliseconds one wave period takes
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Sets the period for the animation of the wave
     *
     * @param speed The number of milliseconds one wave period takes
     */
    public void setSpeed(int speed) {
        this.speed = speed;

        // Sets the length of one full phase cycle in milliseconds.
        animator.setDuration(speed);
    }


    /**
     * Gets the color of the waves and block
     *
     * @return Color for waves and block
     */
    public int getColor() {
        return color;
    }

    /**
     * Sets the color of the waves and block
     *
     * @param color Color for waves and block
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    /**
     * Get the number of waves displayed
     *
     * @return Number of waves
     */
    public float getNumWaves() {
        return numWaves;
    }

    /**
     * Sets the number of waves displayed
     *
     * @param numWaves Number of waves displayed
     */
    public void setNumWaves(float numWaves) {
        this.numWaves = numWaves;
        createPath();
        invalidate();
    }

    /**
     * Get the size of the practical wave height, minus block height
     *
     * @return Number of pixels
     */
    public int getWaveHeight() {
        return waveHeight;
    }

    /**
     * Set the wave height.
     *
     * @param waveHeight Wave height for a wave
     */
    public void setWaveHeight(int waveHeight) {
        this.waveHeight = waveHeight;
        if (bitmap != null) {
            // The old bitmap's height no longer matches, so it is freed; onDraw creates a new one.
            bitmap.recycle();
        }
        bitmap = null;
        createPath();
        // The wrap_content height depends on waveHeight, so the view is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Get the height of the wave block
     *
     * @return Height of the block
     */
    public int getBlockHeight() {
        return blockHeight;
    }

    /**
     * Set the height of the block
     *
     * @param blockH Block height
     */
    public void setBlockHeight(int blockH) {
        this.blockHeight = blockH;
        // The wrap_content height includes the block, so the view is measured again.
        requestLayout();
        invalidate();
    }



    /**
     * Animate the color of the WaveView to chosen color
     *
     * @param color
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateColor(int color) {
        return animateColor(color, DEFAULT_ANIMATION_DURATION, new DecelerateInterpolator());
    }

    /**
     * Animate the color of the WaveView to chosen color with give animation duration and time interpolator
     *
     * @param color
     * @param animationDuration
     * @param interpolator
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateColor(int color, int animationDuration, TimeInterpolator interpolator) {
        // With animation disabled, the value is applied at once.
        if (!animationEnabled) {
            setColor(color);
            return this;
        }

        // A running color animation is stopped so it cannot overwrite the new one. The new
        // animation starts from the current, possibly mid-way, color.
        if (colorAnimator != null && colorAnimator.isRunning()) {
            colorAnimator.cancel();
        }

        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), getColor(), color);
        colorAnimator.setDuration(animationDuration);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.addUpdateListener(valueAnimator -> {
            setColor((Integer) valueAnimator.getAnimatedValue());
        });
        colorAnimator.start();
        return this;
    }

    /**
     * Animate the block height of the WaveView to chosen block height
     *
     * @param blockH
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateBlockHeight(int blockH) {
        return animateBlockHeight(blockH, DEFAULT_ANIMATION_DURATION, new DecelerateInterpolator());
    }

    /**
     * Animate the block height of the WaveView to chosen block height with give animation duration and time interpolator
     *
     * @param blockH
     * @param animationDuration
     * @param interpolator
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateBlockHeight(int blockH, int animationDuration, TimeInterpolator interpolator) {
        if (!animationEnabled) {
            setBlockHeight(blockH);
            return this;
        }

        if (blockHeightAnimator != null && blockHeightAnimator.isRunning()) {
            blockHeightAnimator.cancel();
        }

        // ObjectAnimator calls setBlockHeight by the name "blockHeight", so the getter and setter
        // names must stay.
        blockHeightAnimator = ObjectAnimator.ofInt(this, "blockHeight", getBlockHeight(), blockH);
        blockHeightAnimator.setDuration(animationDuration);
        blockHeightAnimator.setInterpolator(interpolator);
        blockHeightAnimator.start();
        return this;
    }

    /**
     * Animate the wave height of the WaveView to chosen wave height
     *
     * @param waveH
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateWaveHeight(int waveH) {
        return animateWaveHeight(waveH, DEFAULT_ANIMATION_DURATION, new DecelerateInterpolator());
    }

    /**
     * Animate the wave height of the WaveView to chosen wave height with give animation duration and time interpolator
     *
     * @param waveH
     * @param animationDuration
     * @param interpolator
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateWaveHeight(int waveH, int animationDuration, TimeInterpolator interpolator) {
        if (!animationEnabled) {
            setWaveHeight(waveH);
            return this;
        }

        if (waveHeightAnimator != null && waveHeightAnimator.isRunning()) {
            waveHeightAnimator.cancel();
        }

        // Works by the name "waveHeight"; each frame clears the bitmap and asks for a new layout.
        waveHeightAnimator = ObjectAnimator.ofInt(this, "waveHeight", getWaveHeight(), waveH);
        waveHeightAnimator.setDuration(animationDuration);
        waveHeightAnimator.setInterpolator(interpolator);
        waveHeightAnimator.start();
        return this;
    }

    /**
     * Animate the number of the waves of the WaveView to chosen amount
     *
     * @param numWave
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateNumWaves(float numWave) {
        return animateNumWaves(numWave, DEFAULT_ANIMATION_DURATION, new DecelerateInterpolator());
    }

    /**
     * Animate the number of the waves of the WaveView to chosen amount with give animation duration and time interpolator
     *
     * @param numWave
     * @param animationDuration
     * @param interpolator
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateNumWaves(float numWave, int animationDuration, TimeInterpolator interpolator) {
        if (!animationEnabled) {
            setNumWaves(numWave);
            return this;
        }

        if (numWavesAnimator != null && numWavesAnimator.isRunning()) {
            numWavesAnimator.cancel();
        }

        // Works by the name "numWaves"; each frame rebuilds the path through setNumWaves.
        numWavesAnimator = ObjectAnimator.ofFloat(this, "numWaves", getNumWaves(), numWave);
        numWavesAnimator.setDuration(animationDuration);
        numWavesAnimator.setInterpolator(interpolator);
        numWavesAnimator.start();
        return this;
    }

    /**
     * Set the speed of the WaveView to chosen value
     *
     * @param speed
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateSpeed(int speed) {
        return animateSpeed(speed, DEFAULT_ANIMATION_DURATION, new DecelerateInterpolator());
    }

    /**
     * Set the speed of the WaveView to chosen value; the speed is applied at once,
     * animation duration and time interpolator are not used
     *
     * @param speed
     * @param animationDuration
     * @param interpolator
     * @return WaveView instance for easy chain calls
     */
    public WaveView animateSpeed(int speed, int animationDuration, TimeInterpolator interpolator) {
        setSpeed(speed);
        return this;
    }

    /**
     * Enable and disable animation in the view: the wave motion and the color, block height,
     * wave height and number of waves animations.
     *
     * @param enabled True if animation should be enabled
     */
    public void setAnimationEnabled(boolean enabled) {
        // Cancelling leaves the wave at its current phase. Property animations already running are
        // not cancelled; only later animate calls check the flag.
        animationEnabled = enabled;
        if (!enabled) {
            animator.cancel();
        } else if (!animator.isRunning()) {
            animator.start();
        }
    }
}
