/*
 * Carries every parameter needed to open a web app page: URLs, title, instrument and trade
 * identifiers, SSO settings, display rules, hints and a set of mode flags. Setters return this so
 * that calls can be chained, as fromAccount does. The object passes between components as a
 * Parcelable, so the Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them. mergeFrom overlays another instance's values onto this one. clone produces a copy
 * with new list and map containers, while strings, the array and the SSO objects stay shared.
 */
package app.shared.web;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import api.LinkItem;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebAppParams  implements Parcelable {
    /**
     * writeToParcel turns baseUrl, relUrl, title, newsArticleId, companyName, tradeExecId,
     * accountAllocationId and conidExStr into empty strings when they are blank, so after a parcel
     * round trip those fields read back as "" rather than null.
     */
    public String  m_baseUrl,
            m_relUrl,
            m_title,
            m_newsArticleId,
            m_companyName,
            m_tradeExecId,
            m_accountAllocationId,
            m_srcProcess,
            m_conidExStr,
            m_context,
            m_extraInfo,
            m_from,
            m_widgetsList,
            m_lensCodeName,
            m_extraParamsFormatted,
            m_valueForAllAccounts;

    /**
     * Written to the parcel as null when empty, so an empty array reads back as null.
     */
    public String[] m_tradingIneligibilityReasons;
    /**
     * Raw maps; the setters and mergeFrom store the caller's map by reference, while clone copies
     * each one into a new HashMap.
     */
    public Map        m_hints,
            m_uriQuery;
    /**
     * Nullable; mergeFrom treats null as absent.
     */
    public Integer   m_conid;
    public List<String>  m_displayRules;

    public SsoAction   m_ssoAction;
    /**
     * mergeFrom copies most of these flags unconditionally, except m_allowNavigateInExtBrowser,
     * which outside override mode can only be set by a true value from the source.
     */
    public boolean     m_skipSsoAuthentication,
            m_allowNavigateInExtBrowser,
            m_simplifiedMode,
            m_embedded,
            m_keepsSession;
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps m_ssoType;
    
    /**
     * Reads the fields in the same order writeToParcel writes them; adding or moving a field means
     * changing both methods together, or every later field is read from the wrong position. The
     * system class loader is used to rebuild the display-rule list and the two maps.
     */
    public WebAppParams(Parcel in) {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        m_baseUrl                               = in.readString();
        m_relUrl                                = in.readString();
        // readValue restores the Integer written by writeValue, including null.
        m_conid                                 = (Integer) in.readValue(null);
        m_title                                 = in.readString();
        m_skipSsoAuthentication                 = readBoolCompat( in );
        m_newsArticleId                         = in.readString();
        // Returns null when the writer stored null, which it does for an empty array.
        m_tradingIneligibilityReasons           = in.createStringArray();
        m_companyName                           = in.readString();
        m_tradeExecId                           = in.readString();
        m_accountAllocationId                   = in.readString();
        m_conidExStr                            = in.readString();
        m_ssoAction                             = (SsoAction) in.readSerializable();
        m_allowNavigateInExtBrowser             = readBoolCompat( in );
        m_context                               = in.readString();
        m_from                                  = in.readString();
        m_displayRules                          = in.readArrayList(classLoader);
        m_widgetsList                           = in.readString();
        m_hints                                 = in.readHashMap(classLoader);
        m_lensCodeName                          = in.readString();
        m_uriQuery                              = in.readHashMap(classLoader);
        m_extraParamsFormatted                  = in.readString();
        m_valueForAllAccounts                   = in.readString();
        m_simplifiedMode                        = readBoolCompat( in );
        m_ssoType                               = (RestWebAppSsoParamsMgr.SSOTypeForWebApps)  in.readSerializable();
        m_srcProcess           = in.readString();
        m_extraInfo            = in.readString();
        m_embedded             = readBoolCompat( in );
        m_keepsSession         = readBoolCompat( in );
    }

    public WebAppParams setLensCodeName(String lensCodeName) {
        m_lensCodeName = lensCodeName;
        return this;
    }

    public String getNewsArticleId() {
        return m_newsArticleId;
    }

    public WebAppParams setNewsArticleId(String newsArticleId) {
        this.m_newsArticleId = newsArticleId;
        return this;
    }

    public String getRelUrl() {
        return m_relUrl;
    }

    public WebAppParams setRelUrl(String relUrl) {
        m_relUrl = relUrl;
        return this;
    }


    public boolean isSimplifiedMode() {
        return m_simplifiedMode;
    }

    public WebAppParams setSimplifiedMode(boolean simplifiedMode) {
        m_simplifiedMode = simplifiedMode;
        return this;
    }

    /** The page is shown inside a native screen (the web app's "isEmbedded" parameter). */
    public boolean isEmbedded() {
        return m_embedded;
    }

    public WebAppParams setEmbedded(boolean embedded) {
        m_embedded = embedded;
        return this;
    }

    public boolean isSkipSsoAuthentication() {
        return m_skipSsoAuthentication;
    }

    public WebAppParams setSkipSsoAuthentication(boolean skipSsoAuthentication) {
        this.m_skipSsoAuthentication = skipSsoAuthentication;
        return this;
    }

    public String getSrcProcess() {
        return m_srcProcess;
    }

    public WebAppParams setSrcProcess(String srcProcess) {
        m_srcProcess = srcProcess;
        return this;
    }

    public WebAppParams setSsoAction(SsoAction ssoAction) {
        m_ssoAction = ssoAction;
        return this;
    }

    public SsoAction getSsoAction() {
        return m_ssoAction;
    }

    public WebAppParams setSsoType(RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType) {
        m_ssoType = ssoType;
        return this;
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
        return m_ssoType;
    }

    public String getTitle() {
        return m_title;
    }

    public WebAppParams setTitle(String title) {
        m_title = title;
        return this;
    }

    public String getTradeExecId() {
        return m_tradeExecId;
    }

    public WebAppParams setTradeExecId(String tradeExecId) {
        m_tradeExecId = tradeExecId;
        return this;
    }

    public WebAppParams setTradingIneligibilityReasons(String[] tradingIneligibilityReasons) {
        m_tradingIneligibilityReasons = tradingIneligibilityReasons;
        return this;
    }

    public String[] getTradingIneligibilityReasons() {
        return m_tradingIneligibilityReasons;
    }


    /**
     * Merges in non-override mode, so this object keeps its own values wherever the source's are
     * blank or null.
     */
    public void mergeFrom(WebAppParams src) {
        mergeFrom(src, false);
    }
    /**
     * With override false, each reference field is replaced only when the source value is
     * non-blank or non-null. For example, a title of "Quote" here with a source title of "" stays
     * "Quote", while override true writes "" over it. m_baseUrl and m_extraInfo are never merged,
     * and lists, arrays and maps are taken by reference rather than copied.
     */
    public void mergeFrom(WebAppParams src, boolean override) {

        if (override || CoreUtils.isNotBlank(src.m_relUrl)) {
            m_relUrl = src.m_relUrl;
        }
        if (override || src.m_conid != null) {
            m_conid = src.m_conid;
        }
        if (override || CoreUtils.isNotBlank(src.m_conidExStr)) {
            m_conidExStr = src.m_conidExStr;
        }

        if (override || CoreUtils.isNotBlank(src.m_title)) {
            m_title = src.m_title;
        }
        // Copied regardless of override, so a source value of false clears this flag.
        m_skipSsoAuthentication  = src.m_skipSsoAuthentication;

        if (override || CoreUtils.isNotBlank(src.m_newsArticleId)) {
            m_newsArticleId = src.m_newsArticleId;
        }

        if (override || src.m_tradingIneligibilityReasons != null) {
            m_tradingIneligibilityReasons = src.m_tradingIneligibilityReasons;
        }

        if (override || CoreUtils.isNotBlank(src.m_companyName)) {
            m_companyName = src.m_companyName;
        }

        if (override || CoreUtils.isNotBlank(src.m_tradeExecId)) {
            m_tradeExecId = src.m_tradeExecId;
        }

        if (override || CoreUtils.isNotBlank(src.m_accountAllocationId)) {
            m_accountAllocationId = src.m_accountAllocationId;
        }
        if (override || src.m_ssoAction != null) {
            m_ssoAction = src.m_ssoAction;
        }
        if (override || CoreUtils.isNotBlank(src.m_context)) {
            m_context = src.m_context;
        }

        if (override || CoreUtils.isNotBlank(src.m_from)) {
            m_from = src.m_from;
        }

        if (override || src.m_displayRules != null) {
            m_displayRules = src.m_displayRules;
        }

        if (override || src.m_hints != null) {
            m_hints = src.m_hints;
        }

        if (override || CoreUtils.isNotBlank(src.m_lensCodeName)) {
            m_lensCodeName = src.m_lensCodeName;
        }

        if (override || src.m_uriQuery != null) {
            m_uriQuery = src.m_uriQuery;
        }

        if (override || CoreUtils.isNotBlank(src.m_widgetsList)) {
            m_widgetsList = src.m_widgetsList;
        }

        if (override || CoreUtils.isNotBlank(src.m_extraParamsFormatted)) {
            m_extraParamsFormatted = src.m_extraParamsFormatted;
        }

        if (override || CoreUtils.isNotBlank(src.m_valueForAllAccounts)) {
            m_valueForAllAccounts = src.m_valueForAllAccounts;
        }

        // Without override, a false source value never clears a true one here.
        if (override || src.m_allowNavigateInExtBrowser) {
            m_allowNavigateInExtBrowser = src.m_allowNavigateInExtBrowser;
        }

        // These three flags always follow the source, like m_skipSsoAuthentication.
        m_simplifiedMode  = src.m_simplifiedMode;
        m_embedded        = src.m_embedded;
        m_keepsSession    = src.m_keepsSession;

        if (override || src.m_ssoType != null) {
            m_ssoType = src.m_ssoType;
        }

        if (override || CoreUtils.isNotBlank(src.m_srcProcess)) {
            m_srcProcess = src.m_srcProcess;
        }
    }

    /**
     * SSO is skipped exactly when acc.getHost() returns false, and the base URL is the account's
     * resolved URL.
     */
    public static WebAppParams fromAccount(LinkItem acc) {
        return new WebAppParams().setSkipSsoAuthentication(! acc.getHost()).setBaseUrl(acc.getResolvedUrl());
    }

    // Parcel.readBoolean/writeBoolean are only available from API 29
    public static boolean readBoolCompat(Parcel in) {
        // Reader and writer choose the encoding with the same SDK check, so both sides on one
        // device agree; below API 29 a boolean is stored as an int, and only 1 reads back as true.
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) ? in.readBoolean() : in.readInt() == 1;
    }

    /**
     * Mirrors readBoolCompat: before API 29 the value is written as the int 1 or 0.
     */
    public static void writeBoolCompat(Parcel in, boolean val) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            in.writeBoolean( val );
        } else {
            in.writeInt( val ? 1 : 0 );
        }
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<WebAppParams> CREATOR = new Creator<WebAppParams>() {
        @Override
        public WebAppParams createFromParcel(Parcel in) {
            return new WebAppParams(in);
        }

        @Override
        public WebAppParams[] newArray(int size) {
            return new WebAppParams[size];
        }
    };

    public Map getUriQuery() {
        return m_uriQuery;
    }

    public WebAppParams setUriQuery(Map uriQuery) {
        m_uriQuery = uriQuery;
        return this;
    }

    public String getAccountAllocationId() {
        return m_accountAllocationId;
    }

    public WebAppParams setAccountAllocationId(String accountAllocationId) {
        m_accountAllocationId = accountAllocationId;
        return this;
    }

    public String getValueForAllAccounts() {
        return m_valueForAllAccounts;
    }

    public WebAppParams setValueForAllAccounts(String valueForAllAccounts) {
        m_valueForAllAccounts = valueForAllAccounts;
        return this;
    }

    public WebAppParams setAllowNavigateInExtBrowser(boolean allowNavigateInExtBrowser) {
        m_allowNavigateInExtBrowser = allowNavigateInExtBrowser;
        return this;
    }

    public String getWidgetsList() {
        return m_widgetsList;
    }

    public WebAppParams setWidgetsList(String widgetsList) {
        m_widgetsList = widgetsList;
        return this;
    }

    /**
     * Starts with all references null and all flags false, ready to be filled through the chained
     * setters.
     */
    public WebAppParams() {
    }

    /** The reference code of the SSO action the web app opens with: the name its page shows as the title. */
    public WebAppParams setReferenceCode(String referenceCode) {
        return setTitle(referenceCode);
    }

    /** The session stays logged in when the web app opens (as the SSO action's keepsSession). */
    public boolean isKeepsSession() {
        return m_keepsSession;
    }

    public WebAppParams setKeepsSession(boolean keepsSession) {
        m_keepsSession = keepsSession;
        return this;
    }

    /** A web app that needs no SSO authentication skips it. */
    public WebAppParams setNeedsAuth(boolean needsAuth) {
        return setSkipSsoAuthentication(!needsAuth);
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() { return 0; }

    public boolean isAllowNavigateInExtBrowser() {
        return m_allowNavigateInExtBrowser;
    }
    public String getBaseUrl() {
        return m_baseUrl;
    }

    public WebAppParams setBaseUrl(String baseUrl) {
        m_baseUrl = baseUrl;
        return this;
    }

    public String getExtraInfo() {
        return m_extraInfo;
    }

    public WebAppParams setExtraInfo(String extraInfo) {
        m_extraInfo = extraInfo;
        return this;
    }

    public  String getCompanyName() {
        return m_companyName;
    }

    public WebAppParams setCompanyName(String companyName) {
        this.m_companyName = companyName;
        return this;
    }

    public Integer getConid() {
        return m_conid;
    }

    public WebAppParams setConid(Integer conid) {
        m_conid = conid;
        return this;
    }

    public String getConidExStr() {
        return m_conidExStr;
    }

    public WebAppParams setConidExStr(String conidExStr) {
        m_conidExStr = conidExStr;
        return this;
    }

    public String getContext() {
        return m_context;
    }

    public WebAppParams setContext(String context) {
        m_context = context;
        return this;
    }

    /**
     * Returned as a raw List; this is the stored list itself, not a copy.
     */
    public List getDisplayRules() {
        return m_displayRules;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through here.
     */
    public WebAppParams setDisplayRules(List<String> displayRules) {
        this.m_displayRules = displayRules;
        return this;
    }

    public String getExtraParamsFormatted() {
        return m_extraParamsFormatted;
    }

    public WebAppParams setExtraParamsFormatted(String extraParamsFormatted) {
        this.m_extraParamsFormatted = extraParamsFormatted;
        return this;
    }

    public String getFrom() {
        return m_from;
    }

    public WebAppParams setFrom(String from) {
        m_from = from;
        return this;
    }

    public String getLensCodeName() {
        return m_lensCodeName;
    }

    /**
     * Copies every field into a new instance. The display-rule list and both maps become new
     * containers holding the same elements, so adding to the copy's list leaves this one
     * unchanged. The trading-ineligibility array and the SSO objects are shared between both
     * instances.
     */
    public WebAppParams clone () {
        WebAppParams wap = new WebAppParams();
        wap.m_baseUrl                       = m_baseUrl;
        wap.m_relUrl                        = m_relUrl;
        wap.m_conid                         = m_conid;
        wap.m_title                         = m_title;
        wap.m_skipSsoAuthentication         = m_skipSsoAuthentication;
        wap.m_newsArticleId                 = m_newsArticleId;
        wap.m_tradingIneligibilityReasons   = m_tradingIneligibilityReasons;
        wap.m_companyName                   = m_companyName;
        wap.m_tradeExecId                   = m_tradeExecId;
        wap.m_accountAllocationId           = m_accountAllocationId;
        wap.m_conidExStr                    = m_conidExStr;
        wap.m_ssoAction                     = m_ssoAction;
        wap.m_allowNavigateInExtBrowser     = m_allowNavigateInExtBrowser;
        wap.m_context                       = m_context;
        wap.m_from                          = m_from;
        if ( m_displayRules != null) {
            wap.m_displayRules = new ArrayList<>(m_displayRules);
        }
        wap.m_widgetsList                   = m_widgetsList;
        if (m_hints != null) {
            wap.m_hints = new HashMap(m_hints);
        }
        wap.m_lensCodeName                  = m_lensCodeName;
        if ( m_uriQuery != null ) {
            wap.m_uriQuery                      = new HashMap(m_uriQuery);
        }
        wap.m_extraParamsFormatted          = m_extraParamsFormatted;
        wap.m_valueForAllAccounts           = m_valueForAllAccounts;
        wap.m_simplifiedMode                = m_simplifiedMode;
        wap.m_embedded                      = m_embedded;
        wap.m_keepsSession                  = m_keepsSession;
        wap.m_ssoType                       = m_ssoType;
        wap.m_srcProcess                    = m_srcProcess;
        wap.m_extraInfo                     = m_extraInfo;
        return wap;
    }


    /**
     * Diagnostic text that starts with the hash code in hex. m_extraInfo, m_embedded and
     * m_keepsSession are not included, and the reasons array prints as an array reference rather
     * than its elements.
     */
    @Override
    public String toString() {
        return   "Hash code = "                             + Integer.toHexString(hashCode())
                + " m_baseUrl = "                            + m_baseUrl
                + " m_relUrl = "                             + m_relUrl
                + " m_conid = "                              + m_conid
                + " m_title = "                              + m_title
                + " m_skipSsoAuthentication = "              + m_skipSsoAuthentication
                + " m_newsArticleId = "                      + m_newsArticleId
                + " m_tradingIneligibilityReasons = "        + m_tradingIneligibilityReasons
                + " m_companyName = "                        + m_companyName
                + " m_tradeExecId = "                        + m_tradeExecId
                + " m_accountAllocationId = "                + m_accountAllocationId
                + " m_conidExStr = "                         + m_conidExStr
                + " m_ssoAction = "                          + m_ssoAction
                + " m_allowNavigateInExtBrowser = "          + m_allowNavigateInExtBrowser
                + " m_context = "                            + m_context
                + " m_from = "                               + m_from
                + " m_displayRules = "                       + m_displayRules
                + " m_widgetsList = "                        + m_widgetsList
                + " m_hints = "                              + m_hints
                + " m_lensCodeName = "                       + m_lensCodeName
                + " m_uriQuery = "                           + m_uriQuery
                + " m_extraParamsFormatted = "               + m_extraParamsFormatted
                + " m_valueForAllAccounts = "                + m_valueForAllAccounts
                + " m_simplifiedMode = "                     + m_simplifiedMode
                + " m_ssoType = "                            + ( m_ssoType != null ? m_ssoType.codeName() : "null")
                + " m_srcProcess = "                         + m_srcProcess;
    }

    /**
     * The field order here defines the parcel layout that the Parcel constructor reads. Only the
     * first group of strings is turned from blank into ""; later strings such as m_context are
     * written as they are, null included.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(CoreUtils.isNotBlank( m_baseUrl )                    ? m_baseUrl                     : "" );
        out.writeString(CoreUtils.isNotBlank( m_relUrl )                     ? m_relUrl                      : "" );
        out.writeValue(m_conid);
        out.writeString(CoreUtils.isNotBlank( m_title )                      ? m_title                       : "" );
        writeBoolCompat( out, m_skipSsoAuthentication );
        out.writeString(CoreUtils.isNotBlank( m_newsArticleId )              ? m_newsArticleId               : "" );
        // An empty or missing array is written as null.
        out.writeStringArray(!CoreUtils.isEmptyObject( m_tradingIneligibilityReasons ) ? m_tradingIneligibilityReasons : null );
        out.writeString(CoreUtils.isNotBlank( m_companyName )                ? m_companyName                 : "" );
        out.writeString(CoreUtils.isNotBlank( m_tradeExecId )                ? m_tradeExecId                 : "" );
        out.writeString(CoreUtils.isNotBlank( m_accountAllocationId )        ? m_accountAllocationId         : "" );
        out.writeString(CoreUtils.isNotBlank( m_conidExStr )                 ? m_conidExStr                  : "" );
        // The SSO action and type go through Java serialization, so their classes have to
        // implement Serializable.
        out.writeSerializable(m_ssoAction);
        writeBoolCompat( out, m_allowNavigateInExtBrowser );
        out.writeString( m_context );
        out.writeString( m_from  );
        out.writeList(m_displayRules);
        out.writeString( m_widgetsList  );
        out.writeMap( m_hints );
        out.writeString( m_lensCodeName  );
        out.writeMap( m_uriQuery );
        out.writeString( m_extraParamsFormatted  );
        out.writeString( m_valueForAllAccounts  );
        writeBoolCompat( out, m_simplifiedMode );
        out.writeSerializable( m_ssoType  );
        out.writeString( m_srcProcess );
        out.writeString( m_extraInfo );
        // The last two flags come after m_extraInfo, matching the final reads in the Parcel
        // constructor.
        writeBoolCompat( out, m_embedded );
        writeBoolCompat( out, m_keepsSession );
    }
}
