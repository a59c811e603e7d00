package control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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

/**
 * The market data of one instrument (a contract on an exchange), kept by Control's record
 * managers (MarketDataManager) under its server id. The server's "i" messages carry its fields:
 * each update is merged into the snapshot (AccountState.applyUpdates) and the listeners get the
 * changes. Values are read from the snapshot by their FieldTags field; values FieldTags has no
 * name for are read under their MarketDataField id.
 */
public class Record extends AccountState {

    /** Market open state of the first level (l1Status). */
    public enum MktOpenStatus {
        UNKNOWN,
        OPEN,
        PRE_OPEN,
        CLOSED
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
        super(contract);
        m_serverId = serverId;
    }

    // ---- identity

    public String getServerId() {
        return m_serverId;
    }

    public String getRecordId() {
        return m_serverId;
    }

    /** The key of the record in its manager: the contract descriptor text. */
    public String getKey() {
        return account.getDescriptor();
    }

    public String getRecordKey() {
        return getKey();
    }

    public String getContractKey() {
        return getKey();
    }

    public ContractDescriptor getContractDescriptor() {
        return account;
    }

    public ContractDescriptor getContract() {
        return account;
    }

    public ContractDescriptor contractDescriptor() {
        return account;
    }

    public boolean hasContract() {
        return !ContractDescriptor.isNullOrNone(account);
    }

    public int getConid() {
        return account.getConId();
    }

    public int contractId() {
        return account.getConId();
    }

    /** "conid@exchange" of the contract as requested. */
    public String getConidEx() {
        return account.getDescriptor();
    }

    public String conidEx() {
        return getConidEx();
    }

    public String conidExch() {
        return getConidEx();
    }

    public String getConidExchange() {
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

    /** The actual contract when it differs from the requested one (e.g. a continuous future). */
    public ContractDescriptor getContractInfo() {
        return m_contractInfo;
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
    public void unsubscribeListener(RecordListener listener, boolean cancelRequest) {
        m_listeners.remove(listener);
        if (cancelRequest && m_listeners.isEmpty()) {
            Control.getInstance().sendCancelRequest(getKey());
        }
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

    // ---- updates

    /** Merges a market data update and tells the listeners what changed. */
    public void applyUpdate(ApiMessage update, MarketDataChanges changes) {
        applyUpdates(update, changes);
        m_snapshotTime = System.currentTimeMillis();
        for (RecordListener listener : m_listeners) {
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

    private String value(FieldTags.ActionKey key) {
        Object v = key.get(committedSnapshot);
        return v == null ? null : v.toString();
    }

    private String value(Integer marketDataField) {
        return committedSnapshot.getValue(marketDataField.intValue());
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

    public String position() {
        return getPosition();
    }

    public String getMarketDataAvailability() {
        return value(FieldTags.MARKET_DATA_AVAILABILITY);
    }

    public String marketDataAvailability() {
        return getMarketDataAvailability();
    }

    /** Decimal places of the prices; 2 when the server sent none. */
    public int getPrecision() {
        Integer precision = FieldTags.PRECISION.get(committedSnapshot);
        return precision == null ? 2 : precision.intValue();
    }

    public int precision() {
        return getPrecision();
    }

    @Override
    public String getSymbol() {
        String symbol = super.getSymbol();
        return symbol != null ? symbol : account.getSymbol();
    }

    public String symbol() {
        return getSymbol();
    }

    /** The security type code (STK, OPT, FUT, ...). */
    public String getSecType() {
        String secType = value(FieldTags.SEC_TYPE);
        return secType != null ? secType : account.getType();
    }

    public String secType() {
        return getSecType();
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

    /** The exchange shown to the user: the listing exchange, else the requested one. */
    public String getDisplayExchange() {
        return pickValid(getListingExchange(), getExchange());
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
        return account.hasLegs();
    }

    public boolean isEventContract() {
        return SecType.EVENT_CONTRACT == secTypeObj();
    }

    public boolean isForecast() {
        return value(MarketDataField.FORECAST) != null;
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

    @Override
    public String toString() {
        return "Record[" + m_serverId + " " + getKey() + (m_keySuffix != null ? ":" + m_keySuffix : "") + "]";
    }
}
