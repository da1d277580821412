/*
 * Turns fling gestures on a view into four overridable swipe callbacks. onTouch feeds every event
 * to a GestureDetector whose listener picks the dominant axis of a fling and calls the matching
 * callback, whose return value decides whether the touch counts as consumed.
 */
package com.syvarex.android.polyfazer.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for swipe view to detect swipe motions
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final String TAG = "OnSwipeTouchListener";
    private final GestureDetector gestureDetector;

    private final int SWIPE_THRESHOLD;
    private final int SWIPE_VELOCITY_THRESHOLD;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());

        final ViewConfiguration configuration = ViewConfiguration.get(ctx);
        // The distance threshold is the device's touch slop and the velocity threshold its minimum
        // fling velocity, both scaled for screen density.
        SWIPE_THRESHOLD = configuration.getScaledTouchSlop();
        SWIPE_VELOCITY_THRESHOLD = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        final boolean consumedEvent = gestureDetector.onTouchEvent(motionEvent);
        if (consumedEvent) {
            // Once a swipe is handled, any pending long press and the pressed, activated, hovered
            // and selected states are cleared so the view shows no tap feedback.
            view.cancelLongPress();
            view.setPressed(false);
            view.setActivated(false);
            view.setHovered(false);
            view.setSelected(false);
        }

        return consumedEvent;
    }

    /**
     * Each default returns false, leaving the event unconsumed; subclasses return true for swipes
     * they act on.
     */
    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }
    public boolean onSwipeTop() {
        return false;
    }


    public boolean onSwipeBottom() {
        return false;
    }


    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            boolean result = false;

            try {
                final float diffY = event2.getY() - event1.getY();
                final float diffX = event2.getX() - event1.getX();
                // The larger displacement picks the axis, and ties go vertical; y grows downward,
                // so a positive diffY is bottom. With slop 16 and minimum velocity 100, diffX
                // -120, diffY 30 and velocityX -900 call onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = diffX > 0 ? onSwipeRight() : onSwipeLeft();
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    result = diffY > 0 ? onSwipeBottom() : onSwipeTop();
                }
            } catch (Exception e) {
                // The exception is printed and the fling is reported as not handled.
                e.printStackTrace();
            }

            return result;
        }
    }
}
