/*
 * setAdapter swaps the adapter that is observed and then rebuilds. After that, the observer
 * rebuilds on every change or invalidation.
 */
package com.syvarex.android.polyfazer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A LinearLayout with one child per adapter row, for short lists inside scrolling screens. The
 * children are rebuilt whenever the adapter reports a change.
 */
public class LinearListView extends LinearLayout {
    private ListAdapter adapter;
    /**
     * One observer instance, so unregistering in setAdapter removes exactly what was registered.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter first keeps it from rebuilding this view after the
        // swap.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    private void populate() {
        removeAllViews();
        // With a null adapter the layout is left empty.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // convertView is null, so every rebuild makes each row view anew, and the cost grows
            // with the row count.
            addView(adapter.getView(i, null, this));
        }
    }
}
