/*
 * Base screen for the read-only forum lists: a subclass names the list kind and the title, and may
 * add key/value arguments. onCreate applies the theme, reads the module id from the intent and
 * starts a LoadTask. The task asks the forum manager for rows off the main thread and binds them
 * to a two-line list. Loading, failure and an empty result are all reported in one status line.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import java.util.List;
import java.util.Map;

import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;

import kasal.photo.news.R;

public abstract class ForumListActivity extends AppCompatActivity {
    public ApplicationContext context;
    public long moduleId;
    public ListView listView;
    public TextView statusText;
    public ProgressBar progressBar;
    public LoadTask loadTask;

    public abstract String what();

    public abstract CharSequence title();

    /**
     * Arguments are flat key/value pairs, such as {"q", query}; the default adds none.
     */
    public String[] args() {
        return new String[0];
    }

    public static void applyTheme(Activity activity) {
        ApplicationContext context = (ApplicationContext) activity.getApplicationContext();
        activity.setTheme(context.themeManager.isDarkTheme() ? R.style.Theme_MaterialComponents
                : R.style.Theme_MaterialComponents_Light_DarkActionBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views are inflated
        // with it.
        applyTheme(this);
        super.onCreate(savedInstanceState);
        context = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_list);
        setTitle(title());
        listView = findViewById(R.id.forum_list);
        statusText = findViewById(R.id.forum_status);
        progressBar = findViewById(R.id.forum_progress);
        loadTask = new LoadTask();
        loadTask.execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, List<Map<String, String>>> {
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.forum_loading);
        }

        @Override
        public List<Map<String, String>> doInBackground(Void... params) {
            try {
                return context.forumManager.list(moduleId, what(), args());
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Null marks a failure, kept apart from an empty list, which means success with no
                // rows.
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Map<String, String>> rows) {
            // Skips view updates once the activity is closing, since the task can outlive it.
            if (isFinishing() || isDestroyed())
                return;
            progressBar.setVisibility(View.GONE);
            if (rows == null) {
                statusText.setText(R.string.forum_list_failed);
                return;
            }
            if (rows.isEmpty())
                statusText.setText(R.string.forum_list_empty);
            else
                statusText.setVisibility(View.GONE);
            // Only the title and subtitle keys of each row are shown, as the two text lines; other
            // keys are ignored.
            listView.setAdapter(new SimpleAdapter(ForumListActivity.this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"title", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }
}
