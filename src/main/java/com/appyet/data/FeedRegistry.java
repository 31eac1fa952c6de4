/*
 * Caches loaded feeds and metadata feeds by id, and turns a FeedQuery module into the SQL where
 * clause its metadata gives. Repository uses that clause both to list the module's items and to
 * count the unread ones.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last loaded, and the items of FeedQuery modules. */
public class FeedRegistry {
    public final ApplicationContext context;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedRegistry(ApplicationContext context) {
        this.context = context;
    }

    /** The items that the module's Query (from the metadata) selects. */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        // Items come from getFeedItemsWhere with no id list, so only the metadata clause plus
        // Repository's usual filters apply.
        String query = getQuery(module);
        // A module without a query gets an empty list rather than every item.
        return query == null ? new ArrayList<FeedItem>() : context.repository.getFeedItemsWhere(query, null, limit, offset);
    }

    public String getQuery(Module module) {
        // Matching goes by Guid, not by the stored ModuleId: a SQL entry applies when its ModuleId
        // names a metadata module whose Guid equals the stored module's. The first match in
        // MetadataModuleFeedSqls order wins, and the result is null when nothing matches.
        for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : context.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return sql.Query;
                }
            }
        }
        return null;
    }
}
