/*
 * Wraps one portfolio row as a message of fix tags and reads each column through a FieldTags key
 * with read, get or getString. A position made with the parent constructor is a child, or group
 * leg. Children live in an insertion-ordered map keyed by conid, and getLevel counts parent links.
 * Several getters depend on shared state in Control: a pending reconnect forces the stale flag,
 * cache-manager settings gate the linking and cached-name fields, and the professional flag
 * changes the display name. loadRecord attaches the contract Record. It looks the record up by
 * conid for a top-level row, or creates it from the parent's conid and link key for a child.
 */
package portfolio;

import app.contract2.ContractDescriptor;

import control.Control;
import control.Record;

import fix.tag.FieldTags;
import fix.tag.FixTag;

import history.TimePeriods;

import fix.message.ApiMessage;

import app.study.StudyCapabilities;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Position extends ApiMessage implements PositionUtils.PositionView {

    /**
     * Child positions are keyed by conid, as PortfolioBuilder.addGroup fills them. LinkedHashMap
     * keeps insertion order, so children iterate in the order their groups arrived.
     */
    public final Map children = new LinkedHashMap();
    /**
     * Only the parent constructor sets this. loadRecord checks it together with parent to choose
     * how the record is obtained.
     */
    public boolean isChild;
    public Record record;
    public Position parent;
    /**
     * getCachedName fills this on first read. If the tag is missing, it stays null and the tag is
     * read again on the next call.
     */
    public String cachedName;
    /**
     * getDisplayName caches its result here and recomputes it while the field is null or empty.
     */
    public String displayName;

    public Position() {
        super("");
    }


    /**
     * Marks the new position as a child of parent but does not put it into the parent's children
     * map; PortfolioBuilder.addGroup does that after filling the tags.
     */
    public Position(Position parent) {
        this();
        this.parent = parent;
        this.isChild = true;
    }

    public Position getParent() {
        return parent;
    }

    public void setParent(Position parent) {
        this.parent = parent;
    }

    /**
     * Parses the numeric conid out of the CONID_EX text with ContractDescriptor.parseConId.
     */
    public int getConId() {
        return ContractDescriptor.parseConId(FieldTags.CONID_EX.read(this));
    }

    public String getConidEx() {
        return FieldTags.CONID_EX.read(this);
    }

    public Map getChildren() {
        return children;
    }

    public String getSymbol() {
        return FieldTags.SYMBOL.read(this);
    }

    public String getExchange() {
        // While Record.paxosFlag is set, every position reports the same fixed exchange text and
        // ignores its EXCHANGE field.
        if (Record.paxosFlag) {
            return "PaXoS";
        } else {
            return FieldTags.EXCHANGE.read(this);
        }
    }

    public String getDividend() {
        return FieldTags.DIVIDEND.read(this);
    }

    public String getChangePercent() {
        return FieldTags.CHANGE_PERCENT.read(this);
    }

    public String getLow() {
        return FieldTags.LOW.read(this);
    }

    public String getPositionKey() {
        return FieldTags.POSITION_KEY.read(this);
    }

    public String getContractMonth() {
        return FieldTags.CONTRACT_MONTH.read(this);
    }

    public String getAverageCost() {
        return FieldTags.AVERAGE_COST.read(this);
    }

    @Override
    public String getSecType() {
        return FieldTags.SEC_TYPE.read(this);
    }

    public Integer getItemType() {
        return FieldTags.ITEM_TYPE.get(this);
    }

    public String getMarketValue() {
        return FieldTags.MARKET_VALUE.read(this);
    }

    public String getMarketPrice() {
        return FieldTags.MARKET_PRICE.read(this);
    }

    public String getCategory() {
        return FieldTags.CATEGORY.read(this);
    }

    public String getAltSymbol() {
        return FieldTags.ALT_SYMBOL.read(this);
    }

    public String getDelta() {
        return FieldTags.DELTA.getString(this);
    }

    public String getChange() {
        return FieldTags.CHANGE.read(this);
    }

    public String getPrecision() {
        // The PRECISION integer is returned as text, so 2 gives "2". A missing tag gives null;
        // getSizeIncrement works the same way.
        Integer c = FieldTags.PRECISION.get(this);
        return c != null ? c.toString() : null;
    }

    public int getSortOrder() {
        return FieldTags.SORT_ORDER.read(this);
    }

    /** The position size. */
    @Override
    public String getPrimaryValue() {
        return FieldTags.POSITION.getString(this);
    }

    /** The position's market value. */
    @Override
    public String getSecondaryValue() {
        return FieldTags.MARKET_VALUE.getString(this);
    }

    /** The market data availability code of the position's contract (ContractKey reads it). */
    public String getComparisonText() {
        return FieldTags.MARKET_DATA_AVAILABILITY.getString(this);
    }

    /** The contract's tags as CSV (TAGS_CSV); the contract details opener stores them on the record. */
    public String getTagsCsv() {
        return FieldTags.TAGS_CSV.getString(this);
    }

    /** The server's override of the trading eligibility check (ELIGIBILITY_OVERRIDE); null when not sent. */
    public Boolean getEligibilityOverride() {
        return FieldTags.ELIGIBILITY_OVERRIDE.get(this);
    }

    /** The superscript mark of the position's text (SUPERSCRIPT_TEXT). */
    public String getSuperscriptText() {
        return FieldTags.SUPERSCRIPT_TEXT.getString(this);
    }

    /** A cash position that can only be converted, not closed (CONVERT_ONLY). */
    public boolean isConvertOnly() {
        return MessageUtils.boolOrDefault(FieldTags.CONVERT_ONLY.get(this), false);
    }

    /** The position can be closed (CLOSABLE); closable unless the server says otherwise. */
    public boolean isClosable() {
        return MessageUtils.boolOrDefault(FieldTags.CLOSABLE.get(this), true);
    }

    /** Closing the position is blocked for now (CLOSE_BLOCKED). */
    public boolean isCloseBlocked() {
        return MessageUtils.boolOrDefault(FieldTags.CLOSE_BLOCKED.get(this), false);
    }

    /** The option's expiry date (EXPIRY_DATE, compact date format). */
    public String getExpiryDate() {
        return FieldTags.EXPIRY_DATE.read(this);
    }

    /** Whole days left to the option's expiry (DAYS_TO_EXPIRATION); empty once expired. */
    public String getDaysToExpiration() {
        return FieldTags.DAYS_TO_EXPIRATION.read(this);
    }

    /** The option position's exercise tag (EXERCISE_STATUS), the text OptionExerciseHelper shows the exercise mark for. */
    public String getExerciseStatus() {
        return FieldTags.EXERCISE_STATUS.read(this);
    }

    /** The quote of the position is stale (= isStale). */
    public boolean isStaleQuote() {
        return isStale();
    }

    /** The position's contract descriptor text (its conid@exchange, as ContractDescriptor parses it). */
    public String getDescriptorString() {
        return getConidEx();
    }

    /** The position has no statistics to request (NO_STATS). */
    public boolean hasNoStats() {
        return MessageUtils.boolOrDefault(FieldTags.NO_STATS.get(this), false);
    }

    @Override
    public boolean isFlagged() {
        return MessageUtils.boolOrDefault(FieldTags.FLAGGED.get(this), false);
    }

    @Override
    public String getStrike() {
        return FieldTags.STRIKE.read(this);
    }

    @Override
    public String getRight() {
        return FieldTags.RIGHT.read(this);
    }

    public String getMultiplier() {
        return FieldTags.MULTIPLIER.read(this);
    }

    public String getEarnings() {
        return FieldTags.EARNINGS.read(this);
    }

    public int getPriceMagnifier() {
        Integer q = FieldTags.PRICE_MAGNIFIER.get(this);
        // A missing magnifier counts as 0.
        return q == null ? 0 : q;
    }

    public String getOpenInterest() {
        return FieldTags.OPEN_INTEREST.read(this);
    }

    public String getAsk() {
        return FieldTags.ASK.read(this);
    }

    public String getIndustry() {
        return FieldTags.INDUSTRY.read(this);
    }

    public String getCoupon() {
        return FieldTags.COUPON.read(this);
    }

    public String getCompanyName() {
        return FieldTags.COMPANY_NAME.read(this);
    }

    public String getClose() {
        return FieldTags.CLOSE.read(this);
    }

    public String getExpiry() {
        return FieldTags.EXPIRY.read(this);
    }

    public String getContractName() {
        return FieldTags.CONTRACT_NAME.read(this);
    }

    public String getImpliedVolatility() {
        return FieldTags.IMPLIED_VOLATILITY.read(this);
    }

    public String getHistoricalVolatility() {
        return FieldTags.HISTORICAL_VOLATILITY.read(this);
    }

    public String getOptionVolume() {
        return FieldTags.OPTION_VOLUME.read(this);
    }

    public String getVolume() {
        return FieldTags.VOLUME.read(this);
    }

    public String getHigh() {
        return FieldTags.HIGH.read(this);
    }

    public String getBid() {
        return FieldTags.BID.read(this);
    }

    public String getRealizedPnl() {
        return FieldTags.REALIZED_PNL.read(this);
    }

    public String getDailyPnl() {
        return FieldTags.DAILY_PNL.read(this);
    }

    public String getCurrency() {
        return FieldTags.CURRENCY.read(this);
    }

    public String getAccount() {
        return FieldTags.ACCOUNT.read(this);
    }

    public String getLastPrice() {
        return FieldTags.LAST_PRICE.read(this);
    }

    public String getUnrealizedPnl() {
        return FieldTags.UNREALIZED_PNL.read(this);
    }

    public String getOpen() {
        return FieldTags.OPEN.read(this);
    }

    public String getIssuer() {
        return FieldTags.ISSUER.read(this);
    }

    public String getDuration() {
        return FieldTags.DURATION.getString(this);
    }

    public String getUnderlying() {
        return FieldTags.UNDERLYING.read(this);
    }

    public String getMarketDataKey() {
        return FieldTags.MARKET_DATA_KEY.read(this);
    }

    public String getRating() {
        return FieldTags.RATING.read(this);
    }

    public String getYield() {
        return FieldTags.YIELD.read(this);
    }

    public String getDescription() {
        return FieldTags.DESCRIPTION.read(this);
    }

    public String getMarketCap() {
        return FieldTags.MARKET_CAP.read(this);
    }

    public String getPeRatio() {
        return FieldTags.PE_RATIO.read(this);
    }

    public String getListingExchange() {
        return FieldTags.LISTING_EXCHANGE.read(this);
    }

    public String getTradingClass() {
        return FieldTags.TRADING_CLASS.read(this);
    }

    public String getGamma() {
        return FieldTags.GAMMA.read(this);
    }

    public String getMargin() {
        return FieldTags.MARGIN.read(this);
    }

    public boolean isExcluded() {
        Boolean q = FieldTags.EXCLUDED.get(this);
        // A missing EXCLUDED tag counts as not excluded.
        return q == null ? false : q;
    }

    public String getNotes() {
        return FieldTags.NOTES.read(this);
    }

    public String getComment() {
        return FieldTags.COMMENT.read(this);
    }

    public String getSizeIncrement() {
        Integer c = FieldTags.SIZE_INCREMENT.get(this);
        return c != null ? c.toString() : null;
    }

    public String getStale() {
        // While Control reports a pending reconnect, every position reads as stale ("true"),
        // whatever its STALE field holds.
        return (Control.getInstance().isReconnectPending()) ?
                "true" : FieldTags.STALE.read(this);
    }

    /** The position's data is stale (getStale reads "true"). */
    public boolean isStale() {
        // Boolean.parseBoolean ignores case and gives false for null or for any text other than
        // "true".
        return Boolean.parseBoolean(getStale());
    }

    /** The position's currency code (getCurrency). */
    public String currencyCode() {
        return getCurrency();
    }

    public String getDividendYield() {
        return FieldTags.DIVIDEND_YIELD.read(this);
    }

    public String getMaturity() {
        return FieldTags.MATURITY.read(this);
    }

    public String getCostBasis() {
        return FieldTags.COST_BASIS.read(this);
    }

    public String getVega() {
        return FieldTags.VEGA.read(this);
    }

    public String getTheta() {
        return FieldTags.THETA.read(this);
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public Boolean getTradable() {
        return FieldTags.TRADABLE.get(this);
    }

    public Double getWeight() {
        return FieldTags.WEIGHT.get(this);
    }

    public boolean isLinked() {
        // With linking disabled in the cache manager, the LINKED and LINK_KEY fields are ignored:
        // isLinked gives false and getLinkKey gives null.
        if (!Control.getInstance().getCacheManager().isLinkingEnabled()) {
            return false;
        }
        Boolean linked = FieldTags.LINKED.get(this);
        return linked != null ? linked : false;
    }

    public String getLinkKey() {
        if (!Control.getInstance().getCacheManager().isLinkingEnabled()) {
            return null;
        }
        return FieldTags.LINK_KEY.read(this);
    }

    public String getCachedName() {
        // CACHED_NAME is read only while the field is null and cached names are enabled. Once the
        // value is stored, it is returned even if the setting is later turned off.
        if (cachedName == null && Control.getInstance().getCacheManager().isCachedNameEnabled()) {
            cachedName = FieldTags.CACHED_NAME.read(this);
        }
        return cachedName;
    }

    public String getDisplayName() {
        // For non-professional users, the name is built from the sec type and the symbol by
        // StringHelper.extractShortDescription and then cached. For professional users, whatever
        // displayName already holds is returned, possibly null or empty.
        if (CoreUtils.isEmpty(displayName)) {
            if (!Control.getInstance().getCacheManager().isProfessional()) {
                displayName = StringHelper.extractShortDescription(getSecType(), FieldTags.SYMBOL.read(this));
            }
        }
        return displayName;
    }

    public String getQuantity() {
        return FieldTags.QUANTITY.getString(this);
    }

    public String getParsedSymbol() {
        return ContractDescriptor.parseSymbol(this.getConidEx());
    }

    public boolean isConidExEmpty() {
        return CoreUtils.isEmpty(this.getConidEx());
    }

    public final boolean hasCachedFlag(String flag) {
        // Tests whether the flag text appears anywhere in the cached name, and a null cached name
        // gives false. For example, a cached name of "BT" gives true for B and T but false for C.
        String cn = this.getCachedName();
        return cn != null ? cn.contains(flag) : false;
    }

    public boolean hasCachedB() {
        return this.hasCachedFlag("B");
    }

    public boolean isType16() {
        return CoreUtils.objectsEqual(16, this.getItemType());
    }

    public boolean isType334() {
        return "-334".equals(this.getConidEx());
    }

    public boolean hasCachedT() {
        return this.hasCachedFlag("T");
    }

    public boolean hasCachedD() {
        return this.hasCachedFlag("D");
    }

    public boolean isType335() {
        return "-335".equals(getConidEx());
    }

    public boolean hasCachedC() {
        return this.hasCachedFlag("C");
    }

    @Override
    public boolean isEnabled() {
        return MessageUtils.boolOrDefault(FieldTags.ENABLED.get(this), false);
    }

    public void loadRecord() {
        String conid = this.getConidEx();
        if (conid != null) {
            // A top-level row, or a child without a parent, looks its record up by its own conid.
            // A child with a parent gets a new record built from its own conid, the parent's conid
            // and the parent's link key. A null conid, or a parent with an empty conid, leaves
            // record unchanged.
            if (!isChild || parent == null) {
                this.setRecord(Control.getInstance().getRecordByConid(conid));
            } else {
                String parentContid = parent.getConidEx();
                if (CoreUtils.isNotEmpty(parentContid)) {
                    this.setRecord(Control.getInstance().createRecord(conid, parentContid, parent.getLinkKey()));
                }
            }
        }
    }

    public boolean isChild() {
        return isChild;
    }

    public StudyCapabilities getStudyCapabilities() {
        // Each call builds a new StudyCapabilities from the stream subscriber and the
        // MARKET_DATA_KEY field.
        return new StudyCapabilities(Control.getInstance().getStreamSubscriber(), this.getMarketDataKey());
    }

    public String getPeriodKeys() {
        // Joins the period keys for this sec type over TimePeriods.standardPeriods, creating a
        // fresh StudyCapabilities on every call.
        return this.getStudyCapabilities().joinKeys(this.getSecType(), TimePeriods.standardPeriods);
    }

    /**
     * Merges another position's tags into this one: a key not yet present is added, and an
     * existing key is updated in place with updateTag. The children map, parent and record are not
     * touched.
     */
    public void addAllChildren(Position position) {
        for (FixTag f : (List<FixTag>) position.getFixTags()) {
            FixTag existing = findTag(f.getKey());
            if (existing == null) {
                addTag(f);
            } else {
                updateTag(f);
            }
        }
    }

    public boolean isStatusBitSet() {
        Long val = FieldTags.STATUS_BITS.get(this);
        if (val != null) {
            long bits = val;
            // Only bit 0 of STATUS_BITS counts. For example, 5 (binary 101) gives true and 4
            // (binary 100) gives false, and a missing tag gives false.
            return 0 != (bits & 0x1);
        }
        return false;
    }

    // Short names the portfolio columns and screens read; each is a field of the position message.

    public String close() { return getClose(); }
    public String high() { return getHigh(); }
    public String change() { return getChange(); }
    /**
     * This reads the same CHANGE field as change(), but through getString rather than read.
     */
    public String rawChange() { return FieldTags.CHANGE.getString(this); }
    public String changePercent() { return getChangePercent(); }
    public String dailyPnl() { return getDailyPnl(); }
    public String costBasis() { return getCostBasis(); }
    public String dividendYield() { return getDividendYield(); }
    public String dividendAmount() { return FieldTags.DIVIDEND_AMOUNT.read(this); }
    public String dividendDate() { return FieldTags.DIVIDEND_DATE.read(this); }
    public String calendarDays() { return FieldTags.CALENDAR_DAYS.read(this); }
    public String delta() { return getDelta(); }
    public String gamma() { return getGamma(); }
    public String theta() { return getTheta(); }
    public String vega() { return getVega(); }
    public String lastPrice() { return getLastPrice(); }
    public String lastSize() { return FieldTags.LAST_SIZE.read(this); }
    public String lastNbbo() { return FieldTags.LAST_NBBO.read(this); }
    public String getAskNbbo() { return FieldTags.ASK_NBBO.read(this); }
    public String getBidNbbo() { return FieldTags.BID_NBBO.read(this); }
    public String getAskSize() { return FieldTags.ASK_SIZE.read(this); }
    public String getBidSize() { return FieldTags.BID_SIZE.read(this); }
    public String getAvgPrice() { return FieldTags.AVG_PRICE.read(this); }
    public String getAvgVolume() { return FieldTags.AVG_VOLUME.read(this); }
    public String getLowText() { return getLow(); }
    public String getOpenText() { return getOpen(); }
    public String getOptActText() { return FieldTags.OPTIMAL_ACTION.read(this); }
    public String getTimeValuePct() { return FieldTags.TIME_VALUE_PCT.read(this); }
    public String getTotalBenefits() { return FieldTags.TOTAL_BENEFITS.read(this); }
    public String getUnrealizedPnlPerc() { return FieldTags.UNREALIZED_PNL_PERC.read(this); }
    /**
     * Returns null when the IN_THE_MONEY tag is missing.
     */
    public Double inTheMoney() { return FieldTags.IN_THE_MONEY.get(this); }

    /** The last price's tick direction; 0 when the message has none. */
    public int lastTick() {
        Integer tick = FieldTags.LAST_TICK.get(this);
        return tick == null ? 0 : tick;
    }

    /** The position size. */
    public String getPosition() { return getPrimaryValue(); }
    public String getPositionSize() { return getPrimaryValue(); }
    public String getAmount() { return FieldTags.AMOUNT.read(this); }

    public String getConid() { return Integer.toString(getConId()); }
    public String getSecTypeCode() { return getSecType(); }
    public String getTradeClass() { return getTradingClass(); }
    public String getLocalSymbol() { return FieldTags.LOCAL_SYMBOL.read(this); }
    public String getDataLabel() { return FieldTags.DATA_LABEL.read(this); }
    public String getExpiryLabel() { return FieldTags.EXPIRY_LABEL.read(this); }
    public String getDescription1() { return FieldTags.DESCRIPTION1.read(this); }
    public String getDescription2() { return FieldTags.DESCRIPTION2.read(this); }
    public String getDescription3() { return FieldTags.DESCRIPTION3.read(this); }
    public String getDescription4() { return FieldTags.DESCRIPTION4.read(this); }
    public String getRawName() { return FieldTags.RAW_NAME.read(this); }
    public String getPrimaryLabel() { return getPrimaryName(); }
    public String getSecondaryLabel() { return getSecondaryName(); }
    /** A summary row of the portfolio (SUMMARY_FLAG), not a position of its own. */
    public boolean isSummary() { return MessageUtils.parseBool(FieldTags.SUMMARY_FLAG.read(this)); }

    /** The option's moneyness text from the position's contract record. */
    public String moneyness() {
        Record r = record;
        // Null until loadRecord or setRecord attaches a record.
        return r != null ? r.moneyness() : null;
    }

    /** The cash and metals section headers are rows of the pseudo conids -334 and -335. */
    public boolean isCashHeader() { return isType334(); }
    public boolean isMetalsHeader() { return isType335(); }
    /** The impact effect and flag icon texts (the portfolio icons column). */
    public String mktDataIcons() { return FieldTags.IMPACT_EFFECTS.read(this); }
    public String altIcon() { return FieldTags.IMPACT_FLAGS.read(this); }
    /**
     * The primary name comes from getDisplayName, so for professional users it follows whatever
     * displayName holds. The secondary name is the symbol.
     */
    public String getPrimaryName() { return getDisplayName(); }
    public String getSecondaryName() { return getSymbol(); }
    public String getAvailableChartPeriods() { return getPeriodKeys(); }

    public String getKey() { return FieldTags.KEY.read(this); }

    /** The depth of the row in the position tree: 0 for a top-level position, one more per parent. */
    public int getLevel() {
        int level = 0;
        for (Position p = parent; p != null; p = p.parent) {
            level++;
        }
        return level;
    }
    public String getLabel() { return FieldTags.LABEL.read(this); }
    public String getToken() { return FieldTags.TOKEN.read(this); }

    /** The key rows of one position share across portfolio updates (ZalbeVio's storage key). */
    public String getMergedKey() { return FieldTags.STRING_KEY.read(this); }
    public String getConidKey() { return getMergedKey(); }
    public String getRowIndex() { return FieldTags.ROW_INDEX.getString(this); }

    /**
     * size, isEmpty and isUninitialized all count the message's tags, not the children map.
     */
    public int size() { return getTags().size(); }
    public boolean isEmpty() { return getTags().isEmpty(); }
    public boolean isUninitialized() { return getTags().isEmpty(); }
    /**
     * A row whose CONID_EX is null or empty counts as a dummy.
     */
    public boolean isDummy() { return isConidExEmpty(); }
    public boolean isEstimated() { return MessageUtils.boolOrDefault(FieldTags.ESTIMATED.get(this), false); }

    /**
     * Compares the SEC_TYPE text exactly with "CASH", so a null sec type gives false.
     */
    public boolean isCash() { return "CASH".equals(getSecType()); }
    public boolean isCashPosition() { return isCash(); }

    public boolean isZeroBalance() {
        // Null, blank and numeric-zero sizes all count as a zero balance. For example, "", " 0 "
        // and "0.0" give true, while text that does not parse, such as "n/a", gives false.
        String size = getPrimaryValue();
        if (size == null || size.trim().isEmpty()) {
            return true;
        }
        try {
            return Double.parseDouble(size.trim()) == 0d;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isBuyAllowed() { return MessageUtils.boolOrDefault(FieldTags.BUY_ALLOWED.get(this), false); }
    public boolean isSellAllowed() { return MessageUtils.boolOrDefault(FieldTags.SELL_ALLOWED.get(this), false); }

    /** A cash position in the account's base currency. */
    public boolean isBaseCurrency() {
        String currency = getCurrency();
        // The base currency is the position's own BASE_CURRENCY field. A missing currency on
        // either side gives false.
        return currency != null && currency.equals(FieldTags.BASE_CURRENCY.read(this));
    }

    public boolean isForeignCurrency() { return isCash() && !isBaseCurrency(); }
    public boolean isCurrencyConverted() { return MessageUtils.boolOrDefault(FieldTags.CURRENCY_CONVERTED.get(this), false); }
    /**
     * For example, a CASH row in a non-base currency gives true until CURRENCY_CONVERTED is true,
     * and then false. isConvertible returns the same result.
     */
    public boolean needsCurrencyConversion() { return isForeignCurrency() && !isCurrencyConverted(); }
    public boolean isConvertible() { return needsCurrencyConversion(); }

    /** The currency a conversion starts from. */
    public String getConversionInfo() { return getCurrency(); }
    public String conversionInfo() { return getConversionInfo(); }

}
