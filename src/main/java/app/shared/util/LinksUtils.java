package app.shared.util;

import api.LinkItem;
import control.AllowedFeatures;
import control.Control;
import app.net.CqeManager;
import app.net.ServiceResponse;
import shared.app.BaseClient;
import shared.app.DeviceInfo;
import app.shared.persistent.MiscUrlStorage;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;
import utils.StringCallback;
import utils.UrlParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
}
