package app.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.StringRes;

import control.AllowedFeatures;
import control.Control;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.persistent.AppConfig;
import app.shared.persistent.MiscUrlStorage;
import app.shared.web.WebAppParams;
import api.LinkType;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * Helpers that open FAQ and web app pages and bind FAQ links to views.
 */
public abstract class LinksUtils2 {
    /**
     * Called on FAQ icon click
     */
    public static void openFaqOnClick(final String url, final Integer titleId, final boolean ignoreLocalize, final View v) {
        String title = null;
        if (titleId != null) {
            title = AndroidResources.getString(titleId);
        }
        openFaqPage(url, title, ignoreLocalize);
    }

    /**
     * Opens FAQ details page in embedded web browser in corresponding activity intent.
     *
     * @param url  FAQ article url (or part of it).
     * @param titleId     FAQ article title identifier.
     */
    public static void openFaqByIndex(final String url, @StringRes final int titleId) {
        // A titleId of 0 means no title.
        final String title = titleId == 0 ? null : AndroidResources.getString(titleId);
        openFaq(url, title);
    }

    /**
     * Opens FAQ details page in embedded web browser in corresponding activity intent.
     *
     * @param url  FAQ article url (or part of it).
     * @param title     FAQ article title.
     */
    static public void openFaq(final String url, final String title) {
        openFaqPage(url, title, false);
    }

    /**
     * Opens FAQ details page in embedded web browser in corresponding activity intent.
     *
     * @param  url  FAQ article url (or part of it).
     * @param  title     FAQ article title.
     */
    static public void openFaqPage(final String url, final String title, final boolean ignoreLocalize) {

        // Needs a current activity to start the screen; without one the request is only logged.
        final Activity activity = AppServices.currentActivity();
        if (activity != null) {
            startFaqActivity(activity, url, title, ignoreLocalize);
        }
        else {
            MessageUtils.logError("LinksUtils.openFAQ Failed to open FAQ page '" + url + "' due absent activity");
        }
    }

    /**
     * Returns FAQ article tag.
     */
    public static String getFaqTag() {
        return AllowedFeatures.isNonStandardBuild() ? "alvonor_fxconv" : "fxconv_impact";
    }

    /**
     * Returns global FAQ url
     */
    static public String getFaqUrl() {
        // A configured FAQ base url (AppConfig BASE_URL_faq) takes priority; otherwise the stored
        // misc url, or the built-in default.
        String url = AppConfig.instance.getBaseUrl(LinkType.faq);
        if (CoreUtils.isEmpty(url)) {
            url = LinksUtils.getUrlOrFallback(MiscUrlStorage.getFaqUrl(), "https://www.trading.example/portal.proxy/v1/portal/faq/tag/");
        }

        return url;
    }

    /**
     * Start activity that shows FAQ page in web view.
     */
    public static void startFaqActivity(Context ctx, String url, String title, boolean ignoreLocalize) {
        final Intent intent = createFaqIntent(ctx, url, title, null, ignoreLocalize);
        ctx.startActivity(intent);
    }

    /**
     * Intent for creation activity that renders Web App page
     */
    static public Intent createWebAppIntent(final Context ctx, final String url, final String title,
            final List displayRules, final Map<String, String> params) {
        Intent intent = new Intent(ctx, AppServices.screens().webAppActivity());
        WebAppParams webAppParams = new WebAppParams()
            .setBaseUrl(url)
            .setTitle(title)
            .setDisplayRules(displayRules)
            .setUriQuery(params);
        intent.putExtra("sab.gt.activity.webapp.url.data", webAppParams);
        return intent;
    }

    /**
     * Intent for creation activity that renders page
     */
    static public Intent createFaqIntent(final Context ctx, final String relUrl, final String title,
            final List displayRules) {
        return createFaqIntent(ctx, relUrl, title, displayRules, false);
    }

    /**
     * Intent for creation activity that renders page
     */
    static public Intent createFaqIntent(final Context ctx, final String relUrl, final String title,
            final List displayRules, final boolean ignoreLocalize) {
        // Returns null when no FAQ base url is available, so callers of this method must handle a
        // null intent.
        final String baseUrl = getFaqUrl();

        if (CoreUtils.isNotEmpty(baseUrl)) {
            Intent intent = new Intent(ctx, AppServices.screens().webAppActivity());
            WebAppParams webAppParams = new WebAppParams()
                .setBaseUrl(baseUrl)
                .setRelUrl(relUrl)
                .setTitle(title)
                .setDisplayRules(displayRules);
            intent.putExtra("sab.gt.activity.webapp.url.data", webAppParams);
            // The ignoreLocalize flag travels under the "transparent" extra key.
            intent.putExtra("sab.gt.activity.transparent", ignoreLocalize);
            return intent;
        }
        else {
            MessageUtils.logError("'" + "faq_tag" + "'" + " misc url is missing"
                    + " using! Couldn't open FAQ page for '" + relUrl + "' tag.");
        }

        return null;
    }

    /**
     * Make given view clickable if predicate test approves it, hide it otherwise
     */
    public static void setClickIfAllowed(final View v, final Predicate pred, final View.OnClickListener listener) {
        if (v != null) {
            // The predicate is tested with null, so it must not depend on its argument.
            if (pred.test(null)) {
                v.setOnClickListener(listener);
            }
            else {
                BaseUIUtil.setVisibleOrGone(v, false);
            }
        }
    }

    /**
     * Ignores its argument; FAQ links are allowed whenever the build is not a mobile build.
     */
    public static final Predicate loggedOutPredicate = v -> isFaqLinkAllowed(v);

    public static boolean isFaqLinkAllowed(final Object target) {
        return !Control.isMobileBuild();
    }

    /**
     * Makes the view open the FAQ page on click, or hides it when FAQ links are not allowed.
     */
    public static void bindFaqLink(final View v, final String url) {
        bindFaqLink(v, url, null);
    }

    /**
     * Makes the view open the FAQ page on click, or hides it when FAQ links are not allowed.
     */
    public static void bindFaqLink(final View v, final String url, final Integer title) {
        bindFaqLink(v, url, title, false);
    }

    /**
     * Makes the view open the FAQ page on click, or hides it when FAQ links are not allowed.
     */
    public static void bindFaqLink(final View v, final String url, final Integer title, final boolean ignoreLocalize) {
        setClickIfAllowed(v, loggedOutPredicate, v1 -> openFaqOnClick(url, title, ignoreLocalize, v1));
    }
}
