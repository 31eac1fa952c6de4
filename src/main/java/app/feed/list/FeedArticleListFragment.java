/*
 * Shows a paged, pull-to-refresh list of feed articles for a module, a search, downloads, media, a
 * feed query, a feed group or a parsed preview link, and picks grid, tile, list or card layouts
 * from the module setting and the screen width. ReloadFeedsTask loads lookup tables and the first
 * page, then hands the items to updateLayout, which builds the adapter and a GridLayoutManager.
 * PaginationScrollListener then drives LoadMoreTask for further pages of 50. Every list holds a
 * null header at index 0 and, unless inline slots are disabled, null slots placed by
 * insertPlaceholders, so counts and offsets must allow for them. Per-item actions run as
 * background tasks that write to the repository and then patch the adapter, and onResume and
 * onPause pair up the receiver, the polling handler and the bottom-sheet callback.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.SuggestionProvider;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.core.helper.BackgroundTask;
import app.feed.common.DpUtils;
import app.core.helper.IconTinter;
import app.feed.common.TitleUtils;
import app.feed.core.ListConstants.DisplayType;
import app.feed.core.ListConstants.TrackingScreen;
import app.feed.data.WindowHelper;
import app.feed.dialog.HostCallbacks;
import app.feed.dialog.ThemedBottomSheetDialog;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.FeedListListener;
import app.feed.remote.parser.AtomParser;
import app.feed.remote.parser.ParseResult;
import app.feed.remote.parser.ParseResult.ParseStatus;
import app.feed.remote.parser.RdfParser;
import app.feed.remote.parser.RssParser;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import f.h.a.d.d_2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kasal.photo.news.R;

/**
 * The fragment is itself the listener for SearchView, SwipeRefreshLayout, the observable scroll
 * view, the host dialog and the layout picker, so one instance receives all of those callbacks.
 */
public class FeedArticleListFragment extends Fragment implements FeedListListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, HostCallbacks,
        LayoutPickerFragment.OnLayoutSelectedListener {
    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Module whose items are shown; it stays null only in the All view built without arguments.
     * When the arguments carry a DisplayType but no ModuleId, Bundle.getLong yields 0, so a search
     * opened from the All view stores 0 here.
     */
    public Long moduleId = null;
    /**
     * Built by updateLayout and replaced whenever the layout or sort order changes. While it is
     * null, onActivityCreated runs a full refresh instead of reusing the items it already holds.
     */
    public FeedItemAdapter adapter;
    /**
     * Host activity cast in onAttach; openItem hands it the loaded items and the paging state.
     */
    public FeedArticleListFragment.OnItemOpenListener listener;
    public ApplicationContext appContext;
    public Module module;
    /**
     * Set from the arguments in onActivityCreated; it selects the repository query that every
     * load, reload and delete task runs.
     */
    public DisplayType displayType;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    /**
     * Images passed in for a preview; only the first one is used, as the preview feed's image
     * link.
     */
    public List<String> previewImages;
    public MainActivity mainActivity;
    /**
     * Filled by ReloadFeedsTask and shared as feedRegistry.feedsById; LoadModuleTask reads it to
     * map an item's feed to its module.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * Rebuilt by setupScrollListener whenever a layout manager is installed, because it is bound
     * to one GridLayoutManager; ReloadFeedsTask resets it when paging restarts.
     */
    public PaginationScrollListener scrollListener;
    public ObservableRecyclerView recyclerView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    /**
     * Posts the delayed spinner stop in onRefresh. The download poll runs on the separate handler
     * field, so onPause can clear that one wholesale without touching this one.
     */
    public final Handler mainHandler = new Handler();
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * This flag and pauseOnFling are written to and read back from the saved instance state under
     * their own keys.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public TextView appBarSearchView;
    /**
     * Counts operations that called beginRefreshDelayed; scheduleRefreshStop zeroes it, so a
     * spinner queued for work that has already finished never appears.
     */
    public int pendingRefreshCount = 0;
    /**
     * Number of real rows loaded by the last reload, or the adapter count after a page was
     * appended.
     */
    public int loadedCount = 0;
    public AppBarLayout appBarLayout;
    /**
     * Stays -1 until onActivityCreated reads the configuration; onResume and
     * onConfigurationChanged compare against it to detect a rotation and rebuild the columns.
     */
    public int orientation = -1;
    /**
     * Last RefreshItemsTask; reloadItems starts a new one only when this is null or finished, and
     * the task clears it when it ends.
     */
    public RefreshItemsTask reloadTask;
    /**
     * Last LoadMoreTask; the scroll listener starts a new one only when this is null, pending or
     * finished, so at most one page load runs at a time.
     */
    public LoadMoreTask loadMoreTask = null;
    /**
     * Read from the HideTabStrip argument and true by default; when true, onActivityCreated hides
     * the activity's tab strip.
     */
    public boolean hideTabStrip = true;
    public DownloadReceiver downloadReceiver;
    /**
     * Set to 0 dp in onCreate; updateLayout and insertPlaceholders add twice this value to their
     * column-width thresholds.
     */
    public int itemSpacing;
    public int smallSpacing;
    /**
     * Pages loaded after the first; LoadMoreTask raises it before each query and ReloadFeedsTask
     * resets it to 0.
     */
    public int pageIndex = 0;
    /**
     * Size of the first page: 50, or the current item count when more than 50 are already shown,
     * so a reload keeps everything the user has scrolled through.
     */
    public long pageSize;
    /**
     * Set once a page comes back empty or shorter than 50; LoadMoreTask then skips its query.
     * onCreate and ReloadFeedsTask set it back to false.
     */
    public boolean endReached = true;
    /**
     * Saved layout-manager state waiting to be applied; updateLayout restores it into the next
     * GridLayoutManager it builds and then clears it, so it is applied only once.
     */
    public Parcelable listState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Id of the item to scroll back to; scrollToLastItem uses it and always clears it, even if the
     * scroll fails.
     */
    public Long lastFeedItemId;
    /**
     * Set in onPause so that the next onResume reloads the items in place, picking up changes made
     * while the list was hidden.
     */
    public boolean paused = false;
    /**
     * Running ReloadFeedsTask; refreshFeeds ignores calls while it is unfinished, and the task
     * sets it back to null in onPostExecute.
     */
    public ReloadFeedsTask refreshTask;
    /**
     * Carries only the one-second download poll, which lets onPause cancel it with
     * removeCallbacksAndMessages(null).
     */
    public Handler handler = new Handler();
    /**
     * Each run ends in updateVisibleDownloads, which posts this runnable again after one second
     * while the view exists, so it forms a polling loop started in onResume.
     */
    public final Runnable updateDownloadsRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleDownloads();
        }
    };
    /**
     * Grid cell width in pixels, from 150 dp on tablets or 130 dp otherwise, computed in onCreate.
     */
    public int gridItemWidth;
    /**
     * Registered on the activity's bottom sheet in onResume and removed in onPause. Hiding or
     * collapsing the sheet reloads the list, so changes made while it was open show up.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshFeeds();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshFeeds();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public void onSlide(View view, float slideOffset) {
        }
    };

    /**
     * Turns the spinner off only when it is showing; scheduleRefreshStop calls this after its
     * delay.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * Tap handler set by setupItemClickSupport; the position includes the header and slot rows,
     * because openItem passes the adapter's full list along.
     */
    private void onItemClick(RecyclerView recyclerView, int position, View view) {
        openItem(position);
    }

    /**
     * Long-press handler; it returns true so the press counts as handled.
     */
    private boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Positions map one to one onto the adapter, with the header and null slots counted, so
     * callers can pass a list position straight to getFeedItem.
     */
    public final int getAdapterPosition(int position){
        return position;
    }

    /**
     * May return null for the header or a slot row; every caller checks for that before acting.
     */
    public final FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the request ids of every download the ExoPlayer tracker knows. downloadItem starts
     * downloads with the feed item id as the request id, so Long.valueOf turns each back into a
     * feed item id, and a non-numeric id would throw NumberFormatException out of this method. The
     * Download view queries use the list to pick their rows.
     */
    public final List<Long> getDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Iterator<Map.Entry<Uri, Download>> iterator = downloadTracker.getDownloads().entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Uri, Download> entry = iterator.next();
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                downloadIds.add(Long.valueOf(download.request.id));
            }
        }

        return downloadIds;
    }

    /**
     * Links the SearchView to the activity's searchable configuration when the search service
     * exists, which is what supplies its suggestions, and routes submit, close and suggestion
     * events back to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * The title comes first from the search term, then from the preview title, then from the
     * module's display name. Nothing happens until onResume has found the app-bar search view, and
     * exceptions with no message are dropped without logging.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String menuTitle = TitleUtils.getDisplayName(appContext, module.getName());
                    mainActivity.setToolbarTitle(menuTitle);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }

    }

    /**
     * The spinner appears only if work outlasts 500 ms. A task that ends sooner calls
     * scheduleRefreshStop, which zeroes the count before this runnable checks it. Two overlapping
     * tasks raise the count to 2, but the first one to finish zeroes it for both.
     */
    public final void beginRefreshDelayed() {
        ++pendingRefreshCount;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }

            }
        }, 500L);
    }

    /**
     * Zeroing the count cancels any pending spinner start, and the delayed stop also hides a
     * spinner that is already showing.
     */
    public final void scheduleRefreshStop() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
            }
        }, 500L);
    }

    /**
     * Registers this fragment, as a FeedListListener, for the application's download action;
     * onResume calls it and onPause unregisters, so the two calls stay paired.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Choosing an order saves it and detaches the adapter, so the next ReloadFeedsTask goes
     * through updateLayout and builds a new adapter for the new order instead of only swapping
     * items in.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(items, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    appContext.preferences.setSortOrder(item);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    refreshFeeds();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Asks syncManager to sync this module with a true flag; onRefresh uses it for Feed modules.
     */
    public final void markModuleRead() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * The task resolves the item from the position on the main thread in onPreExecute, so the
     * position must still point at the same row when this is called.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Must follow registerDownloadReceiver; onPause calls it once per onResume.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Only the confirm button starts UnsubscribeTask; cancel, or tapping outside the dialog, just
     * closes it.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sDialog.setContentText(getResources().getString(R.string.confirm_message));
            sDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sDialog.setCancelable(true);
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            sDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Polls the visible rows once a second and rebinds only those whose download state, progress
     * or play state no longer matches the app, so progress bars move without a full refresh. It
     * ends by posting itself again while the view exists.
     */
    public final void updateVisibleDownloads() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // Every layout manager this fragment installs is a GridLayoutManager, so the cast
            // holds; the LinearLayoutManager type is enough to read the visible range.
            LinearLayoutManager llManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (llManager == null) {
                return;
            }

            int firstItemPos = llManager.findFirstVisibleItemPosition();
            int lastItemPos = llManager.findLastVisibleItemPosition();

            // Only the visible rows are scanned, which keeps the per-second poll small; header and
            // slot rows fail the null check.
            for (int i = firstItemPos; i <= lastItemPos; ++i) {
                FeedItem item = adapter.getItem(i);
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            // The item is rebound only when the state or percentage changed, so a
                            // steady download causes no redraw.
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }

                    // The row is rebound when its playing flag disagrees with the app's playing
                    // item id, whether it started or stopped playing.
                    if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) || item.isPlaying
                            && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }

                    // For the item that is playing, the row is also rebound when its stored play
                    // state differs from the app's current play state.
                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                            && item.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Rescheduling stops once the view is gone; onPause also removes the pending post.
        if (getView() != null) {
            handler.postDelayed(updateDownloadsRunnable, 1000L);
        }
    }

    /**
     * Binds a new PaginationScrollListener to the current GridLayoutManager;
     * clearOnScrollListeners removes every old listener first, so only one listener stays
     * attached. onLoadMore starts a LoadMoreTask only when the previous one is missing, pending or
     * finished.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new PaginationScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }

                    }
                };
            } else {
                scrollListener = new PaginationScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }

                    }
                };
                // Worked example: with 132 items shown, pageSize becomes 132, so the next page's
                // offset starts after them; with 30 items it stays at 50.
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50L;
                }
            }
        }

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * Decorations are removed from the front until none remain, so a rebuilt layout never stacks
     * spacing from an earlier one.
     */
    public final void clearItemDecorations() {
        while(recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }

    }

    /**
     * Returns the app-bar height in pixels for the pull-to-refresh spinner: 48 dp in landscape or
     * 56 dp in portrait, raised to 94 dp or 102 dp when the list is nested in a parent fragment.
     */
    public int getListTopOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getParentFragment() != null ? DpUtils.dpToPx(appContext, 94.0F):DpUtils.dpToPx(appContext, 48.0F);
        } else {
            return getParentFragment() != null ? DpUtils.dpToPx(appContext, 102.0F):DpUtils.dpToPx(appContext, 56.0F);
        }
    }

    /**
     * Scrolls to the row holding lastFeedItemId minus columns, leaving about one row above it; a
     * match near the top gives a negative target. The id is cleared in finally, so a failed
     * attempt is never repeated.
     */
    public final void scrollToLastItem(int columns) {
        try {
            if (lastFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); ++i) {
                    FeedItem item = adapter.getItem(i);
                    if (item !=null && item.getFeedItemId().equals(lastFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - columns);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            lastFeedItemId = null;
        }
    }

    /**
     * Picks item layouts and a column count from module.getLayout() and the screen width, and
     * optionally builds a new adapter from feedItems; with createAdapter false, feedItems is
     * ignored. A GridLayoutManager, scroll listener and click support are installed only when no
     * manager exists or resetLayout is set; otherwise only the background changes. The adapter is
     * never attached here: callers do that after checking the item count.
     */
    public final void updateLayout(boolean createAdapter, List<FeedItem> feedItems, boolean reposition, boolean resetLayout) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Worked example: 1080 px at density 2.625 gives about 411 dp, which stays at one column.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        if (getActivity() != null) {
            // With itemSpacing at 0, the bar for two columns is 660 dp; the 960 dp check also
            // yields 2.
            if (dpWidth >= 640 + this.itemSpacing * 2 + 20) {
                columns = 2;
            }

            if (dpWidth >= 960 + this.itemSpacing * 2 + 20) {
                columns = 2;
            }
        }

        // An empty layout name takes the preference default and is written back to the module, so
        // later equals checks never see an empty value.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grid spans are three per column, for example 3 on a phone and 6 on a wide
                // screen; TILE uses two per column instead.
                int gridColumns = columns * 3;
                int layout;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    gridColumns = columns * 2;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layout = R.layout.feeditem_grid_item_classic_simple;
                }

                // The adapter gets the span total plus one as its last argument, matching the
                // other layout branches.
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layout, -1, DpUtils.dpToPx(appContext,6.0F), true, false, module.getLayout(), mainActivity.getListItemHelper(), gridColumns+1);
                    adapter.setHasStableIds(false);
                }

                // The manager is built only when none exists or a reset is asked for, so a
                // rotation must remove the manager first, as onConfigurationChanged does, for the
                // new column count to apply.
                if (recyclerView.getLayoutManager() == null || resetLayout) {
                    final int cols = gridColumns;
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, gridColumns);
                    // Rows of view type -2, -1 or 0 span the full width; every other row takes one
                    // span. Before an adapter exists every row counts as one span.
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                switch (adapter.getItemViewType(position)) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return cols;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });
                    // Restoring before the manager is attached brings back the scroll position
                    // from a pause, a rotation or a saved state.
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    // The scroll listener is set up after the manager exists because
                    // setupScrollListener reads and casts it; click support is added again for the
                    // same RecyclerView.
                    this.setupScrollListener();
                    this.clearItemDecorations();
                    this.setupItemClickSupport();
                    if (reposition) {
                        // Scrolls back one grid row above the remembered item.
                        scrollToLastItem(gridColumns);
                    }
                }
                return;
            }

            // LIST and LIST_RICH differ only in the main item layout; in the light theme they use
            // the card background instead of the main one.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DpUtils.dpToPx(appContext, 4.0F), false, true, module.getLayout(), mainActivity.getListItemHelper(), columns+1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayout) {
                    final int cols = columns;
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, cols);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                switch (adapter.getItemViewType(position)) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return cols;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    this.setupScrollListener();
                    this.clearItemDecorations();
                    this.setupItemClickSupport();
                    if (reposition) {
                        // List rows take the whole width, so the remembered item is scrolled to
                        // exactly.
                        scrollToLastItem(0);
                    }
                }
                return;
            }

            // Magazine layouts: FLAT selects the flat item layouts; X2 doubles and X3 triples the
            // columns. For example, X3 on a 700 dp screen gives 2 × 3 = 6 columns.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // The plain CARD_MAGAZINE layout and the flat variant with no multiplier keep the
                // screen-based column count.
                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                int thumbLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                if (module.getLayout().contains("FLAT")){
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                }
                if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    columns *= 2;
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    columns *= 3;
                    layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                    columns *= 2;
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    columns *= 3;
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    thumbLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layout, thumbLayout, DpUtils.dpToPx(appContext,4.0F), false, false, module.getLayout(), mainActivity.getListItemHelper(), columns+1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayout) {
                    final int col = columns;
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                switch (adapter.getItemViewType(position)) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return col;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    this.setupScrollListener();
                    this.clearItemDecorations();

                    this.setupItemClickSupport();
                    if (reposition) {
                        scrollToLastItem(1);
                    }
                }
                return;
            }

            // CARD_FLAT uses stroked flat item layouts with the screen-based column count.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DpUtils.dpToPx(appContext,4.0F), false, false, module.getLayout(), mainActivity.getListItemHelper(), columns +1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayout) {
                    final int cols = columns;
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                switch (adapter.getItemViewType(position)) {
                                    case -2:
                                    case -1:
                                    case 0:
                                        return cols;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    this.setupScrollListener();
                    this.clearItemDecorations();
                    this.setupItemClickSupport();
                    if (reposition) {
                        this.scrollToLastItem(1);
                    }
                }
                return;
            }
        }

        // No module or an unknown layout: plain list
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (createAdapter) {
            adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
                    DpUtils.dpToPx(appContext, 4.0F), false, true,
                    module != null ? module.getLayout() : "LIST", mainActivity.getListItemHelper(), columns+1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || resetLayout) {
            final int cols = columns;
            GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, cols);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    } else {
                        switch (adapter.getItemViewType(position)) {
                            case -2:
                            case -1:
                            case 0:
                                return cols;
                            default:
                                return 1;
                        }
                    }
                }
            });
            if (listState != null) {
                mLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(mLayoutManager);
            this.setupScrollListener();
            this.clearItemDecorations();
            this.setupItemClickSupport();
            if (reposition) {
                scrollToLastItem(1);
            }
        }

    }

    /**
     * Hands the full item list, header and slots included, along with the query inputs and paging
     * state, so the host can page on from the same query after the tapped position.
     */
    public final void openItem(int position) {
        listener.onOpenFeedItems(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Builds a bottom-sheet menu for one item and hides the entries that do not apply to it;
     * nothing opens for previews, with no module, or on header and slot rows.
     */
    public final void showItemMenu(final int position) {
        if (module == null) {
            return;
        }
        if (displayType == DisplayType.Preview) {
            return;
        }
        final FeedItem feedItem = getFeedItem(getAdapterPosition(position));
        if (feedItem == null) {
            return;
        }
        // Per-feed metadata decides whether delete is allowed; it may be absent for feeds that
        // have no matching metadata.
        MetadataModuleFeed metadataModuleFeed = appContext.feedRegistry.metadataFeedsById.get(feedItem.getFeed().getFeedId());
        int style = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), style);
        // Every choice closes the sheet first and then runs the action for that position; unknown
        // ids are still reported as handled.
        d_2.d_3 listener = new d_2.d_3() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    loadModuleForItem(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    // Removing, resuming or pausing a download goes through mediaManager and
                    // rebinds the item at once; the one-second poll catches later progress.
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else {
                    return true;
                }
            }
        };
        d_2 menu = new d_2(getActivity(), d_2.c_2.LIST, null, listener, appContext.themeManager.isDarkTheme());
        // Ids of the menu entries to hide
        List<Integer> ids = new ArrayList<>();
        // Delete is hidden only when the feed has metadata and either that feed or the global
        // setting forbids deleting; feeds without metadata keep the entry.
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            ids.add(R.id.feeditem_context_menu_delete);
        }

        // Going to the channel is offered only in FeedQuery and FeedGroup modules, where items
        // come from several feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            ids.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {
            // For items with an enclosure, a missing download manager means the menu is not shown
            // at all.
            if (ExoDownLoadManger.getSingle() ==null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            // No download yet: resume, pause and delete are hidden. While downloading, resume is
            // hidden; when failed, stopped or queued, pause is hidden; when completed, both are
            // hidden. Once a download exists, the start entry is hidden.
            if (download == null) {
                ids.add(R.id.menu_resume);
                ids.add(R.id.menu_pause);
                ids.add(R.id.menu_delete);
            } else {
                ids.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    ids.add(R.id.menu_resume);
                }

                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    ids.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    ids.add(R.id.menu_resume);
                    ids.add(R.id.menu_pause);
                }
            }
        } else {
            ids.add(R.id.menu_resume);
            ids.add(R.id.menu_pause);
            ids.add(R.id.menu_delete);
            ids.add(R.id.menu_media_download);
            ids.add(R.id.feeditem_context_menu_toggle_played);
        }

        // When true, menu_download joins the hidden ids, so it stays visible only for items with
        // an enclosure and no tracked download.
        boolean canDownload = feedItem.getEnclosureLink() == null;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() ==null) {
                return;
            }

            canDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl()) != null;
        }

        if (canDownload) {
            ids.add(R.id.menu_download);
        }

        // Turning off podcast downloads globally hides every download entry, whatever the download
        // state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            ids.add(R.id.menu_resume);
            ids.add(R.id.menu_pause);
            ids.add(R.id.menu_delete);
            ids.add(R.id.menu_media_download);
        }

        menu.g(R.menu.feeditem_context_menu, ids);
        if (appContext.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // The sheet opens fully expanded and skips the collapsed state, so the whole menu shows at
        // once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The item is flagged as deleted in memory before the task starts, so a second request for the
     * same item is ignored while the first one runs.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * A download starts only when none is tracked for the media URL. The feed item id becomes the
     * request id, which getDownloadIds later parses back, and the bottom bar is updated so the new
     * download appears.
     */
    public void downloadItem(final int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() ==null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
            downloadTracker.download(this.getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", renderersFactory);
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateBottomBar();
        }

    }

    /**
     * Starts a RefreshItemsTask only when none is running; it patches the current items in place
     * instead of requerying the page.
     */
    public void reloadItems() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                reloadTask = new RefreshItemsTask();
                reloadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * With readOnly true only read items are removed, otherwise all of them; starred items and
     * feeds that forbid deleting are skipped in both cases. Passing null items makes the task load
     * the view's rows itself.
     */
    public void confirmDeleteItems(final boolean readOnly) {
        try {
            SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sDialog.setContentText(getResources().getString(R.string.confirm_message));
            sDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sDialog.setCancelable(true);
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteItemsTask(null, true, readOnly).execute();
                    sDialog.dismiss();
                }
            });
            sDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sDialog.show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * The confirmation is shown only when the preference asks for it; then only the positive
     * button starts MarkAllReadTask.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }

                }
            };
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Resolves the item's module in the background and opens it.
     */
    public final void loadModuleForItem(final int position) {
        new LoadModuleTask(position).execute();
    }

    /**
     * The picker receives this fragment as its listener, so a choice comes back through
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {
        final LayoutPickerFragment layoutPicker = LayoutPickerFragment.newInstance();
        layoutPicker.moduleId = this.moduleId;
        layoutPicker.module = this.module;
        layoutPicker.listener = this;
        layoutPicker.show(getActivity().getSupportFragmentManager(), "LayoutPickerFragment");
        layoutPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Saves the query as a recent suggestion in the provider whose authority is the package name
     * plus ".suggestion.provider". It then replaces the content frame with a new Search fragment
     * for the same module, on the back stack so Back returns here. Returning true tells the
     * SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SuggestionProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        FeedArticleListFragment fragment = new FeedArticleListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("DisplayType", "Search");
        if (moduleId != null) arguments.putLong("ModuleId", moduleId);
        arguments.putString("SearchTerm", query);
        arguments.putBoolean("HideTabStrip", true);
        fragment.setArguments(arguments);
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Forwards the host dialog's action to the activity.
     */
    @Override
    public void onHostAction() {
        mainActivity.performHostAction();
    }

    /**
     * Reads the suggestion text from the cursor row that the suggestions adapter returns for the
     * position.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Setting the query with submit true goes through onQueryTextSubmit, so a picked suggestion
     * opens a search the same way typed text does.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String text = getSuggestionText(position);
        searchView.setQuery(text, true);
        return true;
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling, such as updating
     * suggestions.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean isHostActionHandled() {
        return false;
    }

    /**
     * Reloads the list and forces the spinner off after one second. Outside previews, a Feed
     * module syncs only itself, while other views start a full sync unless one is already running;
     * both paths show the same toast.
     */
    @Override
    public void onRefresh() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        refreshFeeds();
        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                markModuleRead();
            } else if (this.appContext.getRunningSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean onSuggestionSelect(int index) {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the toolbar and the mini player, and scrolling down shows them again;
     * each call acts only when the toolbar is not already in the target state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN && !mainActivity.isToolbarVisible()) {
            mainActivity.showToolbar(null);
            appContext.mediaManager.showMiniPlayer();
        }

    }

    @Override
    public void onScrollChanged(int scrollY, boolean dragging, boolean firstScroll) {
    }

    /**
     * The host activity must implement OnItemOpenListener; otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            listener = (FeedArticleListFragment.OnItemOpenListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemOpenListener");
        }
    }

    /**
     * Resets paging and reloads preferences, so sort order and hide-read settings are current
     * before the first query.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        this.pageIndex = 0;
        this.endReached = false;
        this.lastFeedItemId = null;
        this.setHasOptionsMenu(true);
        appContext.preferences.reload();
        gridItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.appContext.getResources().getBoolean(R.bool.is_tablet) ? 150.0F : 130.0F, this.appContext.getResources().getDisplayMetrics());
        itemSpacing = DpUtils.dpToPx(appContext, 0.0F);
        smallSpacing = DpUtils.dpToPx(appContext, 2.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Builds the classic context menu with the item's title as its header; delete is visible
     * unless the feed's metadata forbids it, and feeds without metadata keep it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem selectedItem = getFeedItem(getAdapterPosition(selectedMenuInfo.position));
            if (selectedItem == null) {
                return;
            }

            if (selectedItem.getTitle() != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
            }

            MetadataModuleFeed metadataModuleFeed = appContext.feedRegistry.metadataFeedsById.get(selectedItem.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem item = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                item.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                item.setVisible(true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Handles star, read, played and delete from the classic context menu through the same helpers
     * as the bottom-sheet menu; any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = getAdapterPosition(menuInfo.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Search mode 1 shows the toolbar search item; mode 2 uses the app-bar search field set up in
     * onResume. The magnifier is tinted white or grey600 depending on which color contrasts with
     * the action-bar background.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            this.setupSearchView();
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Looks up the activity and fragment views, configures the RecyclerView and swipe layout,
     * turns the arguments into a display type, and then either starts a full load or reattaches
     * the retained adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The RecyclerView shares the application's view pool, so item views can be reused
            // across list fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh works over the list and over the empty views, so an empty list can
            // still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);
            Bundle args = getArguments();
            // Without a DisplayType argument the fragment shows all items and moduleId stays null.
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeParam = args.getString("DisplayType");
                this.moduleId = args.getLong("ModuleId");
                if (displayTypeParam.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeParam.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeParam.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeParam.equals("Feed")) {
                    // "Feed" arguments use the Module display type, so they query items by
                    // moduleId.
                    displayType = DisplayType.Module;
                } else if (displayTypeParam.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeParam.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeParam.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeParam.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                this.displayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                this.hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (this.hideTabStrip) {
                this.mainActivity.setTabStripVisibility(View.GONE);
            }

            // The shared tab strip is cleared unless the parent fragment is HomeTabFragment.
            if (!(this.getParentFragment() instanceof HomeTabFragment)) {
                this.mainActivity.clearTabStrip();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                this.pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                this.pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;
            // An instance that kept its adapter, such as a retained search fragment, rebuilds only
            // the layout and reattaches the existing items instead of querying again.
            if (adapter == null) {
                refreshFeeds();
            } else {
                updateLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Keeps the saved list position so that the next layout manager updateLayout builds can
     * restore it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Marks this fragment as current, registers the receiver, the bottom-sheet callback and the
     * download poll, each of which onPause undoes, and refreshes the title, layout and spinner
     * offset.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }

        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isFooterHidden()) {
            mainActivity.showFooter(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app-bar search field is used only outside SearchTabFragment children and previews;
        // there, search mode 2 shows it and a tap expands the toolbar search item.
        if (!(getParentFragment() instanceof SearchTabFragment) && displayType !=DisplayType.Preview) {
            if (appBarSearchView !=null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.uiSettings.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }

        registerDownloadReceiver();
        appContext.screenTracker.setCurrentScreen(TrackingScreen.FeedArticleView);
        // When the orientation changed while the fragment was not resumed, the position is saved
        // and the layout rebuilt for the new width.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView !=null && recyclerView.getLayoutManager() !=null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            updateLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();
        // A resume after a pause patches the items in place so that read, star and play changes
        // made elsewhere show up.
        if (paused) {
            reloadItems();
            paused = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);
        handler.postDelayed(updateDownloadsRunnable, 1000L);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int bottom = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int padding = getListTopOffset();
        // Moves the spinner below the app bar by the list's top offset in both its start and end
        // positions.
        swipeRefresh.setProgressViewOffset(false, start + padding, padding + bottom);
        // The bottom bar is updated only when inline slots are enabled.
        if (!appContext.inlineSlotsDisabled) {
            mainActivity.updateBottomBar();
        }

    }

    /**
     * Undoes everything registered in onResume and saves the list position; setting paused makes
     * the next resume reload the items.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView !=null && recyclerView.getLayoutManager() !=null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // Clearing every message on this handler ends the one-second download poll.
        handler.removeCallbacksAndMessages(null);
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The adapter is detached so the RecyclerView stops referencing it once the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (recyclerView !=null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }


    }

    @Override
    public void onLowMemory() {
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Hide read and show read change the preference and then reload; every branch still returns
     * the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_delete_all:
                confirmDeleteItems(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteItems(true);
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                refreshFeeds();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                refreshFeeds();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Previews hide every list action. Otherwise exactly one of show read and hide read is
     * visible, unless hiding read items is globally off. Delete-all actions follow the global
     * delete setting, unsubscribe is always hidden, and layout appears only with a module id and
     * when switching layouts is allowed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markallread = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteall = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteallread = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortby = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);
        if (displayType == DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markallread.setVisible(false);
            deleteall.setVisible(false);
            deleteallread.setVisible(false);
            sortby.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);
            if (appContext.preferences.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteall.setVisible(false);
                deleteallread.setVisible(false);
            }

            unsubscribe.setVisible(false);
            layout.setVisible(moduleId !=null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list state is also copied into listState so that a layout built before the state comes
     * back still uses it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView !=null && recyclerView.getLayoutManager() !=null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }

    }

    /**
     * Remembers the first fully visible item and, when the orientation really changed, drops the
     * layout manager so updateLayout rebuilds the columns for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            WindowHelper.update(getActivity());
            if (recyclerView.getLayoutManager() !=null && adapter !=null) {
                int position = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem !=null) {
                    lastFeedItemId = feedItem.getFeedItemId();
                }
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView !=null && recyclerView.getLayoutManager() !=null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                // Without a manager, updateLayout builds a new one even though resetLayout is
                // false.
                recyclerView.setLayoutManager(null);
                if (adapter !=null && adapter.getItems() !=null) {
                    if (!appContext.inlineSlotsDisabled) {
                        // Slot spacing depends on the column count, so all nulls, header included,
                        // are stripped and placed again, and the header is put back at index 0.
                        insertPlaceholders(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            updateLayout(false, null, false, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Saves the new layout on the module, respaces the slots for it, and builds a new adapter and
     * manager from the same items; no reload is needed.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.inlineSlotsDisabled) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        // createAdapter and resetLayout are both true, because the item view layouts and the span
        // setup both change.
        updateLayout(true, items, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }

            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Broadcasts reload the list only while the fragment is visible.
     */
    @Override
    public void onBroadcastReceived(Intent intent) {
        try {
            if (isVisible()) {
                refreshFeeds();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Starts a ReloadFeedsTask only when none is running; calls made while one is in flight are
     * dropped rather than queued.
     */
    public void refreshFeeds() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new ReloadFeedsTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Routes taps to openItem and long presses to showItemMenu for the current RecyclerView.
     */
    public final void setupItemClickSupport() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, itemView) -> onItemClick(view, position, itemView));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, position, itemView) -> onItemLongClick(view, position, itemView));
    }

    // Inserts null slots into the list at regular intervals that depend on the layout's column count.
    public final void insertPlaceholders(List<FeedItem> feedItems, boolean removeTop, boolean insertTop) {
        // With removeTop set, every null entry is removed first, the header at index 0 included,
        // so the spacing can be rebuilt from scratch.
        if (removeTop) {
            Iterator<FeedItem> iterator = feedItems.iterator();

            while(iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }

        // A null goes in after every 10 real items, a step of 11 positions, unless a layout below
        // changes the interval.
        int interval = 10;
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = this.getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int firstPosition;
        // Uses the same width rule as updateLayout: one column with the first slot at index 1, or
        // two columns with the first slot at index 2 from 660 dp up.
        if (getActivity() != null) {
            if (dpWidth >= 640 + this.itemSpacing * 2 + 20) {
                columns = 2;
                firstPosition = 2;
            } else {
                firstPosition = 1;
            }

            if (dpWidth >= 960 + this.itemSpacing * 2 + 20) {
                columns = 2;
                firstPosition = 2;
            }
        } else {
            firstPosition = 1;
        }

        if (module !=null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Magazine layouts with X2 or X3 widen the columns and set the interval to five rows;
            // the first slot comes after the first row. Other list and card layouts keep the
            // interval of 10.
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_X3")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (module.getLayout().contains("FLAT")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            columns *= 2;
                            interval = columns * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            columns *= 3;
                            interval = columns * 5;
                        }
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns *= 2;
                        interval = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns *= 3;
                        interval = columns * 5;
                    }

                    firstPosition = columns;
                }
            } else {
                // Grids put the first slot after one row of three-per-column cells, with an
                // interval of five rows: on a narrow screen, slots go at 3, 19, 35 and so on. TILE
                // uses two per column, giving a first slot at 2 and an interval of 10.
                firstPosition = columns * 3;
                interval = firstPosition * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    interval = columns * 5;
                    firstPosition = columns;
                }
            }
        }

        // An appended page continues the spacing of the list already shown. Worked example with a
        // list layout on a narrow screen and 56 entries: (56 - 1 - 2) % 11 = 9, so the first new
        // slot is at 10 - 9 = 1, exactly ten items after the last old slot.
        if (insertTop && !removeTop) {
            int startPositionT = (adapter.getItems().size() - firstPosition - 2) % (interval + 1);
            if (feedItems != null) {
                for(int i = interval - startPositionT; i <= feedItems.size(); i += interval + 1) {
                    feedItems.add(i, null);
                }
            }
        } else if (feedItems !=null) {
            // The bound reads the size as it grows. With 50 items on a narrow list, slots land at
            // 1, 12, 23, 34 and 45, leaving 55 entries.
            for(int i = firstPosition; i <= feedItems.size(); i += interval + 1) {
                feedItems.add(i, null);
            }
        }

    }

    /**
     * Loads the next page of 50 for the current display type and appends it; an empty or short
     * page sets endReached.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The page index rises before the query, and even when it is skipped.
                ++pageIndex;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Download:
                            // The offset skips the first page plus the full pages loaded since:
                            // with pageSize 50, pageIndex 1 reads from 50 and pageIndex 2 from
                            // 100.
                            items = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50L, pageSize + 50L * (pageIndex - 1));
                            break;
                        case FeedQuery:
                            items = appContext.feedRegistry.getFeedQueryItems(module, 50L, pageSize + 50L * (pageIndex - 1));
                            break;
                        case FeedGroup:
                            // A feed group stores its feed ids as JSON in the module; an empty
                            // group leaves items null, which ends paging.
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData !=null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                items = appContext.repository.getFeedGroupItems(feedGroupData, 50L, pageSize + 50L * (pageIndex - 1));
                            }
                            break;
                        case Media:
                        case Module:
                            items = appContext.repository.getModuleFeedItems(moduleId, 50L, pageSize + 50L * (pageIndex - 1));
                            break;
                        case All:
                            items = appContext.repository.getAllFeedItems(50L, pageSize + 50L * (pageIndex - 1));
                            break;
                        case Search:
                            items = appContext.repository.searchFeedItems(searchTerm, 50L, pageSize + 50L * (pageIndex - 1));
                    }
                }

                if (!appContext.inlineSlotsDisabled) {
                    // Slots for the new page continue the existing spacing instead of starting
                    // again.
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // Without new rows the end of the list has been reached, and later scrolls query
                // nothing.
                if (items == null || items.size() == 0) {
                    endReached = true;
                    return;
                }

                adapter.addItems(items);
                loadedCount = adapter.getItemCount();
                // A page shorter than 50 is the last one.
                if (items.size() < 50L) {
                    endReached = true;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }
    }

    /**
     * Marks everything in the current view as read in the background, then reloads the list and
     * the navigation counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Feed, Media and FeedGroup modules mark the whole module by id; FeedQuery modules
                // use their stored query; every other case, including no module, marks only the
                // items loaded in the adapter.
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media") && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                // The first metadata query whose module Guid matches this module
                                // is run, and the task stops there.
                                if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.repository.markReadByQuery(metadataModuleFeedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> feedItems = adapter.getItems();
                        appContext.repository.markItemsRead(feedItems);
                    }
                } else {
                    appContext.repository.markAllReadInModule(moduleId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            // The reload and the navigation refresh show the new read state in the list and in the
            // unread counts.
            refreshFeeds();
            scheduleRefreshStop();
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Flips an item between played and unplayed by moving its enclosure position, keeping the read
     * flag in step.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();

            try {
                // The item is read on the main thread before the work starts, so the background
                // step works on that object.
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // An enclosure counts as played when its position equals a positive duration:
                // duration 300 and position 300 reset the position to 0 and the item to unread,
                // while position 120 jumps to 300 and marks it read.
                if (item.getEnclosureCurrentPosition() !=null && item.getEnclosureDuration() !=null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.repository.updateRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    appContext.repository.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    if (item.getEnclosureDuration() !=null && item.getEnclosureDuration() !=0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.repository.updateRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() !=null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.repository.updateRead(item, false);
                        }
                    } else {
                        // Without a duration or position, 1 is stored as the played marker.
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.repository.updateRead(item, true);
                        }
                    }

                    // The new position is saved for every path in this branch.
                    appContext.repository.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            scheduleRefreshStop();
            // Only this row is rebound; the navigation refresh updates the counts.
            adapter.updateItem(item);
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Rebuilds the module, feed and metadata lookups, loads the first page for the display type,
     * adds slots and the header, and then either swaps the items into the attached adapter or
     * builds one through updateLayout.
     */
    public class ReloadFeedsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        /**
         * Paging starts over, and the scroll listener is reset so its page tracking matches.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshDelayed();
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // Keeping a larger pageSize makes a reload return every row already shown, so the
            // scroll position survives.
            if (adapter !=null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50L;
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Entries are overwritten in place, and the map is emptied only when the
                // repository returns no list.
                List<Module> modules = appContext.repository.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }

                if (modules != null) {
                    for (Module loadedModule : modules) {
                        modulesById.put(loadedModule.getModuleId(), loadedModule);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    // The module is looked up again on every reload, so layout and setting changes
                    // made elsewhere are picked up.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.repository.getFeeds();
                // The feed list and both id maps are shared through feedRegistry, which the item
                // menus and delete tasks read.
                appContext.feedRegistry.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }

                // Metadata is matched to feeds by Guid, first match wins, and the map is rebuilt
                // from scratch each time.
                if (appContext.feedRegistry.metadataFeedsById == null) {
                    appContext.feedRegistry.metadataFeedsById = new Hashtable<>();
                } else {
                    appContext.feedRegistry.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedRegistry.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedRegistry.feedsById = feedsById;
                switch (displayType) {
                    case Download:
                        // With pageIndex reset to 0, the limit is pageSize and the offset 0.
                        items = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), pageSize * (pageIndex + 1), 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedRegistry.getFeedQueryItems(module, pageSize * (pageIndex + 1), 0L);
                        break;
                    case FeedGroup:
                        FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroupData !=null && feedGroupData.feedIds !=null && feedGroupData.feedIds.size() > 0) {
                            items = appContext.repository.getFeedGroupItems(feedGroupData, pageSize * (pageIndex + 1), 0L);
                        }
                        break;
                    case Media:
                    case Module:
                        items = appContext.repository.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0L);
                        break;
                    case All:
                        items = appContext.repository.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.repository.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0L);
                        break;
                    // A preview link is parsed as RSS first, then as Atom, then as RDF, each tried
                    // only if the previous one failed; a success records which format matched.
                    case Preview:
                        Feed source = new Feed();
                        source.setLink(previewLink);

                        try {
                            RssParser rssParser = new RssParser(appContext);
                            ParseResult result = rssParser.parse(source);
                            if (result !=null && result.getStatus() == ParseStatus.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (result ==null || result.getStatus() == ParseStatus.Failed) {
                                AtomParser alternativeParser = new AtomParser(appContext);
                                result = alternativeParser.parse(source);
                                if (result !=null && result.getStatus() == ParseStatus.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result ==null || result.getStatus() == ParseStatus.Failed) {
                                RdfParser alternativeParser = new RdfParser(appContext);
                                result = alternativeParser.parse(source);
                                if (result !=null && result.getStatus() == ParseStatus.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (result !=null && result.getStatus() != ParseStatus.Failed && result.getFeed() !=null && result.getFeed().getFeedItems() !=null) {
                                // A NoChange result returns before any items are set and before
                                // the header is added.
                                if (result.getStatus() == ParseStatus.NoChange) {
                                    return null;
                                }

                                items = result.getFeed().getFeedItems();
                                // The preview gets a throwaway module and a feed with id -1,
                                // registered in the shared feed map, and its items get ids
                                // counting from 0 in feed order.
                                module = new Module();
                                Feed previewFeed = new Feed();
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if (previewImages !=null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedRegistry.feedsById.put(previewFeed.getFeedId(), previewFeed);
                                long id = 0L;

                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(id);
                                    appContext.syncManager.prepareFeedItem(previewFeed, item);
                                    ++id;
                                }

                                appContext.syncManager.prepareFeedItems(items, false);
                                break;
                            }
                            // A failed or empty parse returns with items still null.
                            return null;
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                }

                // An empty list stands in for null, so the header can always be inserted.
                if (items == null) {
                    items = new ArrayList<>();
                }

                // The count is taken before any null slots or the header are added.
                loadedCount = items.size();
                if (items !=null) {
                    for (FeedItem fi : items) {
                        fi.setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.inlineSlotsDisabled) {
                    insertPlaceholders(items, false, false);
                }

                // The header null at index 0 means an empty result still has one entry, which is
                // why onPostExecute tests for a count of 1.
                items.add(0, null);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                scheduleRefreshStop();
                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // An attached adapter gets the new items directly; otherwise updateLayout builds
                // one for the current layout.
                if (adapter !=null && recyclerView.getAdapter() !=null) {
                    adapter.setItems(items);
                } else {
                    updateLayout(true, items, false, false);
                }

                // A count of 1 means only the header, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Clearing the field lets the next refreshFeeds start.
            refreshTask = null;
        }
    }

    /**
     * Flips the read flag of one item in memory and in the repository, then rebinds that row.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.repository.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.repository.updateRead(item, true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            scheduleRefreshStop();
            adapter.updateItem(item);
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Implemented by the host activity, which onAttach checks; it receives everything needed to
     * open the items and page further.
     */
    public interface OnItemOpenListener {
        void onOpenFeedItems(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

    /**
     * Deletes a given list of items or, when none is given, every deletable item in the current
     * view, then reloads; with showUndo set it offers a snackbar undo.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public List<FeedItem> items;
        public List<FeedItem> loaded;
        public boolean readOnly;
        public boolean itemsProvided;
        public int deletedCount = 0;

        /**
         * A null list means the items are chosen in doInBackground; the flag keeps a provided list
         * from being queried again.
         */
        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean readOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                itemsProvided = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                itemsProvided = true;
            }
        }

        /**
         * Undo runs a second task over the same items with showUndo false, which passes false to
         * setItemsDeleted and only reloads afterwards.
         */
        private void undo(View view) {
            new DeleteItemsTask(items, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefreshDelayed();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Up to 50000 rows of the current view are loaded so that the filter below sees
                // the whole view.
                if (!itemsProvided) {
                    switch (displayType) {
                        case Download:
                            loaded = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                        case FeedQuery:
                            loaded = appContext.feedRegistry.getFeedQueryItems(module, 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = (new Gson()).fromJson(module.getJsonData(), FeedGroupData.class);
                            if ((feedGroupData !=null) && (feedGroupData.feedIds !=null) && (feedGroupData.feedIds.size() > 0)) {
                                loaded = appContext.repository.getFeedGroupItems(feedGroupData, 50000L, 0L);
                            }
                            break;
                        case Media:
                        case Module:
                            loaded = appContext.repository.getModuleFeedItems(moduleId, 50000L, 0L);
                            break;
                        case All:
                            loaded = appContext.repository.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            loaded = appContext.repository.searchFeedItems(searchTerm, 50000L, 0L);
                    }

                    for (FeedItem item : loaded) {
                        // Starred items are never removed, read-only mode keeps unread items, and
                        // feeds whose metadata forbids deleting are skipped; feeds without
                        // metadata can be deleted.
                        if ((!readOnly || item.getIsRead()) && !item.getIsStar()) {
                            MetadataModuleFeed metadataModuleFeed = appContext.feedRegistry.metadataFeedsById.get(item.getFeed().getFeedId());
                            if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                                items.add(item);
                            }
                        }
                    }
                }

                if (items !=null) {
                    // The repository returns the count shown in the snackbar.
                    deletedCount = appContext.repository.setItemsDeleted(items, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // The undo path reloads, refreshes the navigation and offers undo for six seconds.
                if (showUndo) {
                    refreshFeeds();
                    scheduleRefreshStop();
                    mainActivity.refreshNavigation();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted),
                            6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> undo(view));
                    snackbar.show();
                    mainActivity.updateBottomBar();
                } else {
                    refreshFeeds();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }
    }

    /**
     * Deletes one item unless its feed's metadata forbids it, then removes it from the list at
     * once or reloads, depending on showUndo.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem item;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        /**
         * Undo reruns this task for the same item with showUndo false, which passes false to
         * setItemDeleted and reloads the list after a delay.
         */
        private void undo(View view) {
            new DeleteItemTask(this.item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedRegistry.metadataFeedsById.get(item.getFeed().getFeedId());
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.repository.setItemDeleted(item, showUndo);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            if (showUndo) {
                // The item is removed from the adapter and then from the adapter's item list.
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedRegistry != null && items != null) {
                    items.remove(item);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                        "1 " + getResources().getString(R.string.deleted),
                        6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, view -> undo(view));
                snackbar.show();
                mainActivity.updateBottomBar();
            } else {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FeedArticleListFragment.this.refreshFeeds();
                    }
                }, 500L);
            }

            scheduleRefreshStop();
            mainActivity.refreshNavigation();
        }
    }

    /**
     * Finds the module that owns an item's feed and asks the activity to open it.
     */
    public class LoadModuleTask extends BackgroundTask<Void, Void, Void> {
        public final int position;

        /**
         * This field shadows the fragment's module; only the module found for the item is opened.
         */
        public Module module;

        public LoadModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefreshDelayed();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item !=null && item.getFeed() !=null) {
                    Feed feed = FeedArticleListFragment.this.feedsById.get(item.getFeed().getFeedId());
                    if (feed !=null) {
                        this.module = FeedArticleListFragment.this.appContext.repository.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (module !=null) {
                    // Nothing opens when the item, its feed or the module could not be found.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception e) {
               ErrorLogger.log(e);
            }

        }
    }

    /**
     * Flips the star of one item; starring can also mark the item unread when the preference asks
     * for it.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshDelayed();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                if (item ==null) {
                    return null;
                }

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.repository.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.repository.updateStar(item.getFeedItemId(), true);
                    // Only starring, not unstarring, applies the mark-unread preference.
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.repository.updateRead(item, false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            scheduleRefreshStop();
            adapter.updateItem(item);
        }
    }

    /**
     * Unsubscribes the module, runs the repository clean-up, and then leaves the screen by popping
     * the back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            appContext.repository.setModuleSubscribed(moduleId, false);
            appContext.repository.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (isAdded()) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

        }
    }

    /**
     * Reloads the items already shown from the repository and copies changes into the same
     * objects, so rows keep their positions and no requery or respacing happens.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The repository reloads the adapter's current list; the results are indexed by id
                // for the comparison below.
                this.items = appContext.repository.reloadFeedItems(adapter.getItems());
                this.itemsById = new Hashtable<>();
                for (FeedItem loadedItem : this.items) {
                    this.itemsById.put(loadedItem.getFeedItemId(), loadedItem);
                }

                for(int i = 0; i < adapter.getItemCount(); ++i) {
                    FeedItem item = adapter.getItem(i);
                    // Header and slot rows, and items with negative ids, are skipped.
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                        FeedItem newItem = this.itemsById.get(item.getFeedItemId());
                        // Changes are applied to the existing objects, and the flag makes
                        // onPostExecute redraw only when something actually changed.
                        if (newItem != null && !newItem.compare(item, appContext)) {
                            item.applyChange(newItem);
                            this.changed = true;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                scheduleRefreshStop();
                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // A single notifyDataSetChanged covers every patched row.
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();

                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With an existing layout manager this only refreshes the background.
                updateLayout(false, null, false, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Clearing the field lets the next reloadItems start.
            reloadTask = null;
        }
    }
}
