package app.activity.contractdetails2;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.flags.IntFlags;
import app.flags.MarketDataField;
import control.Record;
import sab.gt.app.R;
import text.CoreUtils;

/**
 * The fields of the contract details market data and margin sections: each has the market data field it is
 * read from, its label and how the section draws it. Margin fields are keys of the record's margin data
 * (one market data field holding a JSON object, keyed by the constant's name).
 */
public enum ContractDetailsMarketField {
    OPEN(MarketDataField.OPEN, R.string.OPEN, Kind.PRICE),
    HIGH(MarketDataField.HIGH, R.string.HIGH, Kind.PRICE),
    LOW(MarketDataField.LOW, R.string.LOW, Kind.PRICE),
    CLOSE(MarketDataField.CLOSE, R.string.CLOSE, Kind.PRICE),
    VWAP(MarketDataField.FIELD_VWAP, R.string.VWAP, Kind.PRICE),
    UNDERLYING_PRICE(MarketDataField.UNDERLYING_PRICE, R.string.UNDERLYING_PRICE, Kind.PRICE),
    VOLUME(MarketDataField.VOLUME, R.string.VOLUME_LABEL, Kind.LIVE),
    AVG_VOLUME(MarketDataField.AVG_VOLUME, R.string.AVG_VOLUME_LABEL, Kind.STATIC),
    OPEN_INTEREST(MarketDataField.OPEN_INTEREST, R.string.OPEN_INTEREST, Kind.LIVE),
    IMPLIED_VOLATILITY(MarketDataField.IMPLIED_VOLATILITY, R.string.IMPLIED_VOLATILITY, Kind.LIVE),
    HISTORICAL_VOLATILITY(MarketDataField.HistVolatility, R.string.HISTORICAL_VOLATILITY, Kind.LIVE),
    DELTA(MarketDataField.DELTA, R.string.DELTA, Kind.LIVE),
    GAMMA(MarketDataField.GAMMA, R.string.GAMMA, Kind.LIVE),
    VEGA(MarketDataField.VEGA, R.string.VEGA, Kind.LIVE),
    THETA(MarketDataField.THETA, R.string.THETA, Kind.LIVE),
    WEEK52_HIGH(MarketDataField.WEEK52_HIGH, R.string.WEEK52_HIGH, Kind.STATIC),
    WEEK52_LOW(MarketDataField.WEEK52_LOW, R.string.WEEK52_LOW, Kind.STATIC),
    MARKET_CAP(MarketDataField.MARKET_CAP, R.string.MARKET_CAP, Kind.STATIC),
    DIVIDEND_YIELD(MarketDataField.FIELD_DIVIDEND_YIELD, R.string.DIVIDEND_YIELD, Kind.STATIC),
    EX_DIVIDEND_DATE(MarketDataField.FIELD_EX_DIVIDEND_DATE, R.string.EX_DIVIDEND_DATE, Kind.STATIC),
    SHORTABLE_SHARES(MarketDataField.FIELD_SHORTABLE_SHARES, R.string.SHORTABLE_SHARES, Kind.STATIC),
    FEE_RATE(MarketDataField.FIELD_FEE_RATE, R.string.FEE_RATE, Kind.STATIC),
    DAYS_LTD(MarketDataField.DAYS_LTD, R.string.DAYS_LTD_TITLE, Kind.STATIC),
    EXPIRATION_DATE(MarketDataField.FIELD_EXPIRATION_DATE, R.string.EXPIRATION_DATE, Kind.STATIC),
    /** An empty cell that keeps the two-column layout even; it has no data and no label. */
    GAP_FILLER(null, 0, Kind.STATIC),
    MARGIN_INITIAL(Record.Fields.MARGIN_DATA, R.string.INITIAL_MARGIN, Kind.MARGIN),
    MARGIN_INITIAL_LONG(Record.Fields.MARGIN_DATA, R.string.INITIAL_MARGIN_LONG, Kind.MARGIN),
    MARGIN_INITIAL_SHORT(Record.Fields.MARGIN_DATA, R.string.INITIAL_MARGIN_SHORT, Kind.MARGIN),
    MARGIN_MAINTENANCE(Record.Fields.MARGIN_DATA, R.string.MAINTENANCE_MARGIN, Kind.MARGIN),
    MARGIN_MAINTENANCE_LONG(Record.Fields.MARGIN_DATA, R.string.MAINTENANCE_MARGIN_LONG, Kind.MARGIN),
    MARGIN_MAINTENANCE_SHORT(Record.Fields.MARGIN_DATA, R.string.MAINTENANCE_MARGIN_SHORT, Kind.MARGIN);

    /** REGULAR fields are rows of the market data panel; MARGIN fields are the margin panel's. */
    public enum FieldType { REGULAR, MARGIN }

    /** PRICE: drawn as a price (pips, status colours); LIVE: status text colour only; STATIC: plain. */
    private enum Kind { PRICE, LIVE, STATIC, MARGIN }

    // The lists are Arrays.asList: MarginAndMarketSection removes GAP_FILLER from the list it gets (a no-op
    // when absent), which an unmodifiable list would refuse.
    public static final List<ContractDetailsMarketField> STK_CFD_TOP_FLAG = Arrays.asList(VOLUME);
    public static final List<ContractDetailsMarketField> STK_FLAGS = Arrays.asList(VOLUME, OPEN, HIGH, LOW, CLOSE, VWAP,
            AVG_VOLUME, WEEK52_HIGH, WEEK52_LOW, MARKET_CAP, DIVIDEND_YIELD, EX_DIVIDEND_DATE, SHORTABLE_SHARES, FEE_RATE,
            IMPLIED_VOLATILITY, HISTORICAL_VOLATILITY);
    public static final List<ContractDetailsMarketField> CFD_FLAGS = Arrays.asList(VOLUME, OPEN, HIGH, LOW, CLOSE,
            WEEK52_HIGH, WEEK52_LOW, MARKET_CAP, DIVIDEND_YIELD, GAP_FILLER);
    public static final List<ContractDetailsMarketField> FUT_TOP_FLAG = Arrays.asList(OPEN_INTEREST);
    public static final List<ContractDetailsMarketField> FUT_FLAGS = Arrays.asList(OPEN_INTEREST, OPEN, HIGH, LOW, CLOSE,
            VOLUME, WEEK52_HIGH, WEEK52_LOW, DAYS_LTD, EXPIRATION_DATE);
    public static final List<ContractDetailsMarketField> OPT_FOP_BAG_TOP_FLAG = Arrays.asList(IMPLIED_VOLATILITY);
    public static final List<ContractDetailsMarketField> FOP_BAG_FLAGS = Arrays.asList(IMPLIED_VOLATILITY, OPEN, HIGH, LOW,
            CLOSE, VOLUME, OPEN_INTEREST, DELTA, GAMMA, VEGA, THETA, UNDERLYING_PRICE, DAYS_LTD);
    public static final List<ContractDetailsMarketField> OPT = Arrays.asList(IMPLIED_VOLATILITY, OPEN, HIGH, LOW, CLOSE,
            VOLUME, OPEN_INTEREST, HISTORICAL_VOLATILITY, DELTA, GAMMA, VEGA, THETA, UNDERLYING_PRICE, DAYS_LTD, GAP_FILLER);
    public static final List<ContractDetailsMarketField> IND_TOP_FLAG = Arrays.asList(CLOSE);
    public static final List<ContractDetailsMarketField> IND_FLAGS = Arrays.asList(CLOSE, OPEN, HIGH, LOW, WEEK52_HIGH,
            WEEK52_LOW, IMPLIED_VOLATILITY, HISTORICAL_VOLATILITY, GAP_FILLER);
    public static final List<ContractDetailsMarketField> WAR_IOPT_TOP_FLAG = Arrays.asList(VOLUME);
    public static final List<ContractDetailsMarketField> WAR_IOPT_FLAGS = Arrays.asList(VOLUME, OPEN, HIGH, LOW, CLOSE,
            IMPLIED_VOLATILITY, UNDERLYING_PRICE, EXPIRATION_DATE, GAP_FILLER);
    public static final List<ContractDetailsMarketField> CASH_CMDY_TOP_FLAG = Arrays.asList(CLOSE);
    public static final List<ContractDetailsMarketField> CASH_CMDY_FLAGS = Arrays.asList(CLOSE, OPEN, HIGH, LOW,
            WEEK52_HIGH, WEEK52_LOW, GAP_FILLER);
    public static final List<ContractDetailsMarketField> MARGIN_FLAGS = Arrays.asList(MARGIN_INITIAL, MARGIN_INITIAL_LONG,
            MARGIN_INITIAL_SHORT, MARGIN_MAINTENANCE, MARGIN_MAINTENANCE_LONG, MARGIN_MAINTENANCE_SHORT);

    private final Integer m_fieldId;
    private final int m_labelResId;
    private final Kind m_kind;

    ContractDetailsMarketField(Integer fieldId, int labelResId, Kind kind) {
        m_fieldId = fieldId;
        m_labelResId = labelResId;
        m_kind = kind;
    }

    /** The market data fields to request for the given fields (each id once; the gap filler has none). */
    public static IntFlags createFlagsList(List<ContractDetailsMarketField> fields) {
        IntFlags flags = new IntFlags();
        for (ContractDetailsMarketField field : fields) {
            if (field.m_fieldId != null) {
                flags.add(field.m_fieldId);
            }
        }
        return flags;
    }

    /** The currency the margins are given in, shown after the margin section's title; null without margin data. */
    public static String getMarginHeader(Record record) {
        return record.getMarginData() != null ? record.getCurrency() : null;
    }

    public FieldType fieldType() {
        return m_kind == Kind.MARGIN ? FieldType.MARGIN : FieldType.REGULAR;
    }

    public int labelResourceId() {
        return m_labelResId;
    }

    /** The field's text in the record ("" for the gap filler). */
    public String recordValue(Record record) {
        if (m_fieldId == null) {
            return "";
        }
        if (m_kind == Kind.MARGIN) {
            JSONObject margins = record.getMarginData();
            return margins != null ? margins.optString(name(), null) : null;
        }
        return record.getFieldValue(m_fieldId.intValue());
    }

    /** A field is shown when the record has a value for it. */
    public boolean visibleInUI(Record record) {
        return CoreUtils.isNotEmpty(recordValue(record));
    }

    public boolean supportBackgroundColoring() {
        return m_kind == Kind.PRICE;
    }

    public boolean supportColoring() {
        return m_kind == Kind.PRICE || m_kind == Kind.LIVE;
    }

    public boolean supportPriceRendering() {
        return m_kind == Kind.PRICE;
    }
}
