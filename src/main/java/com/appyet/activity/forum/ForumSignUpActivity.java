/*
 * Reuses the sign-in form to register: the email field is shown, and signIn first registers the
 * account, then logs in with the same credentials.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import java.io.IOException;

import kasal.photo.news.R;

public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public int titleRes() {
        return R.string.sign_up;
    }

    @Override
    public int signIn(String userName, String password, String email) throws IOException {
        // A failed registration stops before login, and a failed login after it reports the
        // sign-in error.
        if (!context.forumManager.register(account.moduleId, userName, password, email))
            return R.string.forum_sign_up_failed;
        return super.signIn(userName, password, email);
    }
}
