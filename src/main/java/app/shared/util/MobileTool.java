package app.shared.util;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.compat.AndroidResources;
import app.shared.activity.base.ActivityStateHost;
import app.shared.persistent.MiscUrlStorage;
import app.strings.UiStrings;
import control.AllowedFeatures;
import control.Control;
import res.StringIds2;
import shared.app.BaseClient;
import text.CoreUtils;

/**
 * The app's own tools, opened by "tws://{code}/{path}" links. The FAQ opens the FAQ screen, a relogin
 * tool logs in again, every other tool opens its web page (the misc url stored under its code) in the
 * web app screen.
 */
public enum MobileTool {
    FAQ(null, () -> true),
    DISCLOSURES(null, () -> true),
    FIN_LENS("supportsFinLens", () -> features().isSolvaLixWebappEnabled()),
    IMPACT_LENS("supportsImpactLens", AllowedFeatures::isImpactBuild),
    OPTION_WIZARD("supportsOptionWizard", () -> features().isTortaRexEnabled()),
    FEEDBACK("supportsFeedback", () -> features().isFeedbackAllowed()),
    RELOGIN_LIVE(null, () -> true);

    /** Title and affected items of the screen that opens a tool. */
    public interface Callback {
        String getTitle();

        List getItems();
    }

    public interface Info extends Callback {
    }

    /** Callback of a link opened by a subscription (the one that opens the web page). */
    public interface ToolCallbacks extends Callback {
        ActivityStateHost getSubscription();
    }

    public interface MobileAuthParams extends ToolCallbacks {
    }

    /** A titled data source handed to a tool (title and affected fields). */
    public interface DataProvider extends Info {
    }

    private final String m_featureFlagId;
    private final BooleanSupplier m_supported;

    MobileTool(String featureFlagId, BooleanSupplier supported) {
        m_featureFlagId = featureFlagId;
        m_supported = supported;
    }

    private static AllowedFeatures features() {
        return Control.getInstance().getCacheManager();
    }

    /** The tool's code: the host of its links. */
    public String code() {
        return name().toLowerCase(Locale.US);
    }

    /** Base of the tool's links; callers append the page path. */
    public String url() {
        return "tws://" + code();
    }

    /** Name of the web app option telling whether the tool is supported, or null when it has none. */
    public String featureFlagId() {
        return m_featureFlagId;
    }

    public boolean isSupported() {
        return m_supported.getAsBoolean();
    }

    /** @return null when opened, else the error text to show. */
    public String open(Activity activity, Uri uri, Callback callback) {
        if (!isSupported()) {
            return unsupported(uri);
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        String title = callback != null ? callback.getTitle() : null;
        switch (this) {
            case RELOGIN_LIVE:
                BaseClient.getInstance().relogin();
                return null;
            case FAQ:
                LinksUtils.startFaqActivity(activity, path.startsWith("/") ? path.substring(1) : path, title, false);
                return null;
            default:
                String base = MiscUrlStorage.getMiscUrl(code());
                if (CoreUtils.isEmpty(base)) {
                    return unsupported(uri);
                }
                Map<String, String> params = new HashMap<>();
                for (String name : uri.getQueryParameterNames()) {
                    params.put(name, uri.getQueryParameter(name));
                }
                List items = callback != null ? callback.getItems() : null;
                activity.startActivity(LinksUtils.createWebAppIntent(activity, base + path, title, items, params));
                return null;
        }
    }

    private static String unsupported(Uri uri) {
        return UiStrings.replaceArg(AndroidResources.getString(StringIds2.unsupportedUri), uri.toString());
    }

    /** The tool a "tws" link names (its host), or null. */
    public static MobileTool getMobileToolByURI(Uri uri) {
        String host = uri != null ? uri.getHost() : null;
        if (host != null) {
            for (MobileTool tool : values()) {
                if (tool.code().equalsIgnoreCase(host)) {
                    return tool;
                }
            }
        }
        return null;
    }

    /** (option name, supported) of every tool that has an option: the flags injected into web apps. */
    public static List<Pair<String, Boolean>> getToolsFeatureFlags() {
        List<Pair<String, Boolean>> flags = new ArrayList<>();
        for (MobileTool tool : values()) {
            if (tool.featureFlagId() != null) {
                flags.add(new Pair<>(tool.featureFlagId(), tool.isSupported()));
            }
        }
        return flags;
    }

    /** Codes of the tools this app supports. */
    public static List<String> getSupportedTools() {
        List<String> codes = new ArrayList<>();
        for (MobileTool tool : values()) {
            if (tool.isSupported()) {
                codes.add(tool.code());
            }
        }
        return codes;
    }

    public static JSONArray getJSONArrayOfSupportedTools() {
        return new JSONArray(getSupportedTools());
    }
}
