/*
 * Describes the sections of the contract-details screen and keeps the list of those currently
 * active. Most built-in constants are registered by the static block. When the feature listener
 * reports a true result, initAllSections rebuilds activeSections from the registered sections plus
 * web-app sections read from descriptor JSON. During that rebuild it swaps grouped built-ins for
 * their linked web sections and adds disclaimer and hot-news entries according to feature flags.
 * findById, getCheckedSections, isAvailable and the storage class all read activeSections, so
 * lookups find nothing before a list is assigned. Equality compares field values, so separately
 * built objects with the same data count as the same section.
 */
package app.shared.persistent;

import sab.gt.app.R;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.LoginStateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import text.CoreUtils;
import utils.BidirectionalSetMap;
import utils.MessageUtils;

import webdriver.WebAppDescriptorsMetaData;

import app.compat.AndroidResources;
import res.StringIds2;

public class CdSectionWrapperId {

    /**
     * The two- and three-argument constructors give sections that are on by default; the
     * two-argument form also makes them not removable.
     */
    public static final CdSectionWrapperId LEGS = new CdSectionWrapperId("legs", StringIds2.hot_leg);
    public static final CdSectionWrapperId PERFORMANCE_DETAILS = new CdSectionWrapperId("performance_details", null, StringIds2.performance, null, null, null, true, true);
    public static final CdSectionWrapperId MKT_DATA = new CdSectionWrapperId("mkt_data", StringIds2.cd_summary, true);
    public static final CdSectionWrapperId COMBO_MARGIN = new CdSectionWrapperId("combo_margin", StringIds2.cd_combo_margins, true);
    public static final CdSectionWrapperId POSITION = new CdSectionWrapperId("position", StringIds2.positions);
    public static final CdSectionWrapperId ORDERS = new CdSectionWrapperId("orders", StringIds2.orders);
    public static final CdSectionWrapperId RELATED_POSITIONS = new CdSectionWrapperId("related_positions", StringIds2.related_positions, true);
    public static final CdSectionWrapperId UNDERLYING = new CdSectionWrapperId("underlying", StringIds2.underlying, true);
    public static final CdSectionWrapperId BOND = new CdSectionWrapperId("bond", StringIds2.bond_info);
    public static final CdSectionWrapperId ASX = new CdSectionWrapperId("asx", StringIds2.asx);
    public static final CdSectionWrapperId FUND = new CdSectionWrapperId("fund", StringIds2.fund);
    public static final CdSectionWrapperId CALENDAR = new CdSectionWrapperId("calendar", StringIds2.calendar, true);
    public static final CdSectionWrapperId IBOT = new CdSectionWrapperId("ibot", StringIds2.ibot_shortcuts, true);
    public static final CdSectionWrapperId ALIGNMENTS = new CdSectionWrapperId("alignments", StringIds2.cd_alignments, true);
    public static final CdSectionWrapperId GREEKS = new CdSectionWrapperId("greeks", StringIds2.cd_greeks, true);
    public static final CdSectionWrapperId OPTION_EXERCISE = new CdSectionWrapperId("option_exercise", StringIds2.option_exercise, true);
    /** The contract details panel of ContractDetailsSubscription2 (not a user-ordered section). */
    public static final CdSectionWrapperId CONTRACT_DETAILS = new CdSectionWrapperId("contract_details", StringIds2.contract_details_title);
    // Sections of ContractDetailsActivity2.initSections (lower-case names as it reads them).
    public static final CdSectionWrapperId quotes = new CdSectionWrapperId("quotes", R.string.cd_quotes, true);
    public static final CdSectionWrapperId esg = new CdSectionWrapperId("esg", R.string.cd_esg, true);
    public static final CdSectionWrapperId ratings = new CdSectionWrapperId("ratings", R.string.cd_ratings, true);
    public static final CdSectionWrapperId partitions = new CdSectionWrapperId("partitions", R.string.cd_partitions, true);
    public static final CdSectionWrapperId bond_call_calcs = new CdSectionWrapperId("bond_call_calcs", R.string.cd_bond_call_calcs, true);
    public static final CdSectionWrapperId fundamentals = new CdSectionWrapperId("fundamentals", R.string.cd_fundamentals, true);
    public static final CdSectionWrapperId news_and_analyst_opinions = new CdSectionWrapperId("news_and_analyst_opinions", R.string.NEWS_AND_RESEARCH, true);

    /**
     * Starts empty, so findById finds nothing until setActiveSections or initAllSections assigns a
     * list; both replace the reference instead of editing the old list.
     */
    public static List activeSections = new ArrayList();
    /**
     * Built-in list filled by initDefaultSections; isCustom tests membership here through equals.
     */
    public static final List registeredSections = new CopyOnWriteArrayList();
    /**
     * Links group-key sections to r2-prefixed web section ids; initSectionGroups replaces it with
     * a freshly built map.
     */
    public static BidirectionalSetMap sectionGroups = new BidirectionalSetMap();
    public final String sectionId;
    /**
     * Integer.MIN_VALUE means there is no caption resource; getCaption then returns an empty
     * string unless caption is set.
     */
    public int captionResId;
    public String caption;
    public SectionUrls urls;
    public String type;
    public final boolean removable;
    public final boolean onByDefault;
    public final String tag;

    public CdSectionWrapperId(String sectionId, int captionResId) {
        this(sectionId, null, captionResId, null, null, null, false, true);
    }

    public CdSectionWrapperId(String sectionId, int captionResId, boolean removable) {
        this(sectionId, null, captionResId, null, null, null, removable, true);
    }

    /**
     * tag and type are stored but play no part in equals or hashCode.
     */
    public CdSectionWrapperId(String id, String tag, int captionResId, String caption, SectionUrls urls, String type, boolean removable, boolean onByDefaut) {
        this.sectionId = id;
        this.tag = tag;
        this.captionResId = captionResId;
        this.caption = caption;
        this.urls = urls;
        this.type = type;
        this.removable = removable;
        this.onByDefault = onByDefaut;
    }

    public static void setActiveSections(List sections) {
        activeSections = sections;
    }

    /**
     * Keeps the active order, drops sections whose feature is off and maps each remaining section
     * to its on-by-default flag; includeNewSections takes its defaults from here.
     */
    public static Map getCheckedSections() {
        Map result = new LinkedHashMap();

        for (Iterator iter = activeSections.iterator(); iter.hasNext();) {
            CdSectionWrapperId id = (CdSectionWrapperId) iter.next();
            if (id.isAvailable()) result.put(id, id.isOnByDefault());
        }
        return result;
    }

    public static CdSectionWrapperId findById(String id) {
        return findInList(activeSections, id);
    }

    /**
     * Linear search by section id that returns the first match. An empty id returns null without
     * logging. A non-empty id that matches nothing is debug-logged, and this also happens for the
     * probes made by isAvailable and initAllSections.
     */
    public static CdSectionWrapperId findInList(List list, String id) {
        if (CoreUtils.isEmpty(id)) {
            return null;
        }
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            CdSectionWrapperId s = (CdSectionWrapperId) iter.next();
            if (s.getSectionId().equals(id)) return s;
        }
        MessageUtils.logDebug("Unknown CdSectionWrapperId:" + id + " !");

        return null;
    }

    /**
     * Hooks featuresListener into the feature cache so the active list follows login results;
     * unregisterListener removes the same instance.
     */
    public static void registerListener() {
        AllowedFeatures allowedFeatures = Control.getInstance().getCacheManager();
        allowedFeatures.addListener(CdSectionWrapperId.featuresListener);
    }

    /**
     * On a true result it rebuilds the sections and logs and swallows any exception, so a rebuild
     * that throws before its final assignment keeps the previous active list. On a false result
     * the active list is emptied, so every findById returns null and getCheckedSections is empty.
     */
    public static final LoginStateListener featuresListener = new LoginStateListener() {
        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void notifyResult(AllowedFeatures allowedFeatures, boolean result) {
            if (result) {
                try {
                    CdSectionWrapperId.initAllSections();
                } catch (Exception ex) {
                    MessageUtils.logWarning("CdSectionWrapperId.IFeaturesListener.update can't init CD sections. Reading file error: " + ex.getMessage());
                }
            } else {
                CdSectionWrapperId.setActiveSections(new ArrayList());
            }
        }
    };

    /**
     * Synchronized on the class so rebuilds do not interleave; activeSections is assigned only at
     * each exit. It starts from a copy of the registered list, so the rebuild never changes
     * registeredSections.
     */
    @SneakyThrows
    public static synchronized void initAllSections() {
        List result = new ArrayList(registeredSections);
        Control control = Control.getInstance();
        AllowedFeatures allowedFeatures = control.getCacheManager();
        // When neither feature applies, only the registered built-ins become active, and no web
        // sections or groups are set up.
        if (!allowedFeatures.isContractTabsHidden() && !allowedFeatures.isContractDetails4Enabled()) {
            activeSections = result;
            return;
        }


        WebAppDescriptorsMetaData descriptorsMetaData = WebAppDescriptorsMetaData.WEBAPPS;
        String jsonString = descriptorsMetaData.readFile();
        // An empty descriptor file likewise falls back to the built-ins. initSectionGroups runs
        // only past these checks, so the early exits leave sectionGroups as it was.
        if (CoreUtils.isEmpty(jsonString)) {
            MessageUtils.logError("CDSectionWrapperId.initAllSections can't init sections. Empty file " + descriptorsMetaData.encryptUserFileName());
            activeSections = result;
            return;
        }

        initSectionGroups();
        JSONObject webappsJSONObject = new JSONObject(jsonString);
        // Maps web-app type to base URL; entries lacking either value are logged and skipped. A
        // parse error is logged and the method carries on with whatever was collected, so later
        // sections may find no base URL.
        Map webAppTypeToUrl = new HashMap();
        try {
            JSONArray dataArray = webappsJSONObject.getJSONArray("webapps");

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject descriptor = dataArray.getJSONObject(i);
                String type = descriptor.optString("type");
                String url = descriptor.optString("url");
                if (CoreUtils.isNotBlank(type) && CoreUtils.isNotBlank(url)) webAppTypeToUrl.put(type, url);
                else {
                    MessageUtils.logError("CdSectionWrapperId.initializeAllSections: wrong URL description=" + descriptor);
                }
            }
        } catch (JSONException e) {
            MessageUtils.logError("CdSectionWrapperId.initializeAllSections: JSON parse error. Data = " + jsonString);
        }

        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed()) {
            JSONObject json = null;
            try {
                String content = WebAppDescriptorsMetaData.QD_SECTIONS.readFile();
                if (!content.isEmpty()) {
                    json = new JSONObject(content);
                    JSONArray sectionArray = json.getJSONArray("qd_sections");

                    for (int i = 0; i < sectionArray.length(); i++) {
                        JSONObject sectionJson = sectionArray.getJSONObject(i);
                        String type = sectionJson.optString("type");
                        String url = sectionJson.optString("url");
                        String moreUrl = sectionJson.optString("more_url");
                        String baseUrl = (String) webAppTypeToUrl.get(type);
                        if (CoreUtils.isEmpty(baseUrl)) {
                            MessageUtils.logError(String.format("CdSectionWrapperId.initializeDynamicSections: didn't find base URL for type=%s(%s)", type, sectionJson));
                        }
                        String tag = sectionJson.optString("tag");
                        // Each descriptor becomes a removable, on-by-default section with id r2_
                        // plus its tag, its caption from name and no caption resource. A missing
                        // base URL is logged above, but the section is still created with a null
                        // base.
                        CdSectionWrapperId section = new CdSectionWrapperId(CdSectionWrapperId.withR2Prefix(tag), tag, Integer.MIN_VALUE, sectionJson.optString("name"), new SectionUrls(baseUrl, url, moreUrl, null), type, true, true);
                        // contains uses the value equals, so a descriptor that repeats an earlier
                        // one's id, name and URLs is skipped.
                        if (result.contains(section)) {
                            continue;
                        }
                        result.add(section);
                    }
                } else {
                    MessageUtils.logError("CD sections JSON has zero length.");
                }
            } catch (JSONException e) {
                MessageUtils.logError("CD sections JSON parse error. Data = " + json);
            }

        }

        //replacing special sections from the groups by the real enabled section objects
        List updatedResult = new ArrayList();

        // Each group key is replaced, at its own position, by the linked sections present in
        // result; a key whose links all miss stays as it is. Example: with r2_keyProfile and
        // r2_objective both read from the descriptors, FUND gives way to those two sections; if
        // neither was read, FUND stays.
        for (Iterator iter = result.iterator(); iter.hasNext(); ) {
            CdSectionWrapperId s = (CdSectionWrapperId) iter.next();
            Set<String> idList = sectionGroups.valuesOf(s);

            //non-grouped section
            if (idList == null) {
                updatedResult.add(s);
                continue;
            }

            boolean added = false;
            for (Iterator group = idList.iterator(); group.hasNext();) {
                String id = (String) group.next();
                CdSectionWrapperId section = findInList(result, id);
                if (section != null) {
                    updatedResult.add(section);
                    added = true;
                }
            }
            if (!added) updatedResult.add(s);
        }

        // Replace r2_sv with the alignments section, or add it, if isImpactDashboardEnabled or isSolvaLixWebappEnabled.
        if (allowedFeatures.isImpactDashboardEnabled() || allowedFeatures.isSolvaLixWebappEnabled()) {
            // When r2_sv is absent, findInList gives null and indexOf(null) gives -1, so
            // ALIGNMENTS is appended.
            int index = updatedResult.indexOf(findInList(updatedResult, CdSectionWrapperId.withR2Prefix("sv")));
            if (index != -1) updatedResult.set(index, ALIGNMENTS);
            else updatedResult.add(ALIGNMENTS);
        }
        // This runs whatever the flags say, so r2_sv never stays active; if it was already
        // replaced or never present, remove(null) removes nothing.
        updatedResult.remove(findInList(updatedResult, CdSectionWrapperId.withR2Prefix("sv")));

        if (allowedFeatures.isHotNewsEnabled()) {
            String baseUrl = (String) webAppTypeToUrl.get("lasthot");
            if (CoreUtils.isNotBlank(baseUrl)) {
                // Prepended with id r2_lasthot, the id includeNewSections looks up to put hot news
                // first in a saved layout; it needs a base URL for type lasthot from the
                // descriptors.
                updatedResult.add(0, new CdSectionWrapperId(CdSectionWrapperId.withR2Prefix("lasthot"), "lasthot", Integer.MIN_VALUE, AndroidResources.getString(StringIds2.hot_news), new SectionUrls(baseUrl, null, null, null), "lasthot", true, true));
            }
        }

        if (allowedFeatures.isMultipleExternalHolderEnabled() || allowedFeatures.isMultipleExternalHolderEnabled()) {
            if(AppType.currentApp() != AppType.ATWS) {
                // These entries are each inserted at index 0, so when all apply the final order
                // starts chart_disclaimer, crypto_clarification, r2_lasthot. The anonymous
                // subclasses make isCustom return false even though they are not registered.
                updatedResult.add(0, new CdSectionWrapperId("crypto_clarification", StringIds2.cd_crypto_disclaimer, false) {
                    @Override
                    public boolean isCustom() {
                        return false;
                    }
                });
            }
        }
        // chart_disclaimer has no caption resource and no caption, so getCaption returns an empty
        // string for it.
        if (AppType.currentApp() != AppType.ATWS) updatedResult.add(0, new CdSectionWrapperId("chart_disclaimer", Integer.MIN_VALUE, false) {
            @Override
            public boolean isCustom() {
                return false;
            }
        });
        activeSections = updatedResult;
    }

    /**
     * Builds a fresh map and assigns it at the end. FUND links to r2_keyProfile when that feature
     * is on, and always to one objective id chosen by isImpactOnly; CALENDAR links to r2_calendar
     * only when the calendar feature is on.
     */
    public static void initSectionGroups() {
        BidirectionalSetMap bidirectionalSetMap = new BidirectionalSetMap();
        AllowedFeatures allowedFeatures = Control.getInstance().getCacheManager();
        if (allowedFeatures.isKeyProfileWebEnabled()) {
            bidirectionalSetMap.link(CdSectionWrapperId.FUND, CdSectionWrapperId.withR2Prefix("keyProfile"));
        }
        bidirectionalSetMap.link(CdSectionWrapperId.FUND, CdSectionWrapperId.withR2Prefix(control.AllowedFeatures.isImpactOnly() ? "objective_hsbc" : "objective"));
        if (allowedFeatures.isCalendarEnabled()) bidirectionalSetMap.link(CdSectionWrapperId.CALENDAR, CdSectionWrapperId.withR2Prefix("calendar"));
        sectionGroups = bidirectionalSetMap;

    }


    /**
     * Clears and refills the registered list. ALIGNMENTS and CONTRACT_DETAILS are left out, so
     * isCustom reports them as custom.
     */
    public static void initDefaultSections() {
        registeredSections.clear();
        registeredSections.addAll(Arrays.asList(new CdSectionWrapperId[]{
                LEGS, PERFORMANCE_DETAILS, MKT_DATA, COMBO_MARGIN, POSITION, ORDERS, RELATED_POSITIONS,
                UNDERLYING, BOND,
                FUND, ASX, CALENDAR,
                IBOT,
                GREEKS,
                OPTION_EXERCISE,
                quotes, esg, ratings, partitions, bond_call_calcs, fundamentals, news_and_analyst_opinions
        }));
    }

    /**
     * Calling it twice changes nothing: news becomes r2_news, r2_news stays r2_news, and an empty
     * id is returned unchanged.
     */
    public static String withR2Prefix(String sectionId) {
        if (CoreUtils.isEmpty(sectionId) || sectionId.startsWith("r2_")) return sectionId;
        return "r2_" + sectionId;
    }

    /**
     * Returns the web ids linked to a group key, or null for a null section.
     */
    public static Set getGroupIds(CdSectionWrapperId s) {
        return s != null ? sectionGroups.valuesOf(s) : null;
    }

    /**
     * Keeps the ids that are in the active list, as section objects in input order; ids that are
     * not active are dropped, and empty input gives an empty set.
     */
    public static Set<CdSectionWrapperId> resolveSections(Set<String> s) {
        Set<CdSectionWrapperId> resolved = new LinkedHashSet<>();
        if (MessageUtils.isEmptyCollection(s)) return resolved;

        for (String sectionIds : s) {
                CdSectionWrapperId section = findById(sectionIds);
                if (section != null) resolved.add(section);
            }
        return resolved;
    }

    static {
        initDefaultSections();
    }

    public static void unregisterListener() {
        AllowedFeatures allowedFeatures = Control.getInstance().getCacheManager();
        allowedFeatures.removeListener(CdSectionWrapperId.featuresListener);
    }

    /**
     * Reverse lookup that returns the group keys linked to this web id, for example CALENDAR for
     * r2_calendar when that link exists; blank ids give null.
     */
    public static Set getGroupMembers(String id) {
        return CoreUtils.isNotBlank(id) ? sectionGroups.keysOf(id) : null;
    }

    /**
     * An explicit caption, as set for web sections, wins over the resource id.
     */
    public String getCaption() {
        return CoreUtils.isNotBlank(caption) ? caption : (captionResId != Integer.MIN_VALUE ? AndroidResources.getString(captionResId) : "");
    }

    /**
     * Immutable holder of a section's base URL, path and more-link URL, compared by value so that
     * CdSectionWrapperId equality can include it.
     */
    public static class SectionUrls {
        private final String baseUrl;
        private final String url;
        private final String moreUrl;

        /**
         * The fourth argument is accepted and ignored.
         */
        public SectionUrls(String baseUrl, String url, String moreUrl, PersistentBaseE extra) {
            this(baseUrl, url, moreUrl);
        }

        public SectionUrls(String baseUrl, String url, String moreUrl) {
            this.baseUrl = baseUrl;
            this.url = url;
            this.moreUrl = moreUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getMoreUrl() {
            return moreUrl;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (!(obj instanceof SectionUrls)) isEqual = false;
            else {
                SectionUrls cmp = (SectionUrls) obj;
                isEqual = CoreUtils.stringsEqual(this.baseUrl, cmp.baseUrl) &&
                        CoreUtils.stringsEqual(this.url, cmp.url) &&
                        CoreUtils.stringsEqual(this.moreUrl, cmp.moreUrl);
            }
            return isEqual;
        }

        /**
         * XOR of the three string hashes, with 0 for a null field, so equal objects get equal
         * hashes.
         */
        @Override
        public int hashCode() {
            return (baseUrl == null ? 0 : baseUrl.hashCode()) ^
                    (url == null ? 0 : url.hashCode()) ^
                    (moreUrl == null ? 0 : moreUrl.hashCode());
        }
    }

    /**
     * Compares id, caption resource, caption, URLs and both flags; tag and type are not compared,
     * and the anonymous subclasses compare equal to plain instances with the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj == this) isEqual = true;
        else if (!(obj instanceof CdSectionWrapperId)) isEqual = false;
        else {
            CdSectionWrapperId cmp = (CdSectionWrapperId) obj;
            isEqual = CoreUtils.stringsEqual(this.sectionId, cmp.sectionId) &&
                    this.captionResId == cmp.captionResId &&
                    CoreUtils.stringsEqual(this.caption, cmp.caption) &&
                    CoreUtils.objectsEqual(this.urls, cmp.urls) &&
                    this.removable == cmp.removable &&
                    this.onByDefault == cmp.onByDefault;
        }
        return isEqual;
    }

    public int getCaptionResId() {
        return captionResId;
    }

    public String getSectionId() {
        return sectionId;
    }

    /**
     * Weights the same fields that equals compares, so equal sections share a hash; hashed
     * collections keyed by sections, such as the storage map, depend on this.
     */
    @Override
    public int hashCode() {
        return 2 * CoreUtils.sanitize(this.sectionId).hashCode() +
                3 * this.captionResId +
                5 * CoreUtils.sanitize(this.caption).hashCode() +
                7 * (this.urls == null ? 0 : this.urls.hashCode()) +
                (this.removable ? 11 : -11) +
                (this.onByDefault ? 13 : -13);
    }

    /**
     * Tests membership through equals, so any section outside the registered built-ins, such as
     * those read from descriptors, is custom unless a subclass overrides this.
     */
    public boolean isCustom() {
        return !registeredSections.contains(this);
    }

    /**
     * Known sections map to their feature flag. Web sections are matched by looking up their r2 id
     * in the active list, so the flag check applies to them only while they are active. Any other
     * section is available. One call can make several lookups, and each one logs when its id is
     * not active.
     */
    public boolean isAvailable() {
        AllowedFeatures allowedFeatures = Control.getInstance().getCacheManager();
        if (CoreUtils.objectsEqual(this, CdSectionWrapperId.IBOT)) {
            return allowedFeatures.isIbotShortcutsEnabled();
        } else if(CoreUtils.objectsEqual(this, CdSectionWrapperId.PERFORMANCE_DETAILS)) {
            return AllowedFeatures.isPerformanceDetailsEnabled();
        } else if (CoreUtils.objectsEqual(this, CdSectionWrapperId.BOND) ) return allowedFeatures.isBondTradingEnabled();
        else if (CoreUtils.objectsEqual(this, CdSectionWrapperId.CALENDAR)) return allowedFeatures.isCalendarEnabled();
        else if (CoreUtils.objectsEqual(this, CdSectionWrapperId.findById(CdSectionWrapperId.withR2Prefix("news")))) return allowedFeatures.isWebNewsEnabled();
        else if (CoreUtils.objectsEqual(this, CdSectionWrapperId.findById(CdSectionWrapperId.withR2Prefix("keyProfile")))) return allowedFeatures.isKeyProfileWebEnabled();
        else if (CoreUtils.objectsEqual(this, CdSectionWrapperId.findById(CdSectionWrapperId.withR2Prefix("analyst_ratings"))) ||
                CoreUtils.objectsEqual(this, CdSectionWrapperId.findById(CdSectionWrapperId.withR2Prefix("analyst_forecast")))) return allowedFeatures.isResearchEnabled();

        return true;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isOnByDefault() {
        return onByDefault;
    }


    public String getTag() {
        return this.tag;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("id=" + sectionId);

        if (CoreUtils.isNotBlank(caption)) {
            result.append(",");
            result.append("caption=");
            result.append(caption);
        }

        if (CoreUtils.isNotBlank(type)) {
            result.append(",");
            result.append("type=");
            result.append(type);
        }

        if (urls != null) {
            result.append(",");
            result.append("url=");
            result.append(urls.baseUrl);
            result.append(urls.url);
            result.append("/moreUrl=");
            result.append(urls.moreUrl);
        }

        result.append(removable ? ", removable" : "none-removable");
        result.append(onByDefault ? ", ON by default" : "OFF by default");
        return result.toString();
    }

    public String getType() {
        return type;
    }

    public SectionUrls getUrls() {
        return urls;
    }
}
