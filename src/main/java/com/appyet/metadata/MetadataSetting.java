/*
 * Global feature switches, a search mode and a default layout from the configuration.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public int SearchMode;
    public String DefaultLayout;
}
