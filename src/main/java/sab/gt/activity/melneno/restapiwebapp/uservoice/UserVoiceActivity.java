package sab.gt.activity.melneno.restapiwebapp.uservoice;

import android.content.Context;
import android.content.Intent;

import app.shared.web.WebAppParams;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;

/**
 * The feedback (user voice) web app screen.
 */
public class UserVoiceActivity extends RestWebAppActivity<UserVoiceFragment> {

    public static Intent prepareStartIntent(Context context) {
        Intent intent = new Intent(context, UserVoiceActivity.class);
        intent.putExtra("sab.gt.activity.webapp.url.data", new WebAppParams());
        return intent;
    }

    @Override
    public UserVoiceFragment createFragment() {
        UserVoiceFragment fragment = new UserVoiceFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
