/*
 * Lists the forum's messages by passing "messages" as the list kind to ForumListActivity's loader.
 */
package com.appyet.activity.forum;

import kasal.photo.news.R;

public class ForumMessageActivity extends ForumListActivity {
    @Override
    public String what() {
        return "messages";
    }

    @Override
    public CharSequence title() {
        return getString(R.string.messages);
    }
}
