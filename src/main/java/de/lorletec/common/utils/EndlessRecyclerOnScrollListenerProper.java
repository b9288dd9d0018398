package de.lorletec.common.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold items of its end.
 * The listener counts as loading from then on until setLoading(false) is called, e.g. when the
 * page has arrived, so a page is asked for only once.
 */
public abstract class EndlessRecyclerOnScrollListenerProper extends RecyclerView.OnScrollListener {

    public static final int DEFAULT_THRESHOLD = 5;

    private LinearLayoutManager layoutManager;
    private final int visibleThreshold;
    private boolean loading;
    private int currentPage = 1;

    public EndlessRecyclerOnScrollListenerProper(LinearLayoutManager layoutManager) {
        this(layoutManager, DEFAULT_THRESHOLD);
    }

    public EndlessRecyclerOnScrollListenerProper(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // layout passes report (0, 0); only a scroll towards the end can ask for more
        if (loading || (dx <= 0 && dy <= 0)) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (totalItemCount > 0 && lastVisible + visibleThreshold >= totalItemCount - 1) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * @param current_page    the page to load, starting with 2 for the first call
     * @param totalItemsCount the number of items in the list now
     */
    public abstract void onLoadMore(int current_page, int totalItemsCount);

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Starts over with page 1, not loading.
     */
    public void refresh() {
        currentPage = 1;
        loading = false;
    }
}
