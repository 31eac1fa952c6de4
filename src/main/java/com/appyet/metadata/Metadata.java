/*
 * Root of the parsed configuration. Repository.seed stores its modules and feeds, and
 * FeedRegistry.getQuery reads its feed SQL.
 */
package com.appyet.metadata;

import java.util.List;

/** The app's configuration, read from assets/metadata.json. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
