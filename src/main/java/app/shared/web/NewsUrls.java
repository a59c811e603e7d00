package app.shared.web;

import app.shared.activity.login.NewsLoginConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;

/**
 * The news (News2) REST base url: taken from the links service at login (LoginSubscription.loadNewsBaseUrl),
 * kept for this login and in the user's settings.
 */
public final class NewsUrls {
    private NewsUrls() {
    }

    public static void setBaseUrl(String url) {
        NewsLoginConfig.setBaseUrl(url);
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setNewsBaseUrl(url);
        }
    }
}
