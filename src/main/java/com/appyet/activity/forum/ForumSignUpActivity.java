package com.appyet.activity.forum;

import java.io.IOException;

import kasal.photo.news.R;

public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    public int layoutRes() {
        return R.layout.forum_sign_up;
    }

    @Override
    public int titleRes() {
        return R.string.sign_up;
    }

    @Override
    public int signIn(String userName, String password, String email) throws IOException {
        if (!context.forumManager.register(account.moduleId, userName, password, email))
            return R.string.forum_sign_up_failed;
        return super.signIn(userName, password, email);
    }
}
