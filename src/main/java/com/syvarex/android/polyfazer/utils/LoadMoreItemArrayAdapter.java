/*
 * Adds endless-scroll loading to an item adapter: enableLoadMore attaches a footer and a scroll
 * listener that calls the internal listener, which forwards to the caller's listener unless the
 * adapter is empty or setNoMoreData(true) was called. The footer shows a spinner while more data
 * may come and an info text once loading is over.
 */
package com.syvarex.android.polyfazer.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter;

public abstract class LoadMoreItemArrayAdapter<T> extends ItemArrayAdapter<T> {
    private OnLoadMoreListener onLoadMoreListener;

    private OnLoadMoreListener internalLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {

            if (getCount() <= 0 || noMoreData) {
                return;
            }

            if (onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMoreRequested();
            }
        }
    };

    private View footer;

    private boolean noMoreData;

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }

    public LoadMoreItemArrayAdapter(Context context) {
        super(context);
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing starts a fresh list, so loading is allowed again and the footer goes back to
        // the spinner.
        setNoMoreData(false);
    }

    public void enableLoadMore(ListView listView, OnLoadMoreListener onLoadMoreListener) {

        this.onLoadMoreListener = onLoadMoreListener;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        footer = inflater.inflate(R.layout.list_footer_load_more, listView, false);
        listView.addFooterView(footer);

        // Replaces any scroll listener already set on the list.
        listView.setOnScrollListener(new LoadMoreScrollListener(internalLoadMoreListener));
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        // Before enableLoadMore there is no footer, so only the flag is stored; INVISIBLE keeps
        // the footer's height when the two views swap.
        if (footer != null) {
            footer.findViewById(R.id.load_more_spinner).setVisibility(noMoreData ? View.INVISIBLE : View.VISIBLE);
            footer.findViewById(R.id.text_info).setVisibility(noMoreData ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
