/*
 * Shared fragment logic for settings web apps: it resolves the current lens from the init data's
 * code name, fixes the web app type, and builds a title from the hosted page or the lens.
 */
package sab.gt.activity.melneno.restapiwebapp.lens.settings;

import webapp.nativebridge.BaseNativeWebFragment;

import app.activity.base.ToolbarHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.web.Lens;

import webdriver.WebAppType;

public abstract class BaseLensSettingsWebAppFragment<SubsT extends BaseNativeWebFragment> extends RestWebAppFragment<SubsT>
{

    public Lens getCurrentLens()
    {
        // This may return null; getTitle guards against that.
        return Lens.byCodeName(webappInitData().getLensCodeName());
    }

    @Override
    public WebAppType webappType()
    {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String getTitle()
    {
        // The page's own title is preferred. If it is null, the lens settings title is used, and
        // an empty string when no lens resolves.
        BaseNativeWebFragment subs = (BaseNativeWebFragment) getSubscription();
        String title = subs != null ? subs.getTitleText() : null;
        Lens lens = getCurrentLens();
        if (title == null)
        {
            title = lens != null ? lens.settingsTitle() : "";
        }

        return title;
    }

    public void setupTitle(String title)
    {
        // When no toolbar host is available, the title is silently dropped.
        ToolbarHost toolbar = twsToolbarAccessor();
        if (toolbar != null)
        {
            toolbar.setTitle(title, getTitleView());
        }
    }
}
