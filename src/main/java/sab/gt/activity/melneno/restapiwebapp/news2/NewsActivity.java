/*
 * Hosts a news web app fragment: the internal-build fragment or the regular NewsFragment. The
 * intent extras are handed to that fragment as its arguments. openInRoot() decides both whether
 * the screen is a navigation root and which title layout it uses. A hideToolbar display flag in
 * the launch params makes the window fullscreen before the parent's onCreate runs.
 */
package sab.gt.activity.melneno.restapiwebapp.news2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import control.AllowedFeatures;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.app.R;
import sab.gt.impact.webdrv.restapiwebapp.news2.ImpactNewsFragment;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;
import app.shared.web.WebPageFlag;

public class NewsActivity extends RestWebAppActivity<BaseNewsFragment> {

    /**
     * The params travel under the web app URL data extras key, which WebHtmlUtil.getWebAppUrlData
     * reads back in onCreateGuarded.
     */
    public static Intent getStartIntent(Context context, WebAppParams params) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("sab.gt.activity.webapp.url.data", params);
        return intent;
    }
    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public BaseNewsFragment createFragment() {
        BaseNewsFragment fragment = AllowedFeatures.isInternalBuild()
                ? new ImpactNewsFragment()
                : new NewsFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean showFeedbackButton() { return false; }

    @Override
    public int customTitleLayoutId() {
        // Root screens get the default title layout, and all others get the _back variant.
        return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        refreshToolbar();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        WebAppParams params = WebHtmlUtil.getWebAppUrlData(getIntent().getExtras());
        // The flag is applied before super.onCreateGuarded runs. Null params, or params without
        // the flag, keep the normal window.
        if (params != null && WebPageFlag.containsFlag(WebPageFlag.hideToolbar, params.getDisplayRules())) {
            setFeatureFullscreen();
        }
        super.onCreateGuarded(savedInstanceState);
    }
}
