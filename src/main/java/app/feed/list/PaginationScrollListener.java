/*
 * Fires onLoadMore with page numbers 1, 2, 3 and so on while scrolling down near the end, at most
 * once per growth of the adapter; reset starts again from page 0.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled to within a few rows of its end. */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    public final GridLayoutManager layoutManager;
    public int page = 0;
    public int lastCount = 0;

    public PaginationScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        lastCount = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        // With 20 items and row 15 visible, page 1 loads and lastCount becomes 20; nothing more
        // fires until the count exceeds 20.
        if (dy > 0 && count > lastCount && layoutManager.findLastVisibleItemPosition() >= count - 5) {
            lastCount = count;
            onLoadMore(++page);
        }
    }
}
