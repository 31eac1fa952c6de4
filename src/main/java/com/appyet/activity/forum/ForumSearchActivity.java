/*
 * Shows forum search results for the query in ARG_SEARCH_QUERY, which is sent as the q argument
 * and appended to the search title after a colon.
 */
package com.appyet.activity.forum;

import kasal.photo.news.R;

public class ForumSearchActivity extends ForumListActivity {
    @Override
    public String what() {
        return "search";
    }

    @Override
    public CharSequence title() {
        return getString(R.string.search) + ": " + getIntent().getStringExtra("ARG_SEARCH_QUERY");
    }

    @Override
    public String[] args() {
        return new String[]{"q", getIntent().getStringExtra("ARG_SEARCH_QUERY")};
    }
}
