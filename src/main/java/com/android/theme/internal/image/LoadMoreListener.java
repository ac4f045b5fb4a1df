/*
 * Pages a ThemeSource as a RecyclerView scrolls down. When the last visible row falls within the
 * final two items, it asks the source for the next page, then either announces the new rows to the
 * adapter or reports failure. An isLoading flag blocks overlapping requests. The adapter's footer
 * view, if present, is shown while loading and hidden afterwards.
 */
package com.android.theme.internal.image;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.theme.internal.data.ThemeSource;

import org.recycler.adapter.BaseLoadMoreAdapter;

public class LoadMoreListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;
    private ThemeSource pageSource;
    private boolean isLoading = false;
    private RecyclerView recyclerView;
    private BaseLoadMoreAdapter adapter;

    public LoadMoreListener(RecyclerView recyclerView, ThemeSource pageSource, BaseLoadMoreAdapter adapter) {
        // The list's layout manager must be a LinearLayoutManager, or this cast throws.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.pageSource = pageSource;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int total = layoutManager.getItemCount();
        int position = layoutManager.findLastVisibleItemPosition();

        // For example, with 20 items the load fires once row 18 or 19 is visible and the scroll
        // moves down (dy > 0); upward scrolls never load.
        if (!isLoading && position > (total - 3) && dy > 0) {
            setLoading(true);
            loadNextPage();
        }

    }

    private void loadNextPage() {
        // Once the source has no more pages, the flag is only cleared, which hides the footer.
        if (pageSource.isEndReached()) {
            setLoading(false);
        } else {
            pageSource.load(new ThemeSource.LoadCallback() {
                @Override
                public void onLoaded() {
                    setLoading(false);
                    recyclerView.getAdapter().notifyItemRangeInserted(pageSource.getSize() - pageSource.getLoadedCount() + 1,
                            pageSource.getLoadedCount());
                }

                @Override
                public void onFailed() {
                    setLoading(false);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.onLoadMoreFailed();
                        }
                    });
                }
            });
        }
    }

    /**
     * The footer change is posted to the RecyclerView and checked again inside the runnable, since
     * the footer may be gone by the time it runs.
     */
    private void setLoading(final boolean loading) {
        this.isLoading = loading;
        if (adapter.hasFooterView()) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter.hasFooterView()) {
                        adapter.getFooterView().setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }
}
