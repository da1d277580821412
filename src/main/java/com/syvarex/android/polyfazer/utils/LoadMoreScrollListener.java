/*
 * Triggers a load-more request whenever a scroll callback reports the last item in view.
 */
package com.syvarex.android.polyfazer.utils;

import android.widget.AbsListView;

/**
 * List view scroll listener to detect if more data should be loaded
 */
public class LoadMoreScrollListener implements AbsListView.OnScrollListener {
    private LoadMoreItemArrayAdapter.OnLoadMoreListener onLoadMoreListener;

    public LoadMoreScrollListener(LoadMoreItemArrayAdapter.OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // not used here
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True at the bottom and also when the whole list fits, e.g. first 0, visible 3, total 3;
        // it repeats on every scroll callback there, so the listener must ignore repeated
        // requests.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            onLoadMoreListener.onLoadMoreRequested();
        }
    }
}
