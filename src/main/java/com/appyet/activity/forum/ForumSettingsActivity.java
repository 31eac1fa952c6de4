package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.core.model.forum.ForumAccount;
import app.core.util.ErrorLogger;

import kasal.photo.news.R;

public class ForumSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ForumListActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_settings);
        ApplicationContext context = (ApplicationContext) getApplicationContext();
        ForumAccount account = context.forumManager.getForum(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        String address = "";
        try {
            address = context.forumManager.getForumUrl(account.moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText((account.forumInfo != null ? account.forumInfo.name : getString(R.string.forum)) + "\n" + address + "\n"
                + (account.isSignedIn() ? getString(R.string.forum_signed_in_as, account.user.userName) : getString(R.string.forum_not_signed_in)));
        setContentView(text);
    }
}
