package control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.contract2.SecType;
import app.flags.BitMask;
import app.flags.MarketDataField;
import app.study.StudyCapabilities;
import fix.message.ApiMessage;
import fix.tag.FieldTags;
import mktdata.MarketRequest;
import text.CoreUtils;
import utils.MessageUtils;

/**
 * The market data of one instrument (a contract on an exchange), kept by Control's record
 * managers (MarketDataManager) under its server id. The server's "i" messages carry its fields:
 * each update is merged into the snapshot (AccountState.applyUpdates) and the listeners get the
 * changes. Values are read from the snapshot by their FieldTags field; values FieldTags has no
 * name for are read under their MarketDataField id.
 */
public class Record extends OrderTicket implements portfolio.PositionUtils.PositionView, OrderTextSource {

    /** Market open state of the first level (l1Status); sent as MKT_OPEN_STATUS (its code or name). */
    public enum MktOpenStatus {
        UNKNOWN("U", 0, ""),
        OPEN("O", sab.gt.app.R.string.OPEN, "Open"),
        PRE_OPEN("P", 0, "Pre-open"),
        CLOSED("C", sab.gt.app.R.string.CLOSED, "Closed"),
        /** The overnight session (the contract trades on the overnight venue). */
        OVERNIGHT("N", sab.gt.app.R.string.overnightTrading, "Overnight");

        private final String m_code;
        private final int m_labelId;
        private final String m_label;

        MktOpenStatus(String code, int labelId, String label) {
            m_code = code;
            m_labelId = labelId;
            m_label = label;
        }

        /** The label of the state shown beside the price (the string resource, else the plain label). */
        public String displayName() {
            if (m_labelId != 0) {
                String text = app.compat.AndroidResources.getString(m_labelId);
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
            return m_label;
        }

        /** The state for a received code ("O", "P", "C", "N") or name; null when unknown. */
        public static MktOpenStatus byCode(String code) {
            if (code == null || code.isEmpty()) {
                return null;
            }
            for (MktOpenStatus status : values()) {
                if (status.m_code.equalsIgnoreCase(code) || status.name().equalsIgnoreCase(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** Crypto contracts are shown as traded through the PAXOS venue. */
    public static boolean paxosFlag;
    public static boolean cryptoPaxosFlag;

    private static int s_idCounter = 1;

    private final String m_serverId;
    private final List<RecordListener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<Record> m_followers = new CopyOnWriteArrayList<>();
    private String m_keySuffix;
    private ContractDescriptor m_contractInfo;
    private boolean m_internal;
    private String m_requestFields;
    private Object m_requestOption;
    private Record m_derivedRecord;
    private volatile long m_snapshotTime;
    private final AtomicBoolean m_snapshotRequestSent = new AtomicBoolean();

    public MktOpenStatus l1Status = MktOpenStatus.UNKNOWN;
    /** The market data state of the request (ContractKey: live, snapshot, delayed, ...). */
    public volatile ContractKey requestState;
    public String mktCloseTime;

    private static synchronized String nextServerId() {
        return "Q" + s_idCounter++;
    }

    public Record(ContractDescriptor contract) {
        this(contract, nextServerId());
    }

    public Record(ContractDescriptor contract, String serverId) {
        super(contract, serverId);
        m_serverId = serverId;
        // a combo's legs follow it (getL1List: the option sheet's legs, the contract details' legs section)
        for (Object leg : contract.getLegs()) {
            addFollower(Control.getInstance().getRecord(((ContractDescriptor.ComboLeg) leg).getContract()));
        }
    }

    @Override
    public AccountState createDescriptor(ContractDescriptor security) {
        return new AccountState(security);
    }

    // ---- the descriptor's values

    public ContractDetails getDetails() { return descriptor.getDetails(); }

    /** The contract details of the record, created empty when none came yet (AccountState.ensureDetails). */
    public ContractDetails getOrCreateContractDetails() { return descriptor.ensureDetails(); }
    public void setDetails(ContractDetails details) { descriptor.setDetails(details); }
    /** The contract details' description; a record without details (the account summary's "-NN@ACCOUNT") has its own. */
    public String getDescription() { return descriptor.getDescription() != null ? descriptor.getDescription() : value(FieldTags.DESCRIPTION); }
    public StudyCapabilities getSnapshotCache() { return descriptor.getSnapshotCache(); }
    public String getAccountId() { return descriptor.getAccountId(); }
    public String getListingExchange() { return descriptor.getListingExchange(); }
    public String getDisplayName() { return descriptor.getDisplayName(); }

    // ---- identity

    public String getServerId() {
        return m_serverId;
    }

    public String getRecordId() {
        return m_serverId;
    }

    /** The key of the record in its manager: the contract descriptor text. */
    public String getKey() {
        return descriptor.account.getDescriptor();
    }

    public String getRecordKey() {
        return getKey();
    }

    public ContractDescriptor getContract() {
        return descriptor.account;
    }

    public ContractDescriptor contractDescriptor() {
        return descriptor.account;
    }

    /** The record's contract (conid and exchange) as a ContractDescriptor. */
    public ContractDescriptor conidExchObj() {
        return contractDescriptor();
    }

    public boolean hasContract() {
        return !ContractDescriptor.isNullOrNone(descriptor.account);
    }

    public int getConid() {
        return descriptor.account.getConId();
    }

    public int contractId() {
        return descriptor.account.getConId();
    }

    public String conidEx() {
        return getConidEx();
    }

    public String conidExch() {
        return getConidEx();
    }

    public String getConIdEx() {
        return getConidEx();
    }

    public String getKeySuffix() {
        return m_keySuffix;
    }

    public void setKeySuffix(String keySuffix) {
        m_keySuffix = keySuffix;
    }

    /** The actual contract when it differs from the requested one (e.g. a continuous future), else the record's own. */
    public ContractDescriptor getContractInfo() {
        return m_contractInfo != null ? m_contractInfo : descriptor.account;
    }

    public void setContractInfo(ContractDescriptor contractInfo) {
        m_contractInfo = contractInfo;
    }

    /** Internal records (quote sessions, factories) are not shown in the lists. */
    public boolean isInternal() {
        return m_internal;
    }

    public void setInternal(boolean internal) {
        m_internal = internal;
    }

    // ---- subscription

    /** The market data field ids requested for this record (comma separated). */
    public String getRequestFields() {
        return m_requestFields;
    }

    public void setRequestFields(String requestFields) {
        m_requestFields = requestFields;
    }

    public Object getRequestOption() {
        return m_requestOption;
    }

    public void setRequestOption(Object requestOption) {
        m_requestOption = requestOption;
    }

    /** The pending (not yet answered) request is dropped. */
    public void clearPendingFields() {
        m_requestFields = null;
    }

    /** The request for this record's market data; null while nobody listens or no fields are asked. */
    public MarketRequest buildMarketRequest() {
        if (m_listeners.isEmpty() || CoreUtils.isEmpty(m_requestFields)) {
            return null;
        }
        MarketRequest request = new MarketRequest(m_serverId, m_requestFields, BitMask.EMPTY, null, null, m_keySuffix);
        request.setOption(m_requestOption);
        return request;
    }

    /**
     * Adds the listener; with sendRequest the market data is requested at once. Returns false
     * when the listener was already there.
     */
    public boolean subscribeListener(RecordListener listener, boolean sendRequest) {
        if (listener == null || m_listeners.contains(listener)) {
            return false;
        }
        m_listeners.add(listener);
        if (listener instanceof ControlProvider && m_requestFields != null) {
            // the fields the listener shows (a table's columns: QuotesRecordHandler) are asked too
            app.flags.IntFlags shown = ((ControlProvider) listener).getConnection();
            for (Integer id : shown != null ? shown.getValues() : new ArrayList<Integer>()) {
                if (!("," + m_requestFields + ",").contains("," + id + ",")) m_requestFields += "," + id;
            }
        }
        if (sendRequest) {
            Control.getInstance().sendRecordSnapshot(this);
        }
        return true;
    }

    public boolean subscribeListener(RecordListener listener) {
        return subscribeListener(listener, true);
    }

    public void unsubscribeListener(RecordListener listener) {
        m_listeners.remove(listener);
    }

    /** Removes the listener; with cancelRequest the market data is cancelled when nobody listens any more. */
    public boolean unsubscribeListener(RecordListener listener, boolean cancelRequest) {
        boolean removed = m_listeners.remove(listener);
        if (cancelRequest && removed && m_listeners.isEmpty()) {
            Control.getInstance().sendCancelRequest(getKey());
        }
        return removed;
    }

    /** Set while a snapshot request of the snapshot cache is pending (QuoteSessionManager). */
    public AtomicBoolean getSnapshotRequestSent() {
        return m_snapshotRequestSent;
    }

    public void subscribe(RecordListener listener) {
        subscribeListener(listener, true);
    }

    public void unsubscribe(RecordListener listener) {
        unsubscribeListener(listener);
    }

    public boolean hasListeners() {
        return !m_listeners.isEmpty();
    }

    /** Records that follow this one (e.g. the legs of a combo). */
    public List<Record> getL1List() {
        return new ArrayList<>(m_followers);
    }

    public void addFollower(Record follower) {
        if (!m_followers.contains(follower)) {
            m_followers.add(follower);
        }
    }

    /** The record of the underlying / actual contract, when the server named one. */
    public Record getDerivedRecord() {
        return m_derivedRecord;
    }

    public void setDerivedRecord(Record derivedRecord) {
        m_derivedRecord = derivedRecord;
    }

    /** The contract's note (the server's NOTE, applyUpdate): empty until it comes (the option sheet's title). */
    @Override
    public String getNote() {
        return CoreUtils.sanitize(super.getNote());
    }

    // ---- updates

    /** Merges a market data update and tells the listeners what changed. */
    public void applyUpdate(ApiMessage update, MarketDataChanges changes) {
        descriptor.applyUpdates(update, changes);
        applyUpdates(update, changes);
        String note = FieldTags.NOTE.getString(update); // the contract's note, as ScannerRecord reads it
        if (note != null) setNote(note);
        m_snapshotTime = System.currentTimeMillis();
        m_awaitingUpdate = false;
        for (RecordListener listener : m_listeners) {
            listener.onRecordChange(this, changes);
        }
        for (RecordListener listener : m_columnListeners) {
            listener.onRecordChange(this, changes);
        }
    }

    public long getSnapshotTime() {
        return m_snapshotTime;
    }

    /** Milliseconds since the last update; Long.MAX_VALUE before any. */
    public long getSnapshotAge() {
        return m_snapshotTime == 0L ? Long.MAX_VALUE : System.currentTimeMillis() - m_snapshotTime;
    }

    // ---- values

    /** The merged market data value (OrderTicket.getTagValue: the update's fields, else the descriptor's). */
    private String value(FieldTags.ActionKey key) {
        return getTagValue(key.getId());
    }

    private String value(Integer marketDataField) {
        return getTagValue(marketDataField.intValue());
    }

    public String getLastPrice() {
        return value(FieldTags.LAST_PRICE);
    }

    public String lastPrice() {
        return getLastPrice();
    }

    public String getBid() {
        return value(FieldTags.BID);
    }

    public String getBidPrice() {
        return getBid();
    }

    public String bidPrice() {
        return getBid();
    }

    public String getAsk() {
        return value(FieldTags.ASK);
    }

    public String getAskPrice() {
        return getAsk();
    }

    public String askPrice() {
        return getAsk();
    }

    public String getBidSize() {
        return value(FieldTags.BID_SIZE);
    }

    public String getAskSize() {
        return value(FieldTags.ASK_SIZE);
    }

    public String getLastSize() {
        return value(MarketDataField.L_LAST_SIZE);
    }

    public String getChange() {
        return value(FieldTags.CHANGE);
    }

    public String change() {
        return getChange();
    }

    public String getChangePercent() {
        return value(FieldTags.CHANGE_PERCENT);
    }

    public String getVolume() {
        return value(FieldTags.VOLUME);
    }

    public String volume() {
        return getVolume();
    }

    public String avgDailyVolume() {
        return value(MarketDataField.AVG_DAILY_VOLUME);
    }

    public String optionIvPercentile() {
        return value(MarketDataField.IV_CHANGE);
    }

    public String getHigh() {
        return value(FieldTags.HIGH);
    }

    public String getLow() {
        return value(FieldTags.LOW);
    }

    public String getOpen() {
        return value(FieldTags.OPEN);
    }

    public String close() {
        return value(FieldTags.CLOSE);
    }

    public String getClose() {
        return close();
    }

    public String getMarketValue() {
        return value(FieldTags.MARKET_VALUE);
    }

    public String marketValue() {
        return getMarketValue();
    }

    public String getPosition() {
        return value(FieldTags.POSITION);
    }

    /** The position quantity as text (the header's quantity) and as the column value. */
    public String quantityText() { return getPosition(); }

    public String getPositionValue() { return getPosition(); }

    public String averagePrice() { return getAvgPrice(); }

    /** The combo's legs (the leg records). */
    public List<Record> getLegsList() { return getLegs(); }

    /** The position size (PositionView). */
    @Override
    public String getPrimaryValue() {
        return getPosition();
    }

    /** The position's market value (PositionView). */
    @Override
    public String getSecondaryValue() {
        return getMarketValue();
    }

    @Override
    public boolean isEnabled() {
        return MessageUtils.boolOrDefault(FieldTags.ENABLED.get(tags), false);
    }

    public String position() {
        return getPosition();
    }

    public String getMarketDataAvailability() {
        return m_marketDataAvailability != null ? m_marketDataAvailability : value(FieldTags.MARKET_DATA_AVAILABILITY);
    }

    public String marketDataAvailability() {
        return getMarketDataAvailability();
    }

    /** Decimal places of the prices; 2 when the server sent none. */
    public int getPrecision() {
        Integer precision = FieldTags.PRECISION.get(tags);
        return precision == null ? 2 : precision.intValue();
    }

    public int precision() {
        return getPrecision();
    }

    @Override
    public String getSymbol() {
        String symbol = super.getSymbol();
        return symbol != null ? symbol : descriptor.account.getSymbol();
    }

    /** The security type code (STK, OPT, FUT, ...). */
    public String getSecType() {
        String secType = value(FieldTags.SEC_TYPE);
        return secType != null ? secType : descriptor.account.getType();
    }

    public String getSecTypeCode() {
        return getSecType();
    }

    public String secTypeCode() {
        return getSecType();
    }

    /** The market data availability code (a ContractKey code). */
    public String getKeyCode() {
        return getMarketDataAvailability();
    }

    public String getTypeCode() {
        return getSecType();
    }

    public SecType secTypeObj() {
        return SecType.fromCode(getSecType());
    }

    public String getExchange() {
        return value(FieldTags.EXCHANGE);
    }

    public String exchange() {
        return getExchange();
    }

    public String getDirectedExchange() {
        return value(FieldTags.DIRECTED_EXCHANGE);
    }

    /** The symbol shown for the record (its readers: a snapshot's title, "SYMBOL@exchange", a short symbol). */
    public String getDisplayExchange() {
        return getSymbol();
    }

    @Override
    public String getCurrency() {
        String currency = value(FieldTags.CURRENCY);
        return currency != null ? currency : super.getCurrency();
    }

    /** For crypto shown through PAXOS, the venue name, else the currency. */
    public String getCurrencyOrPaxos() {
        return paxosFlag && getPaxosName() != null ? getPaxosName() : getCurrency();
    }

    public String getPaxosName() {
        return paxosFlag || cryptoPaxosFlag ? "PAXOS" : null;
    }

    public String getTitle() {
        return value(FieldTags.TITLE);
    }

    /**
     * The line under the title of a chart drawn for the contract (the expanded row's mini chart,
     * beside TimeSeriesData's title): the company name, else the contract's description.
     */
    public String getSeriesInfo() {
        String company = getCompanyName();
        return company != null && !company.isEmpty() ? company : getDescription();
    }

    public String getName() {
        return value(FieldTags.NAME);
    }

    public String getLabel() {
        return value(FieldTags.LABEL);
    }

    public String getExpiry() {
        return value(FieldTags.EXPIRY);
    }

    public String expiry() {
        return getExpiry();
    }

    public String getStrike() {
        return value(FieldTags.STRIKE);
    }

    public String strike() {
        return getStrike();
    }

    public String right() {
        return value(FieldTags.RIGHT);
    }

    public String multiplier() {
        return value(FieldTags.MULTIPLIER);
    }

    public String getUnderlying() {
        return value(FieldTags.UNDERLYING);
    }

    public String underlying() {
        return getUnderlying();
    }

    public String getUnderlyingConid() {
        return value(MarketDataField.FIELD_UNDERLYING_CONID);
    }

    /** The underlying as conid@exchange (on this record's exchange, as the option chain opens it); null without one. */
    public String getUnderlyingConidEx() {
        String conid = getUnderlyingConid();
        return conid != null ? conid + "@" + getExchange() : null;
    }

    public String getStatus() {
        return value(FieldTags.STATUS);
    }

    public String statusFlags() {
        return getStatus();
    }

    /** The portfolio (security type group) the server put the record in. */
    public String getPortfolio() {
        return value(FieldTags.PORTFOLIO);
    }

    public boolean isCombo() {
        return descriptor.account.hasLegs();
    }

    public boolean isEventContract() {
        return SecType.EVENT_CONTRACT == secTypeObj();
    }

    public boolean isForecast() {
        return value(MarketDataField.FORECAST) != null;
    }

    /**
     * The contract is one the app shows through a web app (ForecastTrader forecast and event
     * contracts): panels show its raw symbol instead of the formatted description and type label.
     */
    public boolean isWebApp() {
        return isForecast() || isEventContract();
    }

    /** The data is delayed (the availability code says so). */
    public boolean isDelayed() {
        String mda = getMarketDataAvailability();
        return mda != null && mda.indexOf('D') >= 0;
    }

    /** No update for a minute. */
    public boolean isStale() {
        return getSnapshotAge() > 60000L;
    }

    /** The record carries a second price (converted value) besides its own. */
    public boolean hasSecondaryFlag() {
        return value(MarketDataField.DISPLAY_SECONDARY) != null;
    }

    public ContractDetails getContractDetails() {
        return getDetails();
    }

    public ContractDetails contractDetails() {
        return getDetails();
    }

    public StudyCapabilities getStudyCapabilities() {
        return getSnapshotCache();
    }

        /** The placeholder record of "no instrument". */
    public static final Record EMPTY = new Record(ContractDescriptor.NONE, "");

    private final List<RecordListener> m_columnListeners = new CopyOnWriteArrayList<>();
    private String m_marketDataAvailability;
    private Integer m_expiryType;
    private List<String> m_tags = new ArrayList<>();
    private boolean m_awaitingUpdate;
    private boolean m_snapshot;
    private portfolio.PositionBook m_portfolioInfo = new portfolio.PositionBook();

    // ---- holders (RecordHolder / binders: ControlProvider listeners)

    /** Adds the holder; with notifyNow a record that has data is handed to it at once. False when it was there. */
    public boolean addHolder(RecordListener holder, boolean notifyNow) {
        return addListener(m_listeners, holder, notifyNow);
    }

    public boolean addRecordListener(RecordListener listener, boolean notifyNow) {
        return addListener(m_listeners, listener, notifyNow);
    }

    /** Listeners of the leg columns of a combo. */
    public boolean addColumnsListener(RecordListener listener, boolean notifyNow) {
        return addListener(m_columnListeners, listener, notifyNow);
    }

    private boolean addListener(List<RecordListener> list, RecordListener listener, boolean notifyNow) {
        if (listener == null || list.contains(listener)) {
            return false;
        }
        list.add(listener);
        if (notifyNow && getSnapshotTime() != 0L) {
            listener.onRecord(this);
        }
        return true;
    }

    /** Removes the holder; with cancelRequest the market data is cancelled when nobody listens any more. */
    public boolean removeHolder(RecordListener holder, boolean cancelRequest) {
        return unsubscribeListener(holder, cancelRequest);
    }

    public boolean removeRecordListener(RecordListener listener, boolean cancelRequest) {
        return removeHolder(listener, cancelRequest);
    }

    public boolean removeColumnsListener(RecordListener listener, boolean cancelRequest) {
        return m_columnListeners.remove(listener);
    }

    /** Removes the holder; the request stays when keepSubscription is set, else it is cancelled as removeHolder does. */
    public void releaseHolder(RecordListener holder, boolean keepSubscription, boolean cancelRequest) {
        removeHolder(holder, !keepSubscription && cancelRequest);
    }

    public void detachHolder(RecordListener holder) {
        unsubscribeListener(holder);
    }

    public void removeProvider(RecordListener provider) {
        unsubscribeListener(provider);
    }

    // ---- state kept on the record

    /** The positions (portfolio partitions) held in this contract, as the portfolio last sent them. */
    public portfolio.PositionBook getPortfolioInfo() {
        return m_portfolioInfo;
    }

    /** The partitions (allocations) holding this contract: the portfolio info. */
    public portfolio.PositionBook partitions() {
        return m_portfolioInfo;
    }

    /** The partition (allocation) positions of this contract: the portfolio info. */
    public portfolio.PositionBook getPartitionAllocationData() {
        return m_portfolioInfo;
    }

    public void setPortfolioInfo(portfolio.PositionBook portfolioInfo) {
        m_portfolioInfo = portfolioInfo != null ? portfolioInfo : new portfolio.PositionBook();
    }

    /** The snapshot, once the first update came; null before. */
    public ApiMessage getData() {
        return getSnapshotTime() != 0L ? tags : null;
    }

    /** The record itself when it stands for a contract (Control's records), else null. */
    public Record getControlRecord() {
        return hasContract() ? this : null;
    }

    public void setMarketDataAvailability(String marketDataAvailability) {
        m_marketDataAvailability = marketDataAvailability;
    }

    public Integer getExpiryType() {
        return m_expiryType;
    }

    public void setExpiryType(Integer expiryType) {
        m_expiryType = expiryType;
    }

    public void setContractDetails(ContractDetails details) {
        setDetails(details);
    }

    public void setTags(List<String> tags) {
        m_tags = tags != null ? new ArrayList<>(tags) : new ArrayList<>();
    }

    /** The tags in their stored (comma separated) form. */
    public String joinPersistent() {
        return m_tags.isEmpty() ? null : String.join(",", m_tags);
    }

    /**
     * The state text of a portfolio row (STATE_TAG, zalbevio.PortfolioItem): its key without leading
     * zeros (one digit kept), else its symbol when it has no key; a child row (level > 0) has its
     * level before it ("1:...").
     */
    public static String stripLeadingZeros(String key, String symbol, int level) {
        String text = key == null ? "" : key.trim().replaceFirst("^0+(?=.)", "");
        if (text.isEmpty()) {
            text = symbol == null ? "" : symbol;
        }
        return level > 0 ? level + ":" + text : text;
    }

    public static List<String> splitCsv(String csv) {
        List<String> list = new ArrayList<>();
        for (String s : split(csv, ",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /** Set while the record waits for an update it asked for; the next update clears it. */
    public void setAwaitingUpdate(boolean awaitingUpdate) {
        m_awaitingUpdate = awaitingUpdate;
    }

    public boolean isAwaitingUpdate() {
        return m_awaitingUpdate;
    }

    /** A one-time snapshot request rather than streaming data. */
    public void setSnapshot(boolean snapshot) {
        m_snapshot = snapshot;
    }

    public boolean isSnapshot() {
        return m_snapshot;
    }

    /** A value of the data providers' JSON: section, then key. */
    public Object getDataProviderValues(String section, String key) {
        JSONObject providers = json(Fields.DATA_PROVIDER_VALUES);
        JSONObject values = providers != null ? providers.optJSONObject(section) : null;
        return values != null ? values.opt(key) : null;
    }

    // ---- value helpers

    private static String[] split(String text, String separator) {
        return CoreUtils.isEmpty(text) ? new String[0] : text.split(java.util.regex.Pattern.quote(separator));
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Boolean boolValue(Integer marketDataField) {
        String v = value(marketDataField);
        return v == null ? null : Boolean.valueOf("1".equals(v) || "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v));
    }

    private boolean flag(Integer marketDataField) {
        return Boolean.TRUE.equals(boolValue(marketDataField));
    }

    private Double doubleValue(Integer marketDataField) {
        String v = value(marketDataField);
        try {
            return v == null ? null : Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Long longValue(Integer marketDataField) {
        String v = value(marketDataField);
        try {
            return v == null ? null : Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject json(Integer marketDataField) {
        String v = value(marketDataField);
        try {
            return v == null ? null : new JSONObject(v);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- fields without a MarketDataField name: their ids, from one private range (the stand-in server sends them under these)

    /** Market data field ids of the values below that MarketDataField has no name for. */
    public static final class Fields {
        public static final Integer CLIENT_ID = Integer.valueOf(11001);
        public static final Integer CONTRACT_DESCRIPTION_3 = Integer.valueOf(11002);
        public static final Integer PNL_FLAGGED = Integer.valueOf(11003);
        public static final Integer RESTRICT_CHART = Integer.valueOf(11004);
        public static final Integer PIP_VALUE = Integer.valueOf(11005);
        public static final Integer BID_YIELD = Integer.valueOf(11006);
        public static final Integer ASK_YIELD = Integer.valueOf(11007);
        public static final Integer UNSUPPORTED = Integer.valueOf(11008);
        public static final Integer BOND_REPORT_URL = Integer.valueOf(11009);
        public static final Integer DATA_LABEL = Integer.valueOf(11010);
        public static final Integer SOURCE_LABEL = Integer.valueOf(11011);
        public static final Integer HIDDEN = Integer.valueOf(11012);
        public static final Integer CATEGORY = Integer.valueOf(11013);
        public static final Integer INDUSTRY = Integer.valueOf(11014);
        public static final Integer ISIN = Integer.valueOf(11015);
        public static final Integer RESTRICTION = Integer.valueOf(11016);
        public static final Integer OUTCOME_FIRST = Integer.valueOf(11017);
        public static final Integer OUTCOME_SECOND = Integer.valueOf(11018);
        public static final Integer DIVIDEND_PRIMARY_TEXT = Integer.valueOf(11019);
        public static final Integer DIVIDEND_SECONDARY_TEXT = Integer.valueOf(11020);
        public static final Integer DIVIDEND_VALUE_TEXT = Integer.valueOf(11021);
        public static final Integer BBO_EXCHANGE = Integer.valueOf(11022);
        public static final Integer LAST_EXCHANGES = Integer.valueOf(11023);
        public static final Integer BID_EXCHANGES = Integer.valueOf(11024);
        public static final Integer ASK_EXCHANGES = Integer.valueOf(11025);
        public static final Integer BID_EXCHANGE = Integer.valueOf(11026);
        public static final Integer ASK_EXCHANGE = Integer.valueOf(11027);
        public static final Integer ALERTS_ALLOWED = Integer.valueOf(11028);
        public static final Integer ALT_POSITION = Integer.valueOf(11029);
        public static final Integer MARKET_VALUE_DELAYED = Integer.valueOf(11030);
        public static final Integer TRADE_RESTRICTED = Integer.valueOf(11031);
        public static final Integer CLOSE_RESTRICTED = Integer.valueOf(11032);
        public static final Integer TOOLTIP = Integer.valueOf(11033);
        public static final Integer DESCRIPTION_SUFFIX = Integer.valueOf(11034);
        public static final Integer SUMMARY = Integer.valueOf(11035);
        public static final Integer ORDER_KEY = Integer.valueOf(11036);
        public static final Integer HAS_OPTIONS = Integer.valueOf(11037);
        public static final Integer IMPACT_TRADE_ELIGIBLE = Integer.valueOf(11038);
        public static final Integer FUTURES_EXCHANGES = Integer.valueOf(11039);
        public static final Integer FUTURES_CONIDEX = Integer.valueOf(11040);
        public static final Integer MKT_CLOSE_TIME = Integer.valueOf(11041);
        public static final Integer MKT_OPEN_TIME = Integer.valueOf(11042);
        public static final Integer ALLOWED = Integer.valueOf(11043);
        public static final Integer CACHED_DESCRIPTION = Integer.valueOf(11044);
        public static final Integer ALTERNATE_KEY = Integer.valueOf(11045);
        public static final Integer EXPIRY_LABEL = Integer.valueOf(11046);
        public static final Integer LOCAL_SYMBOL = Integer.valueOf(11047);
        public static final Integer EXIT_FLAG = Integer.valueOf(11048);
        public static final Integer EXIT_STRATEGY = Integer.valueOf(11049);
        public static final Integer DELETED = Integer.valueOf(11050);
        public static final Integer EXPIRED = Integer.valueOf(11051);
        public static final Integer EXERCISABLE = Integer.valueOf(11052);
        public static final Integer ESTIMATED_PRICE_RANGE = Integer.valueOf(11053);
        public static final Integer ROUTED = Integer.valueOf(11054);
        public static final Integer BOOK_NAME = Integer.valueOf(11055);
        public static final Integer CONVERSION_SYMBOL = Integer.valueOf(11056);
        public static final Integer LEFT_DETAIL = Integer.valueOf(11057);
        public static final Integer RIGHT_DETAIL = Integer.valueOf(11058);
        public static final Integer LEFT_DETAIL_VALUE = Integer.valueOf(11059);
        public static final Integer RIGHT_DETAIL_VALUE = Integer.valueOf(11060);
        public static final Integer SUB_VALUE_TEXT = Integer.valueOf(11061);
        public static final Integer MARKER_TEXT = Integer.valueOf(11062);
        public static final Integer ORDER_PERM_ID = Integer.valueOf(11063);
        public static final Integer FUTURES_VALUE = Integer.valueOf(11064);
        public static final Integer DETAIL_SUB_TEXT = Integer.valueOf(11065);
        public static final Integer POSITION_NAME = Integer.valueOf(11066);
        public static final Integer POSITION_SUBTITLE = Integer.valueOf(11067);
        public static final Integer PAID = Integer.valueOf(11068);
        public static final Integer LEFT_VALUE = Integer.valueOf(11069);
        public static final Integer RIGHT_VALUE = Integer.valueOf(11070);
        public static final Integer HIGH_LEFT_VALUE = Integer.valueOf(11071);
        public static final Integer HIGH_RIGHT_VALUE = Integer.valueOf(11072);
        public static final Integer LOW_LEFT_VALUE = Integer.valueOf(11073);
        public static final Integer LOW_RIGHT_VALUE = Integer.valueOf(11074);
        public static final Integer LEGS_POSITION = Integer.valueOf(11075);
        public static final Integer TRADING_PERMISSION = Integer.valueOf(11076);
        public static final Integer COMBO_CLOSE_INFO = Integer.valueOf(11077);
        public static final Integer CCMID = Integer.valueOf(11078);
        public static final Integer FUT_OPT_INFO = Integer.valueOf(11079);
        public static final Integer CLARIFICATION = Integer.valueOf(11080);
        public static final Integer EXCHANGE_INFO = Integer.valueOf(11081);
        public static final Integer ERROR_TEXT = Integer.valueOf(11082);
        public static final Integer REAL_CODE = Integer.valueOf(11083);
        public static final Integer RELATED_FILTER = Integer.valueOf(11084);
        public static final Integer U2 = Integer.valueOf(11085);
        public static final Integer V = Integer.valueOf(11086);
        public static final Integer EXERCISE_TAG = Integer.valueOf(11087);
        public static final Integer CLOSE_SIDE_DATA = Integer.valueOf(11088);
        public static final Integer VETO_TRANSMIT = Integer.valueOf(11089);
        public static final Integer LEGS_TEXT = Integer.valueOf(11090);
        public static final Integer SUB_DESCRIPTION = Integer.valueOf(11091);
        public static final Integer WARNING_DATE = Integer.valueOf(11092);
        public static final Integer BADGE_VALUE = Integer.valueOf(11093);
        public static final Integer STATUS_INFO = Integer.valueOf(11094);
        public static final Integer PERFORMANCE_ENABLED = Integer.valueOf(11095);
        public static final Integer L0 = Integer.valueOf(11096);
        public static final Integer ANNOTATION = Integer.valueOf(11097);
        public static final Integer OPTIMAL_ACTION = Integer.valueOf(11098);
        public static final Integer RECURRING_INVESTMENT = Integer.valueOf(11099);
        public static final Integer Y2 = Integer.valueOf(11100);
        public static final Integer OVERNIGHT_TRADING = Integer.valueOf(11101);
        public static final Integer LOGO_ID = Integer.valueOf(11102);
        public static final Integer DATA_VALUE = Integer.valueOf(11103);
        public static final Integer FOP_UNDERLYING_CONID = Integer.valueOf(11104);
        public static final Integer SPREAD = Integer.valueOf(11105);
        public static final Integer MID_PRICE = Integer.valueOf(11106);
        public static final Integer NET_EXPENSE_RATIO = Integer.valueOf(11107);
        public static final Integer FUND_DESCRIPTION = Integer.valueOf(11108);
        public static final Integer SNAPSHOT_INFO = Integer.valueOf(11109);
        public static final Integer EPS = Integer.valueOf(11110);
        public static final Integer PE_RATIO = Integer.valueOf(11111);
        public static final Integer QUANTITY_FORMAT = Integer.valueOf(11112);
        public static final Integer DATA_PROVIDER_VALUES = Integer.valueOf(11113);
        public static final Integer INELIGIBILITY_REASONS = Integer.valueOf(11114);
        public static final Integer DETAIL_LINES = Integer.valueOf(11115);
        public static final Integer STOCK_RATING = Integer.valueOf(11116);
        public static final Integer MARGIN_DATA = Integer.valueOf(11117);
        /** The analyst rating of a popular company row (IndustrySearchSubscription). */
        public static final Integer ANALYST_RATING = Integer.valueOf(11118);
        /** The market open state of the contract: O open, P pre-open, C closed, N overnight (Record.MktOpenStatus). */
        public static final Integer MKT_OPEN_STATUS = Integer.valueOf(11119);

        private Fields() {
        }
    }

    public String getClientId() { return value(Fields.CLIENT_ID); }
    public String getDescription1() { return value(FieldTags.CONTRACT_DESCRIPTION_1); }
    public String getDescription2() { return value(FieldTags.CONTRACT_DESCRIPTION_2); }
    public String getDescription3() { return value(Fields.CONTRACT_DESCRIPTION_3); }
    public String getDescription4() { return value(FieldTags.CONTRACT_DESCRIPTION_4); }
    public boolean isPnlFlagged() { return flag(Fields.PNL_FLAGGED); }
    public boolean isH1Set() { return isPnlFlagged(); }
    public Boolean restrictChart() { return boolValue(Fields.RESTRICT_CHART); }
    public SecType getContractType() { return secTypeObj(); }
    public String getConId() { return getConidText(); }
    public String getConidText() { return getConid() > 0 && getConid() != Integer.MAX_VALUE ? String.valueOf(getConid()) : null; }
    public String getConidString() { return getConidText(); }
        public ContractDescriptor getPositionInfo() { return descriptor.account; }
    public ContractDescriptor contract() { return descriptor.account; }
    public String[] getIneligibilityReasons() { return split(value(Fields.INELIGIBILITY_REASONS), ";"); }
    public String[] getA0Array() { return getIneligibilityReasons(); }
    public String getContractCode() { return getKeyCode(); }
    /**
     * The market open state: the received MKT_OPEN_STATUS (kept in l1Status), else the state set
     * before; null while none is known (the price panel hides its state label then).
     */
    public MktOpenStatus mktOpenStatus() {
        MktOpenStatus received = MktOpenStatus.byCode(value(Fields.MKT_OPEN_STATUS));
        if (received != null) {
            l1Status = received;
        }
        return l1Status == MktOpenStatus.UNKNOWN ? null : l1Status;
    }
    public String getV2() { return getAvgPrice(); }
    public String getAvgPrice() { return value(FieldTags.AVERAGE_COST); } // a held position's, as its values below
    public String getPipValue() { return value(Fields.PIP_VALUE); }
    public String getB0Data() { return getExchange(); }
    public String lastYield() { return value(MarketDataField.FIELD_LAST_YIELD); }
    public String bidYield() { return value(Fields.BID_YIELD); }
    public String askYield() { return value(Fields.ASK_YIELD); }
    public String highPrice() { return getHigh(); }
    public String lowPrice() { return getLow(); }
    public String getHighPrice() { return getHigh(); }
    public String high() { return getHigh(); }
    public String getX2() { return getDirectedExchange(); }
    public String directedExchange() { return getDirectedExchange(); }
    public boolean isUnsupported() { return flag(Fields.UNSUPPORTED); }
    public String getSnapshotType() { return getKeyCode(); }
    public String bondReportUrl() { return value(Fields.BOND_REPORT_URL); }
    public String bondReportLink() { return bondReportUrl(); }
    public String getSnapshotTimestamp() { return bondReportUrl(); }
    public String getDataLabel() { return value(Fields.DATA_LABEL); }
    public String getTradeClass() { return getTradingClass(); }
    public String getSourceLabel() { return value(Fields.SOURCE_LABEL); }
    public boolean isHidden() { return flag(Fields.HIDDEN); }
    public String getTitleText() { return getTitle(); }
    public String getHeadline() { return getTitle(); }
    public String getDetailText() { return getChange(); }
    public String getFormattedChange() { return getChange(); }
    public String getStatusText() { return getStatus(); }
    public String statusText() { return getStatus(); }
    public String getStatusChar() { return getStatus(); }
    public String getStatusField() { return getStatus(); }
    public String getMarketDataStatus() { return getStatus(); }
    public String orderStatus() { return getStatus(); }
    public String getClosePrice() { return close(); }
    public String getCategory() { return value(Fields.CATEGORY); }
    public String getCategoryText() { return getCategory(); }
    public String getIndustryText() { return value(Fields.INDUSTRY); }
    public String getIsin() { return value(Fields.ISIN); }
    public String getRestriction() { return value(Fields.RESTRICTION); }
    public String restriction() { return getRestriction(); }
    public List<String> getDetailLines() { return java.util.Arrays.asList(split(value(Fields.DETAIL_LINES), "\n")); }
    public String getPriceText() { return getLastPrice(); }
    public String getLast() { return getLastPrice(); }
    public String getValue() { return getLastPrice(); }
    public String getCurrentPrice() { return getLastPrice(); }
    public String getValidFirstText() { return getLastPrice(); }
    public String getValidSecondText() { return getChange(); }
    /** The exchange shown to the user: the listing exchange, else the market data's. */
    public String getExchangeName() { return AccountState.pickValid(getListingExchange(), getExchange()); }
    /** The market data's contract description, else the contract's description (an option's: the option sheet's legs). */
    public String getContractDescription() {
        String description = value(MarketDataField.CONTRACT_DESCRIPTION);
        return description != null ? description : getDescription();
    }
    public String getSecurityType() { return getSecType(); }
    public String typeCode() { return getSecType(); }
    public String getRawSecType() { return value(FieldTags.SEC_TYPE); }
    public SecType getSecTypeEnum() { return secTypeObj(); }
    public SecType contractType() { return secTypeObj(); }
    public String getSymbolKey() { return getConidEx(); }
    public String getChartKey() { return getConidEx(); }
    public String h() { return getConidEx(); }
    public String getOrCreateO0() { return getConidEx(); }
    public String getKeyString() { return getKey(); }
    public String getContractKeyString() { return getKey(); }
    public String vega() { return value(MarketDataField.VEGA); }
    public String delta() { return value(MarketDataField.DELTA); }
    public String gamma() { return value(MarketDataField.GAMMA); }
    public String theta() { return value(MarketDataField.THETA); }
    public String getDelta() { return delta(); }
    public String getGamma() { return gamma(); }
    public int getPriceFormat() { return getPrecision(); }
    public String getOutcomeFirstText() { return value(Fields.OUTCOME_FIRST); }
    public String getOutcomeSecondText() { return value(Fields.OUTCOME_SECOND); }
    public String getDividendAmount() { return value(MarketDataField.DIVIDEND_AMOUNT); }
    public String dividendAmount() { return getDividendAmount(); }
    public String dividendDate() { return value(MarketDataField.DIVIDEND_DATE); }
    public String getDividendYield() { return value(MarketDataField.DIVIDEND_YIELD); }
    public String dividendYield() { return getDividendYield(); }
    public String dividendPrimaryText() { return value(Fields.DIVIDEND_PRIMARY_TEXT); }
    public String dividendSecondaryText() { return value(Fields.DIVIDEND_SECONDARY_TEXT); }
    public String dividendValueText() { return value(Fields.DIVIDEND_VALUE_TEXT); }
    public String getTimeValuePct() { return value(MarketDataField.TIME_VALUE_PCT); }
    public String getBboExchange() { return value(Fields.BBO_EXCHANGE); }
    public String getLastExchanges() { return value(Fields.LAST_EXCHANGES); }
    public String getBidExchanges() { return value(Fields.BID_EXCHANGES); }
    public String getAskExchanges() { return value(Fields.ASK_EXCHANGES); }
    public String lastExchange() { return value(MarketDataField.LAST_NBBO_EXCHANGE); }
    public String bidExchange() { return value(Fields.BID_EXCHANGE); }
    public String askExchange() { return value(Fields.ASK_EXCHANGE); }
    public String bidSize() { return getBidSize(); }
    public String askSize() { return getAskSize(); }
    public String lastSize() { return getLastSize(); }
    public boolean isQ1True() { return flag(Fields.ALERTS_ALLOWED); }
    public String getS() { return getPosition(); }
    public String getPositionQuantity() { return getPosition(); }
    public String getAltPosition() { return value(Fields.ALT_POSITION); }
    public boolean isMarketValueDelayed() { return flag(Fields.MARKET_VALUE_DELAYED); }
    public boolean isE1True() { return isMarketValueDelayed(); }
    public boolean isTradeRestricted() { return flag(Fields.TRADE_RESTRICTED); }
    public boolean isCloseRestricted() { return flag(Fields.CLOSE_RESTRICTED); }
    public String getDailyPnl() { return value(FieldTags.DAILY_PNL); }
    public String dailyPnl() { return getDailyPnl(); }
    public String getX() { return getDailyPnl(); }
    public String getUnrealizedPnl() { return value(FieldTags.UNREALIZED_PNL); }
    public String getB0Field() { return getUnrealizedPnl(); }
    public String getU() { return getMarketValue(); }
    public String costBasis() { return value(FieldTags.COST_BASIS); }
    public String getR() { return costBasis(); }
    public String getRealizedPnl() { return value(MarketDataField.REALIZED_PNL); }
    public String getA0Field() { return getRealizedPnl(); }
    public boolean isInvalid() { return !hasContract(); }
    public boolean isValid() { return hasContract() && getSnapshotTime() != 0L; }
    public String getTooltipText() { return value(Fields.TOOLTIP); }
    public boolean isSubscribedFlag() { return getSnapshotTime() != 0L; }
    public String getDescriptionSuffix() { return value(Fields.DESCRIPTION_SUFFIX); }
    public String getSummary() { return value(Fields.SUMMARY); }
    public String getOrderRecordKey() { return value(Fields.ORDER_KEY); }
    public Boolean hasOptions() { return boolValue(Fields.HAS_OPTIONS); }
    public String description() { return getDescription(); }
    public String getImpliedVolatility() { return value(MarketDataField.IMPLIED_VOLATILITY); }
    public String getIvChange() { return value(MarketDataField.IV_CHANGE); }
    public String getTheta() { return theta(); }
    public String getVega() { return vega(); }
    /** The fields the table columns subscribe for these values (DividendDateColumn, DaysToLtdColumn). */
    public String getDividendDate() { return value(MarketDataField.FieldId36); }
    public String getCalendarDaysToLtd() { return value(MarketDataField.DAYS_LTD); }
    /** A held position's values travel under the portfolio's tags, as its market value and position do. */
    public String getUnrealizedPnlPercent() { return value(FieldTags.UNREALIZED_PNL_PERC); }
    /** A position of non-zero size is held in the contract. */
    public boolean hasPosition() { return portfolio.PositionUtils.isNonZero(getPosition()); }
    /** The values the Kotlin screens read, each from the field their columns subscribe. */
    public String openInterest() { return value(MarketDataField.OPEN_INTEREST); }
    public String getOpenInterest() { return openInterest(); }
    public String shortableShares() { return value(MarketDataField.FIELD_SHORTABLE_SHARES); }
    public String feeRate() { return value(MarketDataField.FIELD_FEE_RATE); }
    public String histVolatility() { return getHistoricalVolatility(); }
    /** The alignment / key risk tags ImpactSolvaLixSection subscribes (SolvaLix pair, impact dashboard pair). */
    public String solvaLixAlignment() { return value(MarketDataField.FIN_LENS_ALIGNMENT_BACKGROUND); }
    public String solvaLixKeyRisks() { return value(MarketDataField.IMPACT_KEY_RISKS); }
    public String impactValue() { return value(MarketDataField.IMPACT_VALUES_ALIGNMENT); }
    public String getLastPriceValue() { return getLastPrice(); }
    public String getChangeText() { return getChange(); }
    public String changeText() { return getChange(); }
    public String getCompanyName() {
        ContractDetails details = getDetails();
        return details != null ? details.getCompanyName() : null;
    }
    /** The impact effect icon text (the effect column and the icons column read it). */
    public String impactEffect() { return value(MarketDataField.IMPACT_EFFECT); }
    public String impactFlag() { return value(FieldTags.IMPACT_FLAGS); }
    public String marketDataIcons() { return impactEffect(); }
    public Boolean isImpactTradeEligible() { return boolValue(Fields.IMPACT_TRADE_ELIGIBLE); }
    public List<Record> getLegs() { return getL1List(); }
    public List<Record> comboLegs() { return getL1List(); }
    public String getFuturesExchanges() { return value(Fields.FUTURES_EXCHANGES); }
    public String getFuturesConidEx() { return value(Fields.FUTURES_CONIDEX); }
    public Long mktCloseTime() { return longValue(Fields.MKT_CLOSE_TIME); }
    public Long mktOpenTime() { return longValue(Fields.MKT_OPEN_TIME); }
    public Boolean getAllowedFlag() { return boolValue(Fields.ALLOWED); }
    public String getCachedDescription() { return value(Fields.CACHED_DESCRIPTION); }
    public String getAlternateKey() { return value(Fields.ALTERNATE_KEY); }
    public String getPrimaryPrice() { return value(MarketDataField.DISPLAY_PRIMARY); }
    public String getSecondaryPrice() { return value(MarketDataField.DISPLAY_SECONDARY); }
    public boolean hasPrimaryFlag() { return getPrimaryPrice() != null; }
    /** The market data type (ContractKey codes: delayed, frozen ...), as the option chain tests it. */
    public String getMarketDataType() { return getMarketDataAvailability(); }
    public String currency() { return getCurrency(); }
    public String getExpiryLabel() { return value(Fields.EXPIRY_LABEL); }
    public String getLocalSymbol() { return value(Fields.LOCAL_SYMBOL); }
    public String getFallbackSymbol() { return getSymbol(); }
    public String ticker() { return getSymbol(); }
    public boolean isEventTrader() { return isEventContract(); }
    public boolean isForecastContract() { return isForecast(); }
    public boolean isForecastTrader() { return isForecast(); }
    public Boolean getExitFlag() { return boolValue(Fields.EXIT_FLAG); }
    public Boolean isExitStrategyAvailable() { return boolValue(Fields.EXIT_STRATEGY); }
    public Boolean exitStrategyAvailable() { return isExitStrategyAvailable(); }
    public boolean isDeleted() { return flag(Fields.DELETED); }
    public boolean isExpired() { return flag(Fields.EXPIRED); }
    public Boolean isExercisable() { return boolValue(Fields.EXERCISABLE); }
    public Boolean getEstimatedPriceRangeAvailable() { return boolValue(Fields.ESTIMATED_PRICE_RANGE); }
    public boolean isStock() { return SecType.isStock(secTypeObj()); }
    public boolean isCrypto() { return SecType.CRYPTO == secTypeObj(); }
    public boolean isDerivative() { return secTypeObj().isDerivative(); }
    public AtomicBoolean getSnapshotPending() { return getSnapshotRequestSent(); }
    public boolean isRouted() { return flag(Fields.ROUTED); }
    public String getBookName() { return value(Fields.BOOK_NAME); }
    // The eligibility inputs under the cells' names (OrderPolicy.checkEligibility's routed / currency /
    // book name slots, as isRecordEligible fills them).
    public boolean eligibilityFlag() { return isRouted(); }
    public boolean getShowExchange() { return isRouted(); }
    public String eligibilityDetail() { return getCurrency(); }
    public String getExchangeInfo() { return getCurrency(); }
    public String secondaryCaption() { return getBookName(); }
    public String getDisplayCaption() { return getBookName(); }
    /** The symbol a contract cell shows (forex shows its display exchange instead). */
    public String displaySymbol() { return getSymbol(); }
    public boolean isClosed() { return mktOpenStatus() == MktOpenStatus.CLOSED; }
    public String getBookKey() { return getKeyCode(); }
    public String getStatusKey() { return getKeyCode(); }
    public String getConversionSymbol() { return value(Fields.CONVERSION_SYMBOL); }
    public String getLeftDetail() { return value(Fields.LEFT_DETAIL); }
    public String getRightDetail() { return value(Fields.RIGHT_DETAIL); }
    public String getLeftDetailValue() { return value(Fields.LEFT_DETAIL_VALUE); }
    public String getRightDetailValue() { return value(Fields.RIGHT_DETAIL_VALUE); }
    public String getSubValueText() { return value(Fields.SUB_VALUE_TEXT); }
    public String getMarkerText() { return value(Fields.MARKER_TEXT); }
    public String getRecordName() { return getName(); }
    public String getOrderPermId() { return value(Fields.ORDER_PERM_ID); }
    public int getStatusCode() { return parseInt(getStatus()); }
    public String getFuturesValue() { return value(Fields.FUTURES_VALUE); }
    public String getBondValue() { return value(MarketDataField.BOND_YIELD); }
    public String getDetailSubText() { return value(Fields.DETAIL_SUB_TEXT); }
    public String getLastNbbo() { return value(MarketDataField.LAST_NBBO); }
    public String lastNbbo() { return getLastNbbo(); }
    public String getBidNbbo() { return value(MarketDataField.BID_NBBO); }
    public String getAskNbbo() { return value(MarketDataField.ASK_NBBO); }
    public String getPositionName() { return value(Fields.POSITION_NAME); }
    public String getPositionSubtitle() { return value(Fields.POSITION_SUBTITLE); }
    public Double getInTheMoney() { return doubleValue(MarketDataField.IN_THE_MONEY); }
    public Double inTheMoney() { return doubleValue(MarketDataField.IN_THE_MONEY); }
    public String getTimeZoneId() { return value(MarketDataField.TIME_ZONE); }
    public Boolean getPaid() { return boolValue(Fields.PAID); }
    public String getLeftValue() { return value(Fields.LEFT_VALUE); }
    public String getRightValue() { return value(Fields.RIGHT_VALUE); }
    public String getHighLeftValue() { return value(Fields.HIGH_LEFT_VALUE); }
    public String getHighRightValue() { return value(Fields.HIGH_RIGHT_VALUE); }
    public String getLowLeftValue() { return value(Fields.LOW_LEFT_VALUE); }
    public String getLowRightValue() { return value(Fields.LOW_RIGHT_VALUE); }
    public String getLegsPosition() { return value(Fields.LEGS_POSITION); }
    public String getTradingPermission() { return value(Fields.TRADING_PERMISSION); }
    public String tradingPermission() { return getTradingPermission(); }
    /** The position's zigzag (price path) text of the contract details header (ZIGZAG_TEXT). */
    public String zigzagText() { return value(FieldTags.ZIGZAG_TEXT); }

    /** The conid@exchange of this combo with its legs flipped (FLIP_CONID_EX); null when there is none. */
    public String getFlipConidExch() { return value(FieldTags.FLIP_CONID_EX); }

    /** The flip record's target (FLIP_TARGET): "-" when the combo cannot be flipped. */
    public String getFlipTarget() { return value(FieldTags.FLIP_TARGET); }

    /** The conid@exchange orders open instead of this record's (ALTERNATE_CONID_EX); null when none. */
    public String alternateConidExch() { return value(FieldTags.ALTERNATE_CONID_EX); }

    /** The price trigger method ids allowed for this contract's price conditions (PRICE_TRIGGER_METHODS); null when it names none. */
    public List<String> priceTriggerMethodIds() {
        String ids = value(FieldTags.PRICE_TRIGGER_METHODS);
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String id : ids.split(";")) {
            if (!id.isEmpty()) {
                result.add(id);
            }
        }
        return result;
    }

    /** The contract details sections offered per tab as sent (TAB_SECTIONS); the tabs are rebuilt when it changes. */
    public String getMapKeys() { return value(FieldTags.TAB_SECTIONS); }

    /** TAB_SECTIONS by tab id: each tab's comma-separated section ids; null when the record has none. */
    public java.util.Map<String, String> tabSections() {
        String text = getMapKeys();
        if (text == null || text.isEmpty()) {
            return null;
        }
        java.util.Map<String, String> result = new java.util.LinkedHashMap<>();
        for (String entry : text.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                result.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return result;
    }

    /**
     * The chart toolbar's tabs for the series: with a bar interval (the key's interval label) the
     * allowed bar sizes (StudyCapabilities.getAllowedKeys, as ChartSubscription.buildTimeSeriesKey
     * picks the bar size from them), else all the contract's periods (getKeys); null without capabilities.
     */
    public List getTimePeriodOrBarSizeList(app.study.TimeSeriesKey key) {
        StudyCapabilities capabilities = getStudyCapabilities();
        if (capabilities == null) {
            return null;
        }
        String filter = getSymbolKey();
        return key != null && key.getIntervalLabel() != null ? capabilities.getAllowedKeys(filter) : capabilities.getKeys(filter);
    }

    /** The contract details sections the record offers: every section id of its tabs (TAB_SECTIONS); null when it names none. */
    public List<String> getActivities() {
        java.util.Map<String, String> tabs = tabSections();
        if (tabs == null) {
            return null;
        }
        List<String> sections = new ArrayList<>();
        for (String ids : tabs.values()) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    sections.add(id.trim());
                }
            }
        }
        return sections;
    }

    /** The country of the contract's trading venue (COUNTRY), shown beside its trading permission. */
    public String countryFlag() { return value(FieldTags.COUNTRY); }

    /** Tax lots can be shown for the position (TAX_LOTS_AVAILABLE). */
    public boolean taxLotsAvailable() { return "true".equalsIgnoreCase(value(FieldTags.TAX_LOTS_AVAILABLE)); }

    /** The symbol the impact back end knows the contract by (IMPACT_BACKEND_SYMBOL); null when none. */
    public String impactBackendSymbol() { return value(FieldTags.IMPACT_BACKEND_SYMBOL); }

    /** The web widget of the contract's mono web section (WIDGET_ID); null when it has none. */
    public String getWidgetId() { return value(FieldTags.WIDGET_ID); }

    // ---- position texts of the swap holdings screen (SwapRecordData)

    public String getFormattedPosition() { return value(FieldTags.FORMATTED_POSITION); }

    /** The independent position (a number as text; SwapRecordData reads it as portfolioName). */
    public String getPortfolioName() { return value(FieldTags.INDEPENDENT_POSITION); }

    /** The independent position formatted (SwapRecordData reads it as portfolioExchange). */
    public String getPortfolioExchange() { return value(FieldTags.FORMATTED_INDEPENDENT_POSITION); }

    public String getRawPositionText() { return value(FieldTags.RAW_POSITION_TEXT); }

    /** The contract can be delivered (DELIVERABLE): the delivery button. */
    public boolean isDeliverable() { return "true".equalsIgnoreCase(value(FieldTags.DELIVERABLE)); }

    /** The trading permission bits (bit 1: research). */
    public int tradingPermissions() { return parseInt(getTradingPermission()); }

    private volatile String m_availableChartPeriods;

    /** The chart periods the launcher passed (contract details); else the record's AVAILABLE_CHART_PERIODS. */
    public void setAvailableChartPeriods(String periods) { m_availableChartPeriods = periods; }

    public String getAvailableChartPeriods() { return m_availableChartPeriods != null ? m_availableChartPeriods : value(FieldTags.AVAILABLE_CHART_PERIODS); }
    public String getComboCloseInfo() { return value(Fields.COMBO_CLOSE_INFO); }
    public String ccmid() { return value(Fields.CCMID); }
    public JSONObject stockRating() { return json(Fields.STOCK_RATING); }
    public JSONObject getMarginData() { return json(Fields.MARGIN_DATA); }
    public JSONObject getR12() { return getMarginData(); }
    public String markPrice() { return value(MarketDataField.MARK_PRICE); }
    public String futOptInfo() { return value(Fields.FUT_OPT_INFO); }
    public String clarification() { return value(Fields.CLARIFICATION); }
    public String exchangeInfo() { return value(Fields.EXCHANGE_INFO); }
    public String errorText() { return value(Fields.ERROR_TEXT); }
    public String realCode() { return value(Fields.REAL_CODE); }
    public String getQ0Field() { return value(Fields.RELATED_FILTER); }
    public String getU2() { return value(Fields.U2); }
    public String getV() { return value(Fields.V); }
    public String getExerciseTag() { return value(Fields.EXERCISE_TAG); }
    public String getExtPosHolder() { return value(MarketDataField.EXTERNAL_POSITION_HOLDER); }
    public String getUnderlyingSymbol() { return getUnderlying(); }
    public String getCloseSideData() { return value(Fields.CLOSE_SIDE_DATA); }
    public String hasVetoTransmit() { return value(Fields.VETO_TRANSMIT); }
    public String getLegsText() { return value(Fields.LEGS_TEXT); }
    public String getSubDescription() { return value(Fields.SUB_DESCRIPTION); }
    public String getMultiplier() { return multiplier(); }
    public String getRight() { return right(); }
    public String getWarningDate() { return value(Fields.WARNING_DATE); }
    public String getBadgeValue() { return value(Fields.BADGE_VALUE); }
    public String getStatusInfo() { return value(Fields.STATUS_INFO); }
    public Boolean getPerformanceEnabled() { return boolValue(Fields.PERFORMANCE_ENABLED); }
    public String listingExchange() { return getListingExchange(); }
    public String bid() { return getBid(); }
    public String ask() { return getAsk(); }
    public String getL0Field() { return value(Fields.L0); }
    public String getAnnotation() { return value(Fields.ANNOTATION); }
    public String getTotalBenefits() { return value(MarketDataField.TOTAL_BENEFITS); }
    public String calendarDays() { return value(MarketDataField.CALENDAR_DAYS); }
    public String getOptimalAction() { return value(Fields.OPTIMAL_ACTION); }
    public String getAvgVolume() { return value(MarketDataField.AVG_VOLUME); }
    public String getAverageVolume() { return value(MarketDataField.AVG_VOLUME); }
    public String changePercent() { return getChangePercent(); }
    public String getFieldValue(int col) { return getTagValue(col); }
    public boolean isRecurringInvestmentAllowed() { return flag(Fields.RECURRING_INVESTMENT); }
    public boolean supportsRecurringInvestment() { return isRecurringInvestmentAllowed(); }
    public StudyCapabilities studyCapabilities() { return getSnapshotCache(); }
    public StudyCapabilities getStudies() { return getSnapshotCache(); }
    public Boolean getY2() { return boolValue(Fields.Y2); }
    public boolean isOvernightTrading() { return flag(Fields.OVERNIGHT_TRADING); }
    public String getLogoCode() { return value(Fields.LOGO_ID); }
    public String getLogoId() { return getLogoCode(); }
    public String getMonolithCode() { return value(MarketDataField.FIELD_MONOLITH); }
    public String getDataValue() { return value(Fields.DATA_VALUE); }
    public String getFutureOptionUnderlyingConid() { return value(Fields.FOP_UNDERLYING_CONID); }
    public String spread() { return value(Fields.SPREAD); }
    public String midPrice() { return value(Fields.MID_PRICE); }
    public String priceValue() { return value(MarketDataField.PRICE); }
    public String high52Week() { return value(MarketDataField.WEEK52_HIGH); }
    public String getHigh52Weeks() { return value(MarketDataField.WEEK52_HIGH); }
    public String low52Week() { return value(MarketDataField.WEEK52_LOW); }
    public String getLow52Weeks() { return value(MarketDataField.WEEK52_LOW); }
    public String netExpenseRatio() { return value(Fields.NET_EXPENSE_RATIO); }
    public String fundDescription() { return value(Fields.FUND_DESCRIPTION); }
    public String openPrice() { return getOpen(); }
    public String snapshotInfo() { return value(Fields.SNAPSHOT_INFO); }
    public String getKey2() { return getAccountId(); }
    public String getIvPercentile() { return optionIvPercentile(); }
    public String getMarketCap() { return value(MarketDataField.MARKET_CAP); }
    public String getHistoricalVolatility() { return value(MarketDataField.HistVolatility); }
    public String getEps() { return value(Fields.EPS); }
    public String getPeRatio() { return value(Fields.PE_RATIO); }
    public String getAssetType() { return getSecType(); }
    public String getQuantityFormat() { return value(Fields.QUANTITY_FORMAT); }
    public String getDescriptor() { return getConidEx(); }

    /** The close-side contracts of a combo position (the CLOSE_SIDE_DATA JSON: CLSC / CLSP conidExes). */
    public String closeSideConidEx() { return getCloseSideData(); }
    /** The company logo key (as logoKey). */
    public String logoData() { return getLogoCode(); }

    /** The trading region of the contract (REGION). */
    public String getRegion() { return value(FieldTags.REGION); }
    /** The first and second detail lines of the contract (the left / right detail fields). */
    public String primaryDetail() { return getLeftDetail(); }
    public String secondaryDetail() { return getRightDetail(); }

    /** The quote permission keys the contract's permission bar shows (QUOTE_PERMISSIONS); null when none. */
    public List<String> getQuotePermissions() { return keyList(FieldTags.QUOTE_PERMISSIONS); }

    /** The item keys of the quote info sheet (QUOTE_INFO_KEYS); null when none. */
    public String[] quoteInfoKeys() {
        List<String> keys = keyList(FieldTags.QUOTE_INFO_KEYS);
        return keys != null ? keys.toArray(new String[0]) : null;
    }

    /** The contract's price range markers (RANGE_MARKERS); empty when it has none. */
    public List<String> rangeMarkers() {
        List<String> markers = keyList(FieldTags.RANGE_MARKERS);
        return markers != null ? markers : new ArrayList<String>();
    }

    /** The icon id of the exchange location (EXCHANGE_ICON_ID). */
    public String getExchangeIconId() { return value(FieldTags.EXCHANGE_ICON_ID); }

    /** The SSO query of the market data upgrade page (MARKET_DATA_UPGRADE_PARAMS); null when no upgrade is offered. */
    public String marketDataUpgradeParams() { return value(FieldTags.MARKET_DATA_UPGRADE_PARAMS); }

    /** The initial margin of the contract (the margin data's MARGIN_INITIAL entry). */
    public String initialMargin() {
        JSONObject margins = getMarginData();
        return margins != null ? margins.optString("MARGIN_INITIAL", null) : null;
    }

    private List<String> keyList(FieldTags.ActionKey key) {
        String text = value(key);
        if (text == null || text.isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String k : text.split(";")) {
            if (!k.isEmpty()) {
                result.add(k);
            }
        }
        return result;
    }

    /**
     * The first of the bond's CD4 characteristics (the bond type, BondDataField.CONTRACT_DETAILS_4_FEATURES):
     * null until the characteristics have arrived.
     */
    public String getR0Value() { return value(FieldTags.BOND_TYPE); }

    /** The bond's general info section: its title is the issuer. */
    public BondGeneralInfo generalInfo() { return new BondGeneralInfo(value(FieldTags.ISSUER)); }

    public static final class BondGeneralInfo {
        private final String m_title;

        BondGeneralInfo(String title) {
            m_title = title;
        }

        public String title() {
            return m_title;
        }
    }

    /**
     * The Reuters2 contract details sections the record offers: the section tags of its REUTERS2
     * market data field (';' or ',' separated), each the r2_ section registered for it
     * (CdSectionWrapperId); tags with no registered section are left out. Empty when none.
     */
    public List<app.shared.persistent.CdSectionWrapperId> reuters2Sections() {
        List<app.shared.persistent.CdSectionWrapperId> result = new ArrayList<>();
        String text = value(MarketDataField.REUTERS2);
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String tag : text.split("[;,]")) {
            app.shared.persistent.CdSectionWrapperId section = app.shared.persistent.CdSectionWrapperId
                    .findById(app.shared.persistent.CdSectionWrapperId.withR2Prefix(tag.trim()));
            if (section != null && !result.contains(section)) {
                result.add(section);
            }
        }
        return result;
    }

    /** The probability lab data of the contract: its L_PROBABILITY_MAX_RETURN market data field. */
    public ProbabilityInfo getProbabilityInfo() { return new ProbabilityInfo(value(MarketDataField.L_PROBABILITY_MAX_RETURN)); }

    public static final class ProbabilityInfo {
        private final String m_maxReturn;

        ProbabilityInfo(String maxReturn) {
            m_maxReturn = maxReturn;
        }

        /** The maximal return the probability distribution gives; null when the contract has none. */
        public String maxReturn() {
            return m_maxReturn;
        }

        /** Probabilities can be shown: the server sent the contract's probability data. */
        public boolean isAvailable() {
            return m_maxReturn != null && !m_maxReturn.trim().isEmpty();
        }
    }

    /**
     * Requests the contract details again even when the record has them (contract details / bond
     * general info refresh), with the market data fields wanted as a FIELD_MASK (BitMask base64).
     */
    public void requestContractDetailsForce(app.contract2.UpdateListener listener, final String fieldMask) {
        final app.contract2.ContractRequestBuilder builder = new app.contract2.ContractRequestBuilder()
                .setContractType(app.contract2.SecType.fromCode(getSecType())).setOrderRef(getConidEx());
        fix.message.ApiMessage request = new app.contract2.ContractMessageRequest() {
            @Override
            public void writeBody(StringBuffer buf) {
                builder.writeTo(buf);
                if (fieldMask != null) {
                    FieldTags.FIELD_MASK.append(buf, fieldMask);
                }
            }
        };
        request.init();
        Control.getInstance().sendMessage(request, new app.contract2.ContractDetailsHandler(listener));
    }

    /** The contract can only be closed (CLOSE_ONLY). */
    public boolean isCloseOnly() { return Boolean.TRUE.equals(FieldTags.CLOSE_ONLY.get(tags)); }

    /** The contract may be traded (no trade restriction on it). */
    public boolean canTrade() { return !isTradeRestricted(); }

    /** The symbol as headers show it (the record's symbol). */
    public String getSymbolLabel() { return getSymbol(); }
    /** The position size (the POSITION field). */
    public String getPositionSize() { return getPosition(); }

    /** The stock's primary exchange (the server's PRIMARY_EXCHANGE field). */
    public String primaryExchange() { return value(FieldTags.PRIMARY_EXCHANGE); }
    /** The company logo key (the logo field the logo columns read as getLogoCode). */
    public String logoKey() { return getLogoCode(); }
    /** The ASX product data; null for contracts that are not ASX products. */
    public String getAsxData() { return value(FieldTags.ASX_PRODUCT); }
    /** The exchanges of the BBO line (bboExchangeKeys of the swap data). */
    public String getBboExchangeKeys() { return getBboExchange(); }
    public String getMktDataAvailability() { return getMarketDataAvailability(); }
    /** The contract is among the ones the server reported halted (Control.haltContract). */
    public boolean getHalted() { return Control.getInstance().isContractHalted(getConid()); }
    /** Milliseconds since the last snapshot update (as getSnapshotAge). */
    public long getPassedFromSnapshot() { return getSnapshotAge(); }
    /** A record that stands for no contract (no valid conid). */
    public boolean isEmptyRecord() { return getConid() <= 0 || getConid() == Integer.MAX_VALUE; }

    /** Sets the symbol of a record built from a search or list reply. */
    public void setSymbol(String symbol) { descriptor.setSymbol(symbol); }

    /** The option's break-even price at the ask / at the bid (impact option chain). */
    public String breakEvenAsk() { return value(MarketDataField.BREAK_EVEN_ASK); }
    public String breakEvenBid() { return value(MarketDataField.BREAK_EVEN_BID); }

    /** The break-even details line; the server sends one field for the side the chain shows. */
    public String breakEvenAskDetails() { return value(MarketDataField.BREAK_EVEN_DETAILS); }
    public String breakEvenBidDetails() { return value(MarketDataField.BREAK_EVEN_DETAILS); }

    /** In / at / out of the money text of an option (MONEYNESS). */
    public String moneyness() { return value(MarketDataField.MONEYNESS); }

    /** The impact (values) description the quote row shows before the status. */
    public String getImpactDescription() { return value(FieldTags.IMPACT_DESCRIPTION); }

    /** A popular company row's industry (read back by getIndustryText). */
    public void setIndustry(String industry) { setSnapshotValue(Fields.INDUSTRY, industry); }

    public void setAnalystRating(String rating) { setSnapshotValue(Fields.ANALYST_RATING, rating); }

    public String getAnalystRating() { return value(Fields.ANALYST_RATING); }

    private void setSnapshotValue(Integer field, String text) {
        descriptor.committedSnapshot.put(FieldTags.getStringField(field.intValue()).createTag(text));
    }

    /** Sets the company name (read back by getCompanyName through the contract details). */
    public void setCompanyName(String companyName) {
        ContractDetails details = getDetails();
        if (details == null) {
            details = new ContractDetails();
            setDetails(details);
        }
        details.setCompanyName(companyName);
    }


    @Override
    public String toString() {
        return "Record[" + m_serverId + " " + getKey() + (m_keySuffix != null ? ":" + m_keySuffix : "") + "]";
    }
}
