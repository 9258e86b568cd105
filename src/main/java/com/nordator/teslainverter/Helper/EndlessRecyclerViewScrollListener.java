/*
 * Scroll listener that asks for the next page as the user nears the end of a RecyclerView list. On
 * each scroll it reads the item count and last visible position from the layout manager, notes
 * when a pending load has delivered items, and calls the abstract onLoadMore once the last visible
 * position comes within visibleThreshold of the end. The loading flag holds off further calls
 * until the count grows, and a shrinking count, or resetState, returns to the starting page.
 */
package com.nordator.teslainverter.Helper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Distance from the end, in items, that triggers a load; grid constructors multiply it by the
     * span count, e.g. 3 spans gives 9.
     */
    private int visibleThreshold = 3;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so the first scroll only records the initial item count without triggering a
     * load.
     */
    private boolean loading = true;
    private int startingPageIndex = 1;

    private RecyclerView.LayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = 3 * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /**
     * Sets both the current and starting page, so later resets return to the given page instead of
     * 1.
     */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int startingPage) {
        mLayoutManager = layoutManager;
        currentPage = startingPage;
        startingPageIndex = currentPage;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        visibleThreshold = 3 * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest position among the staggered grid spans; an empty array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();

        // StaggeredGridLayoutManager is checked first, and GridLayoutManager before
        // LinearLayoutManager, because GridLayoutManager is a subclass of LinearLayoutManager.
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        // A smaller count means the list was cleared or replaced, so paging restarts from the
        // starting page; an empty list also re-enters the loading state.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // The count has grown since the load was requested, so that load is treated as done.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // With 20 items and a threshold of 3, last visible position 17 gives 20, which is not
        // above 20, while 18 gives 21 and triggers a load of the next page.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // Set after the callback so no further load fires until the item count increases.
            loading = true;
        }
    }

    /**
     * For a new search or list: the next onScrolled re-reads the count and pages again from the
     * starting page.
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
