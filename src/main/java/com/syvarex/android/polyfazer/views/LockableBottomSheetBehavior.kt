/*
 * Gates on one flag each of the three ways a drag reaches the behaviour: touch interception, touch
 * handling and nested scrolling.
 */
package com.syvarex.android.polyfazer.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet the user can drag only while isAllowDragging is true; the code still opens and
 * closes it through state.
 */
class LockableBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet) : BottomSheetBehavior<V>(context, attrs) {
    /**
     * Starts false, so a sheet stays locked until code sets this to true.
     */
    var isAllowDragging = false

    /**
     * The && short-circuits: with dragging off, the parent behaviour never sees the event, so no
     * drag can start.
     */
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        isAllowDragging && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        isAllowDragging && super.onTouchEvent(parent, child, event)

    /**
     * Refusing nested scrolls also keeps scrolling content inside the sheet from dragging it.
     */
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int): Boolean =
        isAllowDragging && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
}
