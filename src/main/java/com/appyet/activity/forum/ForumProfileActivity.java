/*
 * Shows a user's forum profile: the list request carries the user id as userId, and the title is
 * the user name when one is given.
 */
package com.appyet.activity.forum;

import kasal.photo.news.R;

public class ForumProfileActivity extends ForumListActivity {
    @Override
    public String what() {
        return "profile";
    }

    @Override
    public CharSequence title() {
        return getIntent().hasExtra("ARG_USER_NAME") ? getIntent().getStringExtra("ARG_USER_NAME") : getString(R.string.profile);
    }

    @Override
    public String[] args() {
        return new String[]{"userId", getIntent().getStringExtra("ARG_USER_ID")};
    }
}
