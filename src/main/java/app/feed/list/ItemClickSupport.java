/*
 * Attaches one helper per RecyclerView, stored under a view tag, that gives each child row click
 * and long-click listeners as the row is attached to the window. The row listeners look up
 * clickListener and longClickListener at click time, so listeners set after rows are attached
 * still take effect. addTo is the only way in and returns the existing helper when one is already
 * tagged.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Click and long click on a RecyclerView's rows, kept on the view as a tag. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    public OnItemClickListener clickListener;
    public OnItemLongClickListener longClickListener;

    /**
     * Private so addTo can prevent a second helper, and a second attach listener, on the same
     * view.
     */
    private ItemClickSupport(final RecyclerView recyclerView) {
        recyclerView.setTag(kasal.photo.news.R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) for a
                            // row being removed, so listeners should allow for it.
                            clickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returns false with no listener, so the long press is not consumed.
                        return longClickListener != null && longClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(kasal.photo.news.R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
