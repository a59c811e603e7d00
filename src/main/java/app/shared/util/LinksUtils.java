package app.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.StringRes;

import api.LinkItem;
import api.LinkType;
import control.AllowedFeatures;
import control.Control;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.net.CqeManager;
import app.net.ServiceResponse;
import shared.app.BaseClient;
import shared.app.DeviceInfo;
import app.shared.persistent.MiscUrlStorage;
import app.shared.persistent.AppConfig;
import app.shared.web.WebAppParams;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;
import utils.StringCallback;
import utils.UrlParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Collection of methods for generating links from predefined urls and query params
 * Also includes openUrl helper for opening links.
 */
public abstract class LinksUtils
{
    /**
     * Subclasses still have to supply the success callback; a failure is only logged.
     */
    public abstract static class EmptyStringCallback implements StringCallback{
        @Override
        public void onFailure(String error)
        {
            MessageUtils.logError("Should not be called when fetching Url.");
        }
    }

    /** Receives a requested link: its url, or the key of a static link (a link given by key). */
    public interface LinkCallback {
        void onUrl(String url);

        void onKey(String key);
    }

    /** A LinkCallback that takes both forms in one place: the url, or the static link's key. */
    public abstract static class ResultCallback implements LinkCallback {
        public abstract void onResult(Object link);

        @Override
        public void onUrl(String url) {
            onResult(url);
        }

        @Override
        public void onKey(String key) {
            onResult(key);
        }
    }

    public enum TwsSignupType
    {
        Individual,
        NonIndividual,
        ContinueApplication,
        Unknown,
        Universal
    }

    public static void openSignupPage()
    {
        Map<String, String> urlParams = new HashMap<>();

        // Unknown adds the default URL params, not the signup flags.
        addSignupParams(urlParams, TwsSignupType.Unknown);

        String signUpUrl = MiscUrlStorage.getSignUpUrl();
        // Used when no signup URL has been downloaded.
        String fallbackUrl = "https://signup.platform-site.example/Universal/Application";
        openUrlWithOptions(signUpUrl, fallbackUrl, null, urlParams);
    }

    /**
     * Entries whose callback value is null are skipped; search must not be null, since
     * containsText calls contains on it.
     */
    public static boolean containsAnyLink(List<LinkItem> links, final String search)
    {
        return links
                .stream()
                .map(LinkItem::createRequestCallback)
                .filter(Objects::nonNull)
                .anyMatch(link -> containsText(search, link));
    }

    public static void openUrl(String downloadedUrl, String fallbackUrl)
    {
        openUrlWithOptions(downloadedUrl, fallbackUrl, null, null);
    }

    public static void openWhyUsPage()
    {
        openUrl(MiscUrlStorage.getWhyIbUrl(), "https://www.platform-site.example/mobile/whyus.php");
    }


    public static String getHelpUrl()
    {
        // Mobile builds get an empty help URL.
        return Control.isMobileBuild() ? "" : "https://www.platform-site.example/en/index.php?f=36735";
    }

    public static String getDisclaimerUrl()
    {
        ServiceResponse disclaimer = CqeManager.getInstance().getResponse("hsbc_disclaimer");
        // Uses the server-provided value only when the response exists and its value is not empty.
        if ( disclaimer != null && CoreUtils.isNotEmpty(disclaimer.getValue()) )
        {
            return disclaimer.getValue();
        }

        return "https://www.partner-bank.example/terms/world-trader-disclaimer/";
    }

    public static String buildSignupUrl(TwsSignupType twsSignupType)
    {
        Map<String, String> urlParams = new HashMap<>();
        addSignupParams(urlParams, twsSignupType);

        String signUpUrl;
        // Continue-application uses its own stored URL, falling back to the login page; other
        // types use the signup URL.
        if ( twsSignupType == TwsSignupType.ContinueApplication )
        {
            signUpUrl = MiscUrlStorage.getContinueApplicationUrl();
            if ( CoreUtils.isEmpty(signUpUrl) )
            {
                signUpUrl = "https://login.platform-site.example/sso/Login";
            }
        }
        else
        {
            signUpUrl = MiscUrlStorage.getSignUpUrl();
        }

        return buildUrl(signUpUrl, "https://signup.platform-site.example/Universal/Application", urlParams);
    }

    public static String applyBuildChannel(String url)
    {
        // Removes the placeholder segment or swaps it for "nightly/". For example,
        // ".../{prodOrNightly}/android1/..." becomes ".../android1/..." when the country override
        // is off.
        return url.replace("{prodOrNightly}/", DeviceInfo.isCountryOverrideEnabled() ? "nightly/" : "");
    }

    public static String getAlvoNorUrl()
    {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("alvoNor", "T");
        urlParams.put("ft", "T");
        String fallbackUrl = "https://www.platform-site.example/Universal/Application";
        String configUrl = MiscUrlStorage.getSignUpUrl();
        return buildUrl(configUrl, fallbackUrl, urlParams);
    }

    public static String getImpactUrl()
    {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("impact", "T");
        urlParams.put("ft", "T");
        return buildUrl(MiscUrlStorage.getSignUpUrl(),
                "https://www.platform-site.example/Universal/Application", urlParams);
    }

    public static String getPromoUrl()
    {
        String promoUrl;
        if ( AllowedFeatures.isInternalBuild() )
        {
            if ( AllowedFeatures.isNonStandardBuild())
            {
                promoUrl = getUrlOrFallback(MiscUrlStorage.getPromotionUrl(), applyBuildChannel("https://api.platform-api.example/intimpact/{prodOrNightly}/alvonor1/alvonor.html#/promo/"));
            }
            else
            {
                promoUrl = getUrlOrFallback(MiscUrlStorage.getPromotionUrl(), applyBuildChannel("https://api.platform-api.example/intimpact/{prodOrNightly}/impact1/impact.html#/promo/"));
            }
        }
        else
        {
            promoUrl = getUrlOrFallback(MiscUrlStorage.getPromotionUrl(), applyBuildChannel("https://api.platform-api.example/intimpact/{prodOrNightly}/android1/android.html#/promo/"));
        }

        return promoUrl;
    }

    public static String getAccountFormUrl()
    {
        return Control.isMobileBuild() ?
                "https://www.client-site.example/en/index.php?f=43423" :
                "https://www.platform-site.example/en/index.php?f=43423";
    }

    public static void addSignupParams(Map<String, String> params, TwsSignupType twsSignupType)
    {
        switch (twsSignupType)
        {
            // No break here: Individual also gets the ibkr and hardware_info params from
            // Universal.
            case Individual:
                params.put("ft", "T");
            case Universal:
                params.put("ibkr", "T");
                params.put("hardware_info", DebugSettings.getInstance().getHardwareInfo());
                break;
            case ContinueApplication:
                params.put("c", "t");
                break;
            case Unknown:
               params.putAll(UrlParams.getDefaultParams());
               break;
            // NonIndividual adds no params.
            default:
                break;
        }
    }

    public static boolean containsText(String search, String otherText)
    {
        return otherText.contains(search);
    }

    public static void openUrlWithOptions(String downloadedUrl, String fallbackUrl, String requestId, Map<String, String> params)
    {
        String url = buildUrl(downloadedUrl, fallbackUrl, params);
        MessageUtils.logWithFlag(String.format("Opening %s", url), true);
        // The final URL is passed to loginWithName rather than opened directly.
        BaseClient.getInstance().loginWithName(url, true, requestId);
    }

    public static String buildUrl(String downloadedUrl, String fallbackUrl, Map<String, String> params)
    {
        // Params are appended after the fallback choice, so they apply to whichever URL is used.
        StringBuilder urlToOpen = new StringBuilder(getUrlOrFallback(downloadedUrl, fallbackUrl));
        UrlParams.appendQueryParams(urlToOpen, params);

        return urlToOpen.toString();
    }

    public static String getUrlOrFallback(String downloadedUrl, String fallbackUrl)
    {
        String url = downloadedUrl;
        // Both null and empty downloaded URLs fall back, and the fallback is logged as an error.
        if (CoreUtils.isEmpty(downloadedUrl))
        {
            MessageUtils.logError("Misc url is missing using fallback: " + fallbackUrl);
            url = fallbackUrl;
        }
        return url;
    }

    // Helpers that open FAQ and web app pages and bind FAQ links to views.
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
