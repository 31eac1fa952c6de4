/*
 * Lists forum statistics by passing "statistics" as the list kind to ForumListActivity's loader.
 */
package com.appyet.activity.forum;

import kasal.photo.news.R;

public class ForumStatisticsActivity extends ForumListActivity {
    @Override
    public String what() {
        return "statistics";
    }

    @Override
    public CharSequence title() {
        return getString(R.string.statistics);
    }
}
