/*
 * Holds one portfolio row, either a position or an account partition, as the raw strings taken
 * from keyed update maps. applyUpdate reads such a map: each known key that is present overwrites
 * its field through the setter, the "af" key fills the positions map with account data parsed per
 * summary key, and keys listed in DISPLAY_KEYS are copied into the display map that the display
 * getters read. A field whose key an update lacks keeps its value, and applyUpdate only ever turns
 * exited, readOnly and accountSelected to true. The many alias getters expose the same few fields
 * under other names.
 */
package portfolio;

import account.AccountAnnotateData;

import colors.ColorPalette;

import fix.tag.FixTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

import fix.message.OrderResponseBuilder;

public class PortfolioPosition {

    /**
     * Values stay as the raw strings the update carried, and nothing converts them to numbers on
     * the way in; only the boolean fields are derived, from "cs", "mi", "ia", "ro" and "t".
     */
    public String id;
    public String change;
    public String avgPrice;
    public String lastPrice;
    public String realizedPl;
    public String fullPosition;
    public String marketValue;
    public String unrealizedPlPercent;
    public String fullUnrealizedPl;
    public String price;
    /**
     * Taken from "cs" through FixTag.parseBoolean, so an update can set it either way; isValid and
     * PositionBook.findValid both require it.
     */
    public boolean active;
    public String dailyPl;
    public String unrealizedDailyPl;
    public String idTag;
    public String totalCashValue;
    public String dailyPlPercent;
    public String summaryMode;
    public String bidLastPrice;
    public boolean multiInstrument;
    /**
     * Sticky: applyUpdate sets it once any update carries a "t" key and never clears it.
     * PositionBook.getOpenPositions skips such rows and PositionBook.findPending returns the first
     * of them.
     */
    public boolean exited;
    /**
     * Set true by a non-blank "ro" value; a later update with a blank or missing "ro" leaves it
     * true.
     */
    public boolean readOnly;
    public String netLiquidation;
    public String unrealizedNetLiquidation;
    /**
     * Filled from the "mm" key and read back through getMargin, not from "sm", which goes to
     * summaryMode.
     */
    public String marketMode;
    public String fundsOnHand;
    public String grossTotal;
    public String excessLiquidity;
    public String fullBuyingPower;
    public String account;
    public String unrealizedBuyingPower;
    public String grossValue;
    /**
     * Maps each SUMMARY_KEYS entry to the AccountAnnotateData that loadAccount parsed from the
     * latest "af" text. The map is raw-typed, so those key and value types hold only because
     * loadAccount is what fills it. The copy constructor shares this map object with its source
     * instead of copying it.
     */
    public Map positions = new HashMap();
    /**
     * Filled from the same "mv" value as marketValue, so the two match after any update that
     * carries "mv".
     */
    public String positionValue;
    public String totalCashValueRate;
    public String costBasis;
    public String accountIdentifier;
    /**
     * Turned true together with accountIdentifier whenever an update carries "ia", and no update
     * key turns it back to false.
     */
    public boolean accountSelected;
    /**
     * The account keys loadAccounts walks, in this order; each is passed with the "af" text to
     * AccountAnnotateData.parseFromJson. The list is unmodifiable, so adding a key means editing
     * this declaration.
     */
    public static final List SUMMARY_KEYS = Collections.unmodifiableList(Arrays.asList("el", "foh", "bal", "marg", "fund", "nl", "TotalCashValue"));

    public PortfolioPosition() {
    }

    /**
     * Copies value field by field, so value must not be null; a field added to the class has to be
     * added here too or copies will lose it.
     */
    public PortfolioPosition(PortfolioPosition value) {
        this.id = value.id;
        this.lastPrice = value.lastPrice;
        this.bidLastPrice = value.bidLastPrice;
        this.change = value.change;
        this.fullUnrealizedPl = value.fullUnrealizedPl;
        this.unrealizedPlPercent = value.unrealizedPlPercent;
        this.dailyPl = value.dailyPl;
        this.unrealizedDailyPl = value.unrealizedDailyPl;
        this.dailyPlPercent = value.dailyPlPercent;
        this.price = value.price;
        this.fullPosition = value.fullPosition;
        this.marketValue = value.marketValue;
        this.avgPrice = value.avgPrice;
        this.costBasis = value.costBasis;
        this.active = value.active;
        this.summaryMode = value.summaryMode;
        this.marketMode = value.marketMode;
        this.excessLiquidity = value.excessLiquidity;
        this.netLiquidation = value.netLiquidation;
        this.unrealizedNetLiquidation = value.unrealizedNetLiquidation;
        this.realizedPl = value.realizedPl;
        this.idTag = value.idTag;
        this.grossTotal = value.grossTotal;
        this.grossValue = value.grossValue;
        this.fundsOnHand = value.fundsOnHand;
        this.fullBuyingPower = value.fullBuyingPower;
        this.unrealizedBuyingPower = value.unrealizedBuyingPower;
        this.totalCashValue = value.totalCashValue;
        this.totalCashValueRate = value.totalCashValueRate;
        this.account = value.account;
        this.multiInstrument = value.multiInstrument;
        this.accountSelected = value.accountSelected;
        this.accountIdentifier = value.accountIdentifier;
        this.readOnly = value.readOnly;
        this.exited = value.exited;
        this.positionValue = value.positionValue;
        // The positions map is shared, not copied, so a later loadAccount on either the copy or
        // its source is seen by both.
        this.positions = value.positions;
        // display is declared further down, but as an instance field initializer it is already
        // created before this body runs; the copy gets its own map holding value's entries.
        this.display.putAll(value.display);
    }

    public final void setIdTag(String val) {
        this.idTag = val;
    }

    public String getExcessLiquidity() {
        return this.excessLiquidity;
    }

    public final void setExcessLiquidity(String val) {
        this.excessLiquidity = val;
    }

    /**
     * Calls loadAccount once per SUMMARY_KEYS entry with the same filter text, so one "af" value
     * can fill up to seven entries of positions; a key whose parse yields null keeps any earlier
     * entry.
     */
    public final void loadAccounts(String filter) {
        SUMMARY_KEYS.forEach((Consumer<String>) (s) -> this.loadAccount(filter, s));
    }

    public String getFullPosition() {
        return this.fullPosition;
    }

    /** The partition's position size (its full position). */
    public String position() {
        return this.fullPosition;
    }

    /**
     * Uses the text pattern of PositionUtils.isNonZero on fullPosition: "0", "0.00" or a blank
     * value give false, while "0.5" or "-0" give true. This differs from isValid, whose check on
     * price goes through NumberUtils.parseNumber.
     */
    public boolean hasPosition() {
        return PositionUtils.isNonZero(this.fullPosition);
    }

    public final void setFullPosition(String val) {
        this.fullPosition = val;
    }

    public String getFullUnrealizedPl() {
        return this.fullUnrealizedPl;
    }

    public final void setFullUnrealizedPl(String val) {
        this.fullUnrealizedPl = val;
    }

    public String getFundsOnHand() {
        return this.fundsOnHand;
    }

    public final void setFundsOnHand(String val) {
        this.fundsOnHand = val;
    }

    public int getColorIndex() {
        // A null or blank lastPrice gives ColorPalette.DEFAULT_INDEX without calling colorIndexOf;
        // any other text is handed to colorIndexOf unparsed.
        return CoreUtils.isNotBlank(this.lastPrice) ? ColorPalette.colorIndexOf(this.lastPrice) : ColorPalette.DEFAULT_INDEX;
    }

    public String getAccountIdentifier() {
        return this.accountIdentifier;
    }

    public final void setAccountIdentifier(String accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
    }

    public String getId() {
        return this.id;
    }

    /** The partition's (allocation's) id. */
    public String id() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isActive() {
        return this.active;
    }

    public final void setAccountSelected(boolean accountSelected) {
        this.accountSelected = accountSelected;
    }

    public boolean isAccountSelected() {
        return this.accountSelected;
    }

    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Parses the account data for one key out of the filter text. A null result leaves positions
     * untouched, so an earlier entry under that key is kept rather than removed.
     */
    public final void loadAccount(String filter, String key) {
        AccountAnnotateData account = AccountAnnotateData.parseFromJson(filter, key);
        if (account != null) {
            this.positions.put(key, account);
        }

    }

    public String getPositionValue() {
        return this.positionValue;
    }

    public final void setPositionValue(String val) {
        this.positionValue = val;
    }

    public String getMarketValue() {
        return this.marketValue;
    }

    public final void setMarketValue(String val) {
        this.marketValue = val;
    }

    public String getMarketMode() {
        return this.marketMode;
    }

    // ---- the partition columns' names (PartitionColumns) for the values above

    /** The margin ("mm", the maintenance margin the update carries). */
    public String getMargin() {
        // Returns the raw marketMode string, which is null until an update has carried "mm".
        return getMarketMode();
    }

    /** The unrealized P&L ("fupl"). */
    public String getUnrealized() {
        return getFullUnrealizedPl();
    }

    /** The total ("gt", gross total). */
    public String getTotal() {
        return getGrossTotal();
    }

    /**
     * Writes marketMode, the "mm" value, despite the parameter name; summaryMode has its own
     * setter further down.
     */
    public final void setMarketMode(String summaryMode) {
        this.marketMode = summaryMode;
    }

    public String getAccount() {
        return this.account;
    }

    public final void setAccount(String account) {
        this.account = account;
    }

    public final void setMultiInstrument(boolean multiInstrument) {
        this.multiInstrument = multiInstrument;
    }

    public String getNetLiquidation() {
        return this.netLiquidation;
    }

    public final void setNetLiquidation(String netLiquidation) {
        this.netLiquidation = netLiquidation;
    }

    public String getAvgPrice() {
        return this.avgPrice;
    }

    public final void setAvgPrice(String avgPrice) {
        this.avgPrice = avgPrice;
    }

    public String getPrice() {
        return this.price;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public String getBidLast() {
        return this.bidLastPrice;
    }

    public String getRealizedPl() {
        return this.realizedPl;
    }

    public final void setBidLast(String bidLast) {
        this.bidLastPrice = bidLast;
    }

    public final void setRealizedPl(String realizedPl) {
        this.realizedPl = realizedPl;
    }

    public String getFullBuyingPower() {
        return this.fullBuyingPower;
    }

    public String getSummaryMode() {
        return this.summaryMode;
    }

    public final void setFullBuyingPower(String fullBuyingPower) {
        this.fullBuyingPower = fullBuyingPower;
    }

    public final void setSummaryMode(String summaryMode) {
        this.summaryMode = summaryMode;
    }

    public String getChange() {
        return this.change;
    }

    public String getGrossTotal() {
        return this.grossTotal;
    }

    public final void setChange(String change) {
        this.change = change;
    }

    public final void setGrossTotal(String grossTotal) {
        this.grossTotal = grossTotal;
    }

    public String getTotalCashValue() {
        return this.totalCashValue;
    }

    public boolean isExited() {
        return this.exited;
    }

    public final void setTotalCashValue(String totalCashValue) {
        this.totalCashValue = totalCashValue;
    }

    public String getUnrealizedBuyingPower() {
        return this.unrealizedBuyingPower;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setUnrealizedBuyingPower(String unrealizedBuyingPower) {
        this.unrealizedBuyingPower = unrealizedBuyingPower;
    }

    public boolean isValid() {
        // Both conditions are needed: a row that is active but whose price is null, zero or
        // rejected by MessageUtils.isNullOrZeroOrMax is not valid, and neither is an inactive row
        // with a price.
        return this.active && isNonZero(this.price);
    }

    public String getTotalCashValueRate() {
        return this.totalCashValueRate;
    }

    public String getLastPrice() {
        return this.lastPrice;
    }

    public final void setTotalCashValueRate(String totalCashValueRate) {
        this.totalCashValueRate = totalCashValueRate;
    }

    public final void setLastPrice(String lastPrice) {
        this.lastPrice = lastPrice;
    }

    public String getUnrealizedDailyPl() {
        return this.unrealizedDailyPl;
    }

    public String getCostBasis() {
        return this.costBasis;
    }

    public final void setUnrealizedDailyPl(String unrealizedDailyPl) {
        this.unrealizedDailyPl = unrealizedDailyPl;
    }

    public final void setCostBasis(String costBasis) {
        this.costBasis = costBasis;
    }

    public String getUnrealizedNetLiquidation() {
        return this.unrealizedNetLiquidation;
    }

    public String getDailyPl() {
        return this.dailyPl;
    }

    public final void setUnrealizedNetLiquidation(String unrealizedNetLiquidation) {
        this.unrealizedNetLiquidation = unrealizedNetLiquidation;
    }

    public final void setDailyPl(String dailyPl) {
        this.dailyPl = dailyPl;
    }

    public String getUnrealizedPlPercent() {
        return this.unrealizedPlPercent;
    }

    public String getDailyPlPercent() {
        return this.dailyPlPercent;
    }

    public final void setUnrealizedPlPercent(String unrealizedPlPercent) {
        this.unrealizedPlPercent = unrealizedPlPercent;
    }

    public final void setDailyPlPercent(String dailyPlPercent) {
        this.dailyPlPercent = dailyPlPercent;
    }

    public String getGrossValue() {
        return this.grossValue;
    }

    public String getIdTag() {
        return this.idTag;
    }

    public final void setGrossValue(String grossValue) {
        this.grossValue = grossValue;
    }

    public Map getPositions() {
        return this.positions;
    }

    public static boolean isNonZero(String s) {
        // The text is first turned into a number by NumberUtils.parseNumber and then judged by
        // MessageUtils.isNullOrZeroOrMax, so it judges the parsed value, unlike the text pattern
        // in PositionUtils.isNonZero.
        return !MessageUtils.isNullOrZeroOrMax(NumberUtils.parseNumber(s));
    }

    /**
     * Applies one update map, such as PositionBook.parsePartitionFields builds from a single
     * group. Each lookup is null-checked, so an absent key leaves its field as it was, while a key
     * that arrived without "=" holds the empty string and does overwrite its field. Values are
     * cast to String, so f must hold only String values and must not be null.
     */
    public void applyUpdate(Map f) {
        String v = (String)f.get("cl");
        if (v != null) {
            this.setLastPrice(v);
        }

        v = (String)f.get("bcl");
        if (v != null) {
            this.setBidLast(v);
        }

        v = (String)f.get("c");
        if (v != null) {
            this.setChange(v);
        }

        v = (String)f.get("p");
        if (v != null) {
            this.setPrice(v);
        }

        // fullPosition feeds hasPosition, getQuantity and PositionBook.getOpenPositions.
        v = (String)f.get("fp");
        if (v != null) {
            this.setFullPosition(v);
        }

        v = (String)f.get("mv");
        if (v != null) {
            this.setMarketValue(v);
        }

        v = (String)f.get("ap");
        if (v != null) {
            this.setAvgPrice(v);
        }

        v = (String)f.get("cb");
        if (v != null) {
            this.setCostBasis(v);
        }

        v = (String)f.get("fupl");
        if (v != null) {
            this.setFullUnrealizedPl(v);
        }

        v = (String)f.get("uplp");
        if (v != null) {
            this.setUnrealizedPlPercent(v);
        }

        v = (String)f.get("dpl");
        if (v != null) {
            this.setDailyPl(v);
        }

        v = (String)f.get("udpl");
        if (v != null) {
            this.setUnrealizedDailyPl(v);
        }

        v = (String)f.get("pdpl");
        if (v != null) {
            this.setDailyPlPercent(v);
        }

        // Whatever FixTag.parseBoolean makes of the text becomes active, so unlike the sticky
        // flags further down, an update can also clear it.
        v = (String)f.get("cs");
        if (v != null) {
            this.setActive(FixTag.parseBoolean(v));
        }

        v = (String)f.get("a");
        if (v != null) {
            this.setAccount(v);
        }

        v = (String)f.get("rpl");
        if (v != null) {
            this.setRealizedPl(v);
        }

        v = (String)f.get("nl");
        if (v != null) {
            this.setNetLiquidation(v);
        }

        v = (String)f.get("unl");
        if (v != null) {
            this.setUnrealizedNetLiquidation(v);
        }

        v = (String)f.get("el");
        if (v != null) {
            this.setExcessLiquidity(v);
        }

        // The maintenance margin value lands in marketMode; getMargin reads it from there.
        v = (String)f.get("mm");
        if (v != null) {
            this.setMarketMode(v);
        }

        v = (String)f.get("sm");
        if (v != null) {
            this.setSummaryMode(v);
        }

        v = (String)f.get("idt");
        if (v != null) {
            this.setIdTag(v);
        }

        v = (String)f.get("gt");
        if (v != null) {
            this.setGrossTotal(v);
        }

        v = (String)f.get("gv");
        if (v != null) {
            this.setGrossValue(v);
        }

        v = (String)f.get("foh");
        if (v != null) {
            this.setFundsOnHand(v);
        }

        v = (String)f.get("fbpwr");
        if (v != null) {
            this.setFullBuyingPower(v);
        }

        v = (String)f.get("ubpwr");
        if (v != null) {
            this.setUnrealizedBuyingPower(v);
        }

        v = (String)f.get("TotalCashValue");
        if (v != null) {
            this.setTotalCashValue(v);
        }

        v = (String)f.get("tcvr");
        if (v != null) {
            this.setTotalCashValueRate(v);
        }

        // "mv" was already applied to marketValue above; reading it again keeps positionValue
        // equal to marketValue after every update that carries it.
        v = (String)f.get("mv");
        if (v != null) {
            this.setPositionValue(v);
        }

        // "af" holds account data text; loadAccounts parses it once per summary key into
        // positions.
        v = (String)f.get("af");
        if (v != null) {
            this.loadAccounts(v);
        }

        // This runs even when "mi" is absent, passing a null string to
        // OrderResponseBuilder.parseBoolean; multiInstrument changes only when that returns a
        // non-null Boolean.
        String multiInstrument = (String)f.get("mi");
        Boolean multiInstrumentValue = OrderResponseBuilder.parseBoolean(multiInstrument);
        if (multiInstrumentValue != null) {
            this.setMultiInstrument(multiInstrumentValue);
        }

        // Any "ia" value, even an empty one, records the identifier and marks the account
        // selected.
        v = (String)f.get("ia");
        if (v != null) {
            this.setAccountIdentifier(v);
            this.setAccountSelected(true);
        }

        v = (String)f.get("ro");
        // Only a non-blank "ro" counts, and only to set readOnly; for example "ro" sent without
        // "=" arrives as "" and changes nothing.
        if (CoreUtils.isNotBlank(v)) {
            this.setReadOnly(true);
        }

        // The presence of "t" is enough, whatever its value, and the OR keeps exited true once it
        // is set.
        this.exited = this.exited || f.get("t") != null;

        // Copies each display key that is present, overwriting the earlier value; display keys
        // missing from f keep their earlier values, so entries are added or replaced but never
        // removed here.
        for (Object key : DISPLAY_KEYS) {
            v = (String)f.get(key);
            if (v != null) {
                this.display.put((String) key, v);
            }
        }
    }

    /**
     * The display values of a position / partition row, each under its own update key: "sym" symbol, "desc"
     * description, "dn" display name, "ttl" title, "nm" name, "lbl" label, "dtl" detail text, "dv" display value,
     * "clr" color (a Color.parseColor text), "bgc" background color (same), "opn" open, "cls" close, "yld" yield,
     * "inv" invested amount; two flags: "shw" the partition is listed even when flat, "tla" its tax lots can be shown;
     * an account partition's summary (the account menu): "an" account name, "at" account type, "ccy" currency, "nn" nickname.
     */
    public static final List DISPLAY_KEYS = Collections.unmodifiableList(Arrays.asList(
            "sym", "desc", "dn", "ttl", "nm", "lbl", "dtl", "dv", "clr", "bgc", "opn", "cls", "yld", "inv", "shw", "tla",
            "an", "at", "ccy", "nn"));
    /**
     * Keyed by DISPLAY_KEYS entries and filled by applyUpdate and the copy constructor; a getter
     * for a key no update has carried returns null.
     */
    public final Map<String, String> display = new HashMap<>();

    /**
     * Each display getter returns the stored text or null, with no parsing; the flag and color
     * readers below are the only ones that interpret the text.
     */
    public String getSymbol() { return display.get("sym"); }
    public String getDescription() { return display.get("desc"); }
    public String getDisplayName() { return display.get("dn"); }
    public String getTitle() { return display.get("ttl"); }
    public String getName() { return display.get("nm"); }
    public String getLabel() { return display.get("lbl"); }
    public String getDetailText() { return display.get("dtl"); }
    public String getDisplayValue() { return display.get("dv"); }
    public String getColor() { return display.get("clr"); }
    public String getOpen() { return display.get("opn"); }
    public String getClose() { return display.get("cls"); }
    public String getYield() { return display.get("yld"); }
    public String getInvested() { return display.get("inv"); }
    public String getAccountName() { return display.get("an"); }
    public String getAccountType() { return display.get("at"); }
    public String getCurrency() { return display.get("ccy"); }
    public String getNickname() { return display.get("nn"); }

    /** The partition is listed even with a flat position ("shw"). */
    public boolean alwaysShow() { return fix.message.OrderResponseBuilder.isTrueValue(display.get("shw")); }

    /** The partition's tax lots can be shown ("tla"). */
    public boolean taxLotsAvailable() { return fix.message.OrderResponseBuilder.isTrueValue(display.get("tla")); }

    /** The row's background color ("bgc"); transparent when the update gives none. */
    public int getBackgroundColor() {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so a
        // malformed "bgc" fails here rather than when the update is applied.
        String color = display.get("bgc");
        return color != null ? android.graphics.Color.parseColor(color) : android.graphics.Color.TRANSPARENT;
    }

    // Names the position sections read; each is one of the fields above.

    public String getPositionId() {
        // Alias getters: each forwards to one accessor above and adds no logic, so changing which
        // key fills a field changes every alias that reads it.
        return getId();
    }

    public String getKey() {
        return getId();
    }

    public String getAccountId() {
        return getAccount();
    }

    public String getQuantity() {
        return getFullPosition();
    }

    public String getAvgCost() {
        return getAvgPrice();
    }

    public String getAveragePrice() {
        return getAvgPrice();
    }

    public String getDailyPnl() {
        return getDailyPl();
    }

    public String getUnrealizedPnl() {
        return getFullUnrealizedPl();
    }

    public String getMarketPrice() {
        return getPrice();
    }

    public String getLast() {
        return getLastPrice();
    }

    public String getRealized() {
        return getRealizedPl();
    }

    public String getValue() {
        // Returns marketValue; getPositionValue returns positionValue, and both come from "mv", so
        // they agree unless a setter changes only one of them.
        return getMarketValue();
    }

}
