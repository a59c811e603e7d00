package app.shared.activity.login;

/**
 * The news (News2) configuration of this login: the REST base url loaded from the links service in this process
 * (NewsUrls.setBaseUrl); null until loaded, so LoginSubscription loads it again when the user's stored one differs.
 */
public final class NewsLoginConfig {
    private static volatile String s_baseUrl;

    private NewsLoginConfig() {
    }

    public static String baseUrl() {
        return s_baseUrl;
    }

    public static void setBaseUrl(String url) {
        s_baseUrl = url;
    }
}
