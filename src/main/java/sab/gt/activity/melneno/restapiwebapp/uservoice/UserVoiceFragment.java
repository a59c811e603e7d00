package sab.gt.activity.melneno.restapiwebapp.uservoice;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import app.uservoice.UserVoiceSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import webdriver.WebAppType;

/**
 * Shows the feedback web app; the page draws its own header (see {@link UserVoiceSubscription}).
 */
public class UserVoiceFragment extends RestWebAppFragment<UserVoiceSubscription> {

    @Override
    public UserVoiceSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams urlParams) {
        return new UserVoiceSubscription(key, urlParams);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "UserVoiceFragment";
    }
}
