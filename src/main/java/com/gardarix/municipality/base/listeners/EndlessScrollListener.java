package com.gardarix.municipality.base.listeners;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list's end comes into view, once until the list grows.
 * Page 1 is loaded before any scrolling.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int mPage = 1;
    private int mRequestedAtCount = 0;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > mRequestedAtCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mRequestedAtCount = totalItemCount;
            onLoadMore(++mPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
