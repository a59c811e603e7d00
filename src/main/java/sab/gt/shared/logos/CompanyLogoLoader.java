/*
 * Loads company logo images through one shared ImageLoader subclass whose downloads go through the
 * SSO-authenticated loader. initialize asks LinksCacheManager for the REST API links, sets the
 * logo search endpoint as the prefix, then flushes paths queued before that. Each request is a
 * query string from buildLogoQuery, and keyFor joins it to the prefix. loadLogo and requestLogo
 * fire requests without a callback. loadLogoWithCallback and loadLogoForConid answer the callback,
 * with null when the contract is not usable.
 */
package sab.gt.shared.logos;

import api.LinkItem;
import api.LinkType;
import api.LinksListener;

import app.config.AppServices;
import app.contract2.SecType;
import app.files.ImageFileLoader;
import app.files.ImageLoader;
import app.network.SsoAuthImageLoader;

import control.LinksCacheManager;
import control.ProviderSource;

import text.CoreUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import utils.MessageUtils;
import utils.TextSpanUtils;

public class CompanyLogoLoader extends ImageLoader {
    /**
     * Created lazily by getInstance. Under contention updateAndGet can run the lambda again, but
     * later calls all return the single stored instance.
     */
    public static final AtomicReference<CompanyLogoLoader> instance = new AtomicReference<>();

    public static CompanyLogoLoader getInstance() {
        return instance.updateAndGet(inst -> inst == null ? new CompanyLogoLoader() : inst);
    }

    /**
     * Alias of getInstance.
     */
    public static CompanyLogoLoader instance() {
        return getInstance();
    }

    /** Starts loading the logo at the query path (no callback; listeners hear of it). */
    public void loadUrl(String query) {
        preload(query);
    }

    /** Loads the logo at the query path for the requester id, answering the callback. */
    public void loadUrl(String query, int requesterId, Callback cb) {
        getImage(query, requesterId, cb);
    }

    /** Logos are downloaded through the SSO-authenticated loader. */
    @Override public ImageFileLoader loader() {
        return SsoAuthImageLoader.getInstance();
    }

    /**
     * Asynchronous: the prefix is set only once the links listener answers, so requests made
     * earlier depend on flushPendingPaths below.
     */
    @Override public void initialize() {
        LinksCacheManager.getInstance().requestLinks(LinkType.restApi, new LinksListener() {
            @Override
            public void onLinksLoaded(Map<String, List<LinkItem>> links) {
                // The links map is turned into a string only for the log line, and only when it is
                // not empty.
                String linksMapStr = null;
                if (!CoreUtils.isEmptyMap(links))
                    linksMapStr = links.toString();
                if (CoreUtils.isNotEmpty(linksMapStr))
                    linksMapStr = BaseUIUtil.buildSymbolList(linksMapStr);
                logger.log("requestLinks.onLinks OK: " + linksMapStr);
                List<LinkItem> items = links.get(LinkType.restApi.getCode());
                if (items == null) {
                    logger.err(".onLinks. Link data was not found in response");
                    return;
                }

                // Every item whose activity equals the REST API code sets the prefix, so if
                // several match, the last one wins.
                for (LinkItem item : items) {
                    if (LinkType.restApi.getCode().equals(item.getActivity())) {
                        // With the proxy enabled, the endpoint path is appended to the item's
                        // resolved URL. Otherwise a fixed host is used.
                        setPrefix(AppConfig.instance.isProxyEnabled() 
                                ? item.getResolvedUrl() + "tws.proxy/benzinga/v2/image/search"
                                : "https://api.trading.example/tws.proxy/benzinga/v2/image/search");
                    }
                }
                // Runs after the loop, so queued logo requests go out once the search endpoint is
                // set.
                flushPendingPaths();
            }

            // Only logs. No prefix is set and flushPendingPaths is not called on this path.
            @Override public void onFailure(String reason) {
                logger.err("requestLinks.failed: " + reason);
            }
        });
    }

    @Override
    public String getCacheName() {
        return "CompanyLogoLoader";
    }

    /** The search endpoint (prefix) takes the logo query as its query string. */
    @Override
    public String keyFor(String path) {
        return prefix + "?" + path;
    }

    public void loadLogo(ProviderSource provider, CompanyLogoType logoType) {
        // Null providers and non-stock contracts are dropped silently, since this path has no
        // callback to answer.
        if (provider == null || !SecType.isStock(provider.getOrderType())) {
            return;
        }

        requestLogo(provider.getDescriptorInfo().code(), logoType, getLanguage());
    }

    public void requestLogo(Integer conid, CompanyLogoType logoType, String language) {
        // A null or zero conid is ignored.
        if (MessageUtils.isNullOrZero(conid)) {
            return;
        }

        loadUrl(buildLogoQuery(conid.toString(), logoType, language));
    }

    public void loadLogoWithCallback(ProviderSource provider, CompanyLogoType logoType, int size, Callback cb) {
        // The callback is still answered, with null, so a caller waiting on it always hears back.
        if (provider == null || !SecType.isStock(provider.getOrderType()) || CoreUtils.isUnset(provider.getDescriptorInfo().code())) {
            cb.onLoaded(null);
            return;
        }

        String query = buildLogoQuery(Integer.toString(provider.getDescriptorInfo().code()), logoType, getLanguage());
        // The size argument is passed as the requesterId of loadUrl.
        loadUrl(query, size, cb);
    }

    public void loadLogoForConid(Integer conid, CompanyLogoType logoType, int size, Callback cb) {
        if (MessageUtils.isNullOrZero(conid)) {
            cb.onLoaded(null);
            return;
        }

        String query = buildLogoQuery(conid.toString(), logoType, getLanguage());
        loadUrl(query, size, cb);
    }

    /**
     * The logo query of a loaded file's url, the part after '?' (keyFor builds the url as the
     * search endpoint + "?" + query), so listeners can match it to buildLogoQuery's result.
     */
    public static String toLogoQuery(String url) {
        // Example: "P?conid=5&scale=1x1" gives "conid=5&scale=1x1". A url with no '?' comes back
        // unchanged, and null stays null.
        final int start = url != null ? url.indexOf('?') : -1;
        return start >= 0 ? url.substring(start + 1) : url;
    }

    public static String buildLogoQuery(String conid, CompanyLogoType logoType, String language) {
        // The size in dp is converted to px, then capped at 160. For MARK_SMALL (64 dp), a density
        // where dpToPx gives 192 yields "scale=160x160", and one giving 128 yields
        // "scale=128x128".
        int size = BaseUIUtil.dpToPx(logoType.largestSupportedSizeDp());
        size = Math.min(size, 160);
        // Builds "conid=<encoded conid>&fields=mark_<language>&composite_radius=50&scale=NxN",
        // where "mark" comes from logoType.type().
        return "conid=" + CoreUtils.encodeQueryParam(conid) + "&fields=" + logoType.type() + "_" + language + "&composite_radius=50&scale=" + size + "x" + size;
    }

    /**
     * The value used as the language part of the fields parameter is the current theme name from
     * ThemeUtils.
     */
    public final String getLanguage() {
        return ThemeUtils.getThemeName(AppServices.getInstance().getContext());
    }

    public static String urlEncode(String str) {
        return TextSpanUtils.getQueryString(str);
    }

    /**
     * type() supplies the fields prefix in the query, and largestSupportedSizeDp is the dp size
     * before px conversion and the 160 cap.
     */
    public enum CompanyLogoType {
        MARK_SMALL("mark_small", "mark", 64);

        private final String m_id;
        private final String m_type;
        private final int m_largestSupportedSizeDp;

        CompanyLogoType(String id, String type, int largestSupportedSizeDp) {
            m_id = id;
            m_type = type;
            m_largestSupportedSizeDp = largestSupportedSizeDp;
        }

        public int largestSupportedSizeDp() {
            return m_largestSupportedSizeDp;
        }

        public String type() {
            return m_type;
        }
    }
}
