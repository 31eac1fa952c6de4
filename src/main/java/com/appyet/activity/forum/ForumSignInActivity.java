/*
 * Collects a user name and password, checks them with the forum manager on a background task, and
 * closes with RESULT_OK on success. submit validates the input and locks the button, the task
 * calls signIn, and onPostExecute either shows an error or records the credentials and finishes.
 * titleRes and signIn are hooks, so a subclass can reuse the form for a different request.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import java.io.IOException;

import app.core.helper.BackgroundTask;
import app.core.model.forum.ForumAccount;
import app.core.util.ErrorLogger;

import kasal.photo.news.R;

public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext context;
    public ForumAccount account;
    public EditText userNameEdit;
    public EditText passwordEdit;
    public EditText emailEdit;
    public TextView errorText;
    public Button submitButton;
    public ProgressBar progressBar;

    public int titleRes() {
        return R.string.sign_in;
    }

    /**
     * Returns 0 on success or the string resource of the error to show; the email is unused here,
     * and only sign-up reads it.
     */
    public int signIn(String userName, String password, String email) throws IOException {
        return context.forumManager.login(userName, password) ? 0 : R.string.forum_sign_in_failed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ForumListActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        context = (ApplicationContext) getApplicationContext();
        // The account is looked up by the module id from the intent, or 0 when the extra is
        // missing.
        account = context.forumManager.getForum(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        setContentView(R.layout.forum_sign_in);
        setTitle(titleRes());
        userNameEdit = findViewById(R.id.forum_user_name);
        passwordEdit = findViewById(R.id.forum_password);
        emailEdit = findViewById(R.id.forum_email);
        errorText = findViewById(R.id.forum_error);
        progressBar = findViewById(R.id.forum_progress);
        submitButton = findViewById(R.id.forum_submit);
        submitButton.setText(titleRes());
        submitButton.setOnClickListener(v -> submit());
    }

    public void submit() {
        String userName = userNameEdit.getText().toString().trim();
        // The password is taken as typed, while the user name and email are trimmed, so " bob "
        // signs in as "bob".
        String password = passwordEdit.getText().toString();
        String email = emailEdit.getText().toString().trim();
        // Empty required fields are rejected before any request is made.
        if (userName.isEmpty() || password.isEmpty()) {
            showError(R.string.forum_fill_in);
            return;
        }
        errorText.setVisibility(View.GONE);
        // The button stays disabled while the task runs, so one tap sends one request.
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... params) {
                try {
                    return signIn(userName, password, email);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // Any failure, network or otherwise, becomes the generic server error message.
                    return R.string.forum_server_error;
                }
            }

            @Override
            public void onPostExecute(Integer error) {
                if (isFinishing() || isDestroyed())
                    return;
                submitButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // Zero means success; any other value is a string resource to show.
                if (error != 0) {
                    showError(error);
                    return;
                }
                context.preferences.setForumUserName(account, userName);
                context.preferences.setForumPassword(account, password);
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    public void showError(int messageRes) {
        errorText.setText(messageRes);
        errorText.setVisibility(View.VISIBLE);
    }
}
