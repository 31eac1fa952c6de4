/*
 * Lists the forum's conversations by passing "conversations" as the list kind to
 * ForumListActivity's loader.
 */
package com.appyet.activity.forum;

import kasal.photo.news.R;

public class ForumConversationActivity extends ForumListActivity {
    @Override
    public String what() {
        return "conversations";
    }

    @Override
    public CharSequence title() {
        return getString(R.string.conversations);
    }
}
