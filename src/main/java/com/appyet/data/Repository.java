/*
 * Keeps modules, their feeds and feed items in one SQLite database, seeded once from metadata and
 * then changed by feed syncs and user actions. Every item read goes through query or select, which
 * add the deleted, hide-read and subscription filters and the chosen sort, and attach each item's
 * Feed. Subscription is only a flag: unsubscribed modules stay stored, with their feeds and items
 * hidden from every list and count until cleanUp deletes them. Where clauses are built as strings
 * with ? marks matched to args arrays, so the two must stay in step.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.feed.model.FeedGroupData;

/** The app's SQLite store: modules, feeds and their items. */
public class Repository extends SQLiteOpenHelper {
    /**
     * Indexed by the sort-order preference; query falls back to index 0 for any value outside 0 to
     * 2, so a stored 5 sorts by PubDate DESC.
     */
    private static final String[] SORT_ORDERS = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE ASC"};
    public final ApplicationContext context;

    public Repository(ApplicationContext context) {
        // Version 1 with an empty onUpgrade: onCreate runs only when the file does not exist, so
        // changing the tables needs a higher version and upgrade steps.
        super(context, "news.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IsSubscribed defaults to 1, so seeded modules start subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, Description TEXT, FeedType TEXT)");
        // The UNIQUE (FeedId, UniqueKey) pair is what lets saveFeed skip items already stored.
        // SQLite treats NULLs as distinct, so two items with a null UniqueKey never clash, and
        // AUTOINCREMENT keeps the ids of deleted rows from being reused.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, Link TEXT, Description TEXT, UniqueKey TEXT, EnclosureLink TEXT, EnclosureType TEXT, Thumbnail TEXT, Author TEXT, PubDate INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, UniqueKey))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** On first start, the store takes the modules and feeds of the app's metadata. */
    public void seed(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any module row means seeding has already run, so later metadata changes add nothing to
        // an existing store.
        if (count("SELECT COUNT(*) FROM Module", new String[0]) > 0) {
            return;
        }
        // Runs in one transaction so a failure leaves no half-seeded store: an exception skips
        // setTransactionSuccessful, and endTransaction then rolls back.
        db.beginTransaction();
        try {
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                // Metadata ids are kept as primary keys, so the ModuleId values copied into Feed
                // rows point at these modules.
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Layout", m.Layout);
                v.put("JsonData", m.JsonData);
                db.insert("Module", null, v);
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("FeedId", f.Id);
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", f.Link);
                v.put("FeedType", f.FeedType);
                // insert returns -1 rather than throwing when a row is rejected, so one clashing
                // entry does not stop the seed.
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Modules

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Only subscribed modules, in id order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        // Reads the row whether or not the module is subscribed; the result is null for an absent
        // id.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            return c.moveToNext() ? readModule(c) : null;
        }
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        ContentValues v = new ContentValues();
        v.put("IsSubscribed", subscribed ? 1 : 0);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the feeds and items of modules that are no longer subscribed. */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Items are deleted first because the next statement removes the Feed rows this subquery
        // reaches them through.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)");
    }

    private Module readModule(Cursor c) {
        Module m = new Module();
        // getColumnIndexOrThrow fails at once if a column is missing from SELECT *, instead of
        // reading a wrong index.
        m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        m.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        m.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        m.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        m.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        m.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        return m;
    }

    // Feeds

    public List<Feed> getFeeds() {
        // The condition 1 = 1 lets getFeedsWhere append its AND clauses without a filter of its
        // own.
        return getFeedsWhere("1 = 1", new String[0]);
    }

    public List<Feed> getModuleFeeds(Long moduleId) {
        return getFeedsWhere("ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Feed> getFeedsWhere(String where, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        // Keeps only feeds of subscribed modules. where must be a complete condition, since AND is
        // appended to it.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed WHERE " + where + " AND ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1) ORDER BY FeedId", args)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                f.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                f.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                f.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                f.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // valueOf throws IllegalArgumentException for a stored name that is not in
                // FeedTypeEnum; a NULL column stays null.
                f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Stores a synced feed's details and its new items; items already stored (same unique key) are kept as they are. */
    public int saveFeed(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        db.beginTransaction();
        try {
            ContentValues fv = new ContentValues();
            // Only non-null details overwrite the row, so a sync that lacks a title keeps the
            // seeded one. When nothing is set the update is skipped, because update rejects empty
            // ContentValues.
            if (feed.getTitle() != null) fv.put("Title", feed.getTitle());
            if (feed.getImageLink() != null) fv.put("ImageLink", feed.getImageLink());
            if (feed.getDescription() != null) fv.put("Description", feed.getDescription());
            if (fv.size() > 0) db.update("Feed", fv, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
            for (FeedItem item : items) {
                ContentValues v = new ContentValues();
                // Read, star, deleted and position are left out, so new rows take the column
                // defaults (0, or NULL for the position).
                v.put("FeedId", feed.getFeedId());
                v.put("Title", item.getTitle());
                v.put("Link", item.getLink());
                v.put("Description", item.getDescription());
                v.put("UniqueKey", item.getUniqueKey());
                v.put("EnclosureLink", item.getEnclosureLink());
                v.put("EnclosureType", item.getEnclosureType());
                v.put("Thumbnail", item.getThumbnail());
                v.put("Author", item.getAuthor());
                v.put("PubDate", item.getPubDate());
                v.put("EnclosureDuration", item.getEnclosureDuration());
                // CONFLICT_IGNORE returns -1 for a row that the UNIQUE pair rejects, so added
                // counts only new items: 20 fetched items with 15 already stored gives 5.
                if (db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    added++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    // Items

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // Items of every feed whose ModuleId is this module, with query's hide-read, deleted and
        // sort rules added.
        return query("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return query("1 = 1", new String[0], limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        // One ? per group feed id; an empty group gives IN (), which SQLite accepts and which
        // matches nothing.
        return query("FeedId IN (" + placeholders(data.feedIds.size()) + ")", strings(data.feedIds), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound, not spliced into the SQL, but % and _ inside it still act as LIKE
        // wildcards, so "a_c" matches "abc".
        String like = "%" + term + "%";
        return query("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** Items that match a where clause of the app's own (metadata or list), limited to the given ids when there are any. */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        if (ids == null) {
            // where is spliced in as SQL text. The parentheses keep an OR inside it from binding
            // looser than the ANDs appended after it, so "A OR B" cannot turn into "A OR (B AND
            // IsDeleted = 0)".
            return query("(" + where + ")", new String[0], limit, offset);
        }
        return query("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), limit, offset);
    }

    /** Reads the given items again from the store. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) ids.add(item.getFeedItemId());
        }
        // Goes straight to select and skips query, so items now read or deleted still come back,
        // ordered by id. The limit is the id count and items without an id are dropped, so the
        // result can be shorter than the input or in a different order.
        return select("FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), "FeedItemId", ids.size(), 0);
    }

    /** The unread articles that a module lists, or -1 for a module without a count of its own (Download, Forum). */
    public int countUnread(Module module) {
        // A switch on a String throws NullPointerException when Type is null.
        switch (module.getType()) {
            case "Feed":
            case "Media":
                // Feed and Media modules count the items of their own feeds.
                return countUnread("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(module.getModuleId())});
            case "FeedGroup":
                List<Long> feedIds = groupFeedIds(module);
                // FeedGroup counts across the feed ids its JsonData lists, which can belong to
                // other modules.
                return countUnread("FeedId IN (" + placeholders(feedIds.size()) + ")", strings(feedIds));
            case "FeedQuery":
                // FeedQuery counts with the metadata where clause that FeedRegistry.getQuery finds
                // for this module.
                return countUnread(context.feedRegistry.getQuery(module), new String[0]);
            case "All":
                return countUnread("1 = 1", new String[0]);
            default:
                return -1;
        }
    }

    public int countUnread(String where, String[] args) {
        // Unread means not read and not deleted, in subscribed modules only. The where clause is
        // wrapped in parentheses so an OR inside a metadata query stays inside it.
        return count("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND (" + where + ") AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1))", args);
    }

    private static List<Long> groupFeedIds(Module module) {
        // JsonData is parsed again on every call and must hold a FeedGroupData object.
        return new Gson().fromJson(module.getJsonData(), FeedGroupData.class).feedIds;
    }

    private List<FeedItem> query(String where, String[] args, long limit, long offset) {
        // Both preferences are read on every call, so a change takes effect from the next page
        // loaded.
        String hideRead = context.preferences.isHideRead() ? " AND IsRead = 0" : "";
        int sort = context.preferences.getSortOrder();
        // FeedItemId DESC breaks ties in the chosen order, so LIMIT and OFFSET paging stays
        // stable. For example, sort 1 gives "PubDate ASC, FeedItemId DESC".
        return select(where + " AND IsDeleted = 0" + hideRead, args, SORT_ORDERS[sort >= 0 && sort < SORT_ORDERS.length ? sort : 0] + ", FeedItemId DESC", limit, offset);
    }

    private List<FeedItem> select(String where, String[] args, String orderBy, long limit, long offset) {
        // Feeds are loaded once per call into a map, so finding each row's Feed is a lookup rather
        // than a query. getFeeds returns only subscribed feeds, which fits the subscription filter
        // below.
        Hashtable<Long, Feed> feeds = new Hashtable<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        // The subscription filter here applies to every item read, reloadFeedItems included. limit
        // and offset are numbers concatenated into the SQL.
        String sql = "SELECT * FROM FeedItem WHERE " + where + " AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1)) ORDER BY " + orderBy + " LIMIT " + limit + " OFFSET " + offset;
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setUniqueKey(c.getString(c.getColumnIndexOrThrow("UniqueKey")));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
                item.setThumbnail(c.getString(c.getColumnIndexOrThrow("Thumbnail")));
                item.setAuthor(c.getString(c.getColumnIndexOrThrow("Author")));
                int i = c.getColumnIndexOrThrow("PubDate");
                // Nullable columns are checked with isNull first, so a NULL stays null instead of
                // becoming a number.
                item.setPubDate(c.isNull(i) ? null : c.getLong(i));
                i = c.getColumnIndexOrThrow("EnclosureDuration");
                item.setEnclosureDuration(c.isNull(i) ? null : c.getInt(i));
                i = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(c.isNull(i) ? null : c.getInt(i));
                // Only 1 counts as true; the flag columns are NOT NULL with default 0.
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        }
        return items;
    }

    // Changes

    public void updateRead(FeedItem item, boolean read) {
        // Writes one column by id. The FeedItem object itself is not changed, so callers must
        // update its fields themselves.
        update("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void updateStar(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, feedItemId);
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which puts the item back to having no saved position.
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    public void setItemDeleted(FeedItem item, boolean deleted) {
        update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    /**
     * Returns how many rows changed: a null item is skipped and an id without a row adds 0. Each
     * item is a separate update, with no transaction around them.
     */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        int changed = 0;
        for (FeedItem item : items) {
            if (item != null) {
                changed += update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
            }
        }
        return changed;
    }

    /**
     * Null entries are skipped, and each item is written on its own.
     */
    public void markItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null) {
                updateRead(item, true);
            }
        }
    }

    /** Marks read what the module lists: its own feeds' items, or for a feed group those of its feeds. */
    public void markAllReadInModule(Long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup's items belong to other modules' feeds, so they are found through the
        // group's feed ids rather than through ModuleId.
        if ("FeedGroup".equals(module.getType())) {
            List<Long> feedIds = groupFeedIds(module);
            // execSQL binds the Long ids directly as arguments. No deleted or subscription filter
            // is added, so hidden items are marked read too.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(feedIds.size()) + ")", feedIds.toArray());
        } else {
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
        }
    }

    public void markReadByQuery(String query) {
        // query is spliced in as SQL text, with no subscription or deleted filter added.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    private int update(String column, Integer value, Long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Returns the number of rows changed: 1 for a stored id, 0 otherwise.
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private int count(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Returns 0 when the query yields no row.
            return c.moveToNext() ? c.getInt(0) : 0;
        }
    }

    private static String placeholders(int n) {
        StringBuilder s = new StringBuilder();
        // Builds n comma-separated ? marks, so 3 gives "?,?,?" and 0 gives an empty string.
        for (int i = 0; i < n; i++) s.append(i == 0 ? "?" : ",?");
        return s.toString();
    }

    private static String[] strings(List<Long> ids) {
        String[] args = new String[ids.size()];
        // Arguments are bound as decimal text; the INTEGER affinity of the compared column
        // converts them before the comparison.
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(ids.get(i));
        return args;
    }
}
