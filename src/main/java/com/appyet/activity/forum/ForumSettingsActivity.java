/*
 * Shows an empty, themed screen titled with the forum settings string; the theme is applied before
 * super.onCreate, as in ForumListActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kasal.photo.news.R;

/** The forum's settings: a plain screen, since the forum has none to show yet. */
public class ForumSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ForumListActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_settings);
    }
}
