/*
 * Lists the forum's people, using "people" as the list kind for ForumListActivity's loader.
 */
package com.appyet.activity.forum;

import kasal.photo.news.R;

public class ForumPeopleActivity extends ForumListActivity {
    @Override
    public String what() {
        return "people";
    }

    @Override
    public CharSequence title() {
        return getString(R.string.people);
    }
}
