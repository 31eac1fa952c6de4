/*
 * Binds feed items into RecyclerView rows. Each position's view type comes from its item: a blank
 * header, an inflated slot, the normal row layout or the thumbnail layout, and binding fills
 * title, feed title, status and up to three images through ListItemHelper. The item list is
 * changed in place by addItems, updateItem and removeItem, each followed by the matching notify
 * call, so it must be mutable.
 */
package app.feed.list.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Hashtable;
import java.util.List;

import app.feed.list.ListItemHelper;
import kasal.photo.news.R;

/**
 * The rows of an article list. A null item at position 0 is the list's header (-1), any other null is an
 * inline slot (-2); items use the layout, or the three-image layout when they carry three images or more.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext appContext;
    public List<FeedItem> items;
    public final Hashtable<Long, Feed> feedsById;
    public final int layout;
    public final int thumbLayout;
    public final int spacing;
    public final ListItemHelper helper;
    public boolean active = true;

    /** The module, its layout's name, grid or divider and the column count are not needed to bind a row. */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layout, int thumbLayout, int spacing, boolean isGrid,
                           boolean showDivider, String layoutName, ListItemHelper helper, int columns) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.layout = layout;
        this.thumbLayout = thumbLayout;
        this.spacing = spacing;
        this.helper = helper;
    }

    public FeedItem getItem(int position) {
        // Bounds-checked, so a stale position gives null rather than an exception.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // The insert range starts at the old size: 10 items plus 5 notifies positions 10 to 14.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void updateItem(FeedItem item) {
        // Items are matched by feed item id, not identity, so a fresh copy of an item replaces the
        // old one in place.
        int i = indexOf(item);
        if (i >= 0) {
            items.set(i, item);
            notifyItemChanged(i);
        }
    }

    public void removeItem(FeedItem item) {
        int i = indexOf(item);
        if (i >= 0) {
            items.remove(i);
            notifyItemRemoved(i);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private int indexOf(FeedItem item) {
        // Null slots are skipped, and a null item is never found.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).getFeedItemId().equals(item.getFeedItemId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -1 : -2;
        }
        // Type 2 needs a thumbnail layout (not -1) and three or more images, counting the
        // thumbnail and distinct description images.
        return thumbLayout != -1 && helper.getImages(item).size() >= 3 ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == -1) {
            // The header is an empty View with no content.
            view = new View(parent.getContext());
        } else if (viewType == -2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feeditem_slot, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(viewType == 2 ? thumbLayout : layout, parent, false);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Margins go on item rows only; header and slot rows keep theirs.
            params.setMargins(spacing, spacing, spacing, spacing);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Header and slot rows are not bound.
            return;
        }
        View view = holder.itemView;
        // Playback state is copied from the application context on each bind, so a playing item
        // shows as such only after it is rebound.
        item.isPlaying = item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        // The feed title comes from feedsById when the item's feed id is there, else from the
        // item's own feed, else is null.
        Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
        ((TextView) view.findViewById(R.id.feed_title)).setText(feed != null ? feed.getTitle() : item.getFeed() != null ? item.getFeed().getTitle() : null);
        ((TextView) view.findViewById(R.id.status)).setText(helper.getStatus(item));
        List<String> images = helper.getImages(item);
        int[] ids = {R.id.thumbnail, R.id.thumbnail2, R.id.thumbnail3};
        // Images past the third are not shown and missing ones hide their views; showImage ignores
        // ids a layout lacks.
        for (int i = 0; i < ids.length; i++) {
            helper.showImage((SimpleDraweeView) view.findViewById(ids[i]), i < images.size() ? images.get(i) : null);
        }
    }
}
