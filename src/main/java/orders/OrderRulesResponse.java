/*
 * Holds the order entry rules carried by one reply message and turns them into the formats, price
 * bands and checks that the order screens use. fromData reads each field from the message's
 * settings and payload mapping, building the price format, price increment bands, price rules and
 * time-in-force list. fromResponse rebuilds the same object from stored message text and then
 * restores the stored time. The order type list and the PriceRule are built lazily and cached on
 * the instance, and setOrderTypes empties the order type cache when the text changes. The static
 * helpers format quantities and amounts and test multiples, sharing the static PLAIN_FORMAT.
 */
package orders;


import account.Account;
import account.AllocationDataHolder;

import control.Control;
import control.PriceRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import app.shared.activity.orders.OrderUtils;
import app.shared.ui.component.PriceLadder;
import app.shared.util.BaseUIUtil;

import fix.tag.FieldTags;

import text.CoreUtils;
import text.StringSplitter;

import utils.BackPressAction;
import utils.MessageUtils;
import utils.NumberUtils;
import utils.ObjectVector;
import utils.StringVector;

import app.contract2.SecType;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

public class OrderRulesResponse {

  /**
   * This is the fallback price format when the reply has no decimals, and the format
   * formatQuantity uses when none is passed; its pattern gives exactly three fraction digits.
   */
  public static final DecimalFormat TWO_DECIMAL_FORMAT = NumberUtils.newFormatWithPattern("0.000");

  /**
   * Shared by all instances and by every call of formatPlain and getPriceDecimalsText. Each caller
   * sets the maximum fraction digits before formatting because the setting carries over from the
   * last call. Grouping is off, so 12345.5 prints without separators.
   */
  public final static DecimalFormat PLAIN_FORMAT = NumberUtils.newFormat();
  static {
    PLAIN_FORMAT.setGroupingUsed(false);
  }

  public String orderTypesText;
  public Integer sizeIncrementMultiple;
  public boolean fractionMode;
  public boolean supportsTif;
  public boolean ordersEnabled;
  public boolean displayOnly;
  public String orderTypeName;
  public PriceRule priceRuleSet;
  public Double limitPrice;
  public Double stopPrice;
  public Integer priceDisplayRule;
  public String priceDisplayValue;
  public Integer sizeIncrement;
  public Double orderSize;
  public Double priceIncrementValue;
  public Integer requiredMultiple;
  public String optAccounts;
  public String orderTypes;
  /**
   * The parsed form of orderTypes, filled lazily by getOrderTypeCache and emptied by setOrderTypes
   * when the text changes.
   */
  public OrderTypeList orderTypeCache;
  public List tifs;
  /**
   * Lower bounds of the price bands, matched by index to priceIncrementLabels;
   * getPriceIncrementFor reads them as ascending.
   */
  public double[] priceIncrements;
  public OrderRules priceIncrementRules;
  public String priceIncrementKey;
  public OrderRulesType orderRulesType;
  public MuniCompliance quantityRules;
  public String priceDisplayText;
  public String priceIncrementText;
  public Integer priceDecimals;
  public DecimalFormat priceFormat;
  public Integer sizeMultiple;
  public List accountList = new ArrayList();
  public final StringVector priceIncrementLabels = new StringVector();
  /**
   * Stays -1 until fromData, fromResponse or the setter gives a time.
   */
  public long timestamp = -1L;
  public String rawData;
  /** The conditions the order may carry, as the reply's conditions JSON (AvailableConditionList). */
  public String availableConditions;
  public Integer minLotSize;
  public String amountFormat;
  public boolean presetTif;
  public Double auctionMinimum;
  public String subscriptionKey;
  public boolean cashQuantityNotice;

  /**
   * Fractional quantities, non-positive ones and a null multiple always pass. Otherwise a quantity
   * below the multiple fails, and any other quantity fails unless whole division gives it back.
   * With 100, 250 gives 2 × 100 = 200 ≠ 250 and fails, 300 passes, and 50 fails.
   */
  public static boolean isInvalidMultiple(final double quantity, final Integer checkMultiple) {
    if (PriceLadder.isFractional(quantity)) {
      return false;
    }
    if (checkMultiple != null && quantity > 0) {
      if (quantity < checkMultiple.intValue()) {
        return true;
      }
      final int multipleIt = (int) (quantity / checkMultiple.intValue());
      return multipleIt * checkMultiple.intValue() != quantity;
    }
    return false;
  }

  /** The rules passed between screens: the reply's text (rawData) and its time. */
  public static OrderRulesResponse fromResponse(TimedLabel rules) {
    // The stored timestamp replaces the current time set in fromData.
    OrderRulesResponse response = fromData(new ActionContext(rules.getLabel()));
    response.setTimestamp(rules.getTimeMillis());
    return response;
  }

  public String getAvailableConditions() {
    return availableConditions;
  }

  /** The reply's message text, from which fromResponse builds the rules again. */
  public String rawData() {
    return rawData;
  }

  public String getRawData() {
    return rawData;
  }

  /**
   * Reads the scalar fields from the message's settings, then the price increments, price rules
   * and muni compliance from the payload mapping. priceDisplayRule and priceDisplayValue must be
   * set before getPriceRuleSet first builds and caches the PriceRule further down.
   */
  public static OrderRulesResponse fromData(ActionContext input) {
    OrderRulesResponse response = new OrderRulesResponse();

    final SettingsStore settings = input.getSettings();
    response.setTimestamp(System.currentTimeMillis());
    response.rawData = input.getText();
    response.setOrderTypeName(input.getName());
    response.setLimitPrice(FieldTags.LIMIT_PRICE.get(settings));

    // The stop price arrives as text and is parsed with NumberUtils; absent text gives null.
    String stPriceData = FieldTags.STOP_PRICE.getString(settings);
    response.setStopPrice(stPriceData != null ? NumberUtils.parseNumber(stPriceData) : null);

    response.setPriceDisplayRule(FieldTags.PRICE_DISPLAY_RULE.get(settings));
    response.setPriceDisplayValue(FieldTags.PRICE_DISPLAY_VALUE.get(settings));
    response.setSizeIncrement(FieldTags.SIZE_INCREMENT.get(settings));

    Number orderSize = FieldTags.ORDER_SIZE.get(settings);
    response.setOrderSize(orderSize != null ? Double.valueOf(orderSize.doubleValue()) : null);
    response.setPriceIncrementValue(FieldTags.PRICE_INCREMENT_VALUE.get(settings));
    response.setRequiredMultiple(FieldTags.REQUIRED_MULTIPLE.get(settings));
    response.setOptAccounts(FieldTags.OPT_ACCOUNTS.get(settings));
    response.setOrderTypes(FieldTags.ORDER_TYPES.get(settings));
    response.setTifs(FieldTags.TIFS.get(settings));
    response.setPriceDisplayText(FieldTags.PRICE_DISPLAY_TEXT.get(settings));
    response.setPriceIncrementText(FieldTags.PRICE_INCREMENT_TEXT.get(settings));

    Integer priceDecimalsValue = FieldTags.PRICE_DECIMALS.get(settings);
    response.setPriceDecimals(priceDecimalsValue);
    // A decimals value fixes both the minimum and maximum fraction digits, so 2 prints 1.5 as
    // "1.50". The format uses the message value even when setPriceDecimals stored 16.
    if (priceDecimalsValue != null) {
      final DecimalFormat priceFormat = NumberUtils.newFormat();
      priceFormat.setMinimumFractionDigits(priceDecimalsValue);
      priceFormat.setMaximumFractionDigits(priceDecimalsValue);
      response.setPriceFormat(priceFormat);
    } else {
      response.setPriceFormat(TWO_DECIMAL_FORMAT);
    }

    response.setSizeMultiple(FieldTags.SIZE_MULTIPLE.get(settings));
    response.setOptAccounts2(FieldTags.SECONDARY_OPT_ACCOUNTS.getString(settings));
    response.setSizeIncrementMultiple(FieldTags.SIZE_INCREMENT_MULTIPLE.get(settings));
    response.availableConditions = FieldTags.CONDITIONS_JSON.getString(settings);
    response.minLotSize = FieldTags.LOT_SIZE.get(settings);
    response.amountFormat = FieldTags.AMOUNT_FORMAT.getString(settings);
    response.presetTif = MessageUtils.boolOrDefault(FieldTags.PRESET_TIF.get(settings), false);
    response.auctionMinimum = FieldTags.AUCTION_MIN_SIZE.get(settings);
    response.subscriptionKey = FieldTags.SUBSCRIPTION_KEY.getString(settings);
    response.cashQuantityNotice = MessageUtils.boolOrDefault(FieldTags.CASH_QTY_NOTICE.get(settings), false);
    boolean isFractionMode = MessageUtils.boolOrDefault(FieldTags.FRACTION_MODE.get(settings), false);
    response.setPriceRuleSet(isFractionMode);

    final String optAcctString = FieldTags.ACCOUNT_LIST.getString(settings);
    if (!CoreUtils.isEmpty(optAcctString)) {
      // Splits the accounts on the allocation separator when the cache manager reports it in use,
      // otherwise on commas.
      final String sep = Control.getInstance().getCacheManager().isAllocationSeparatorUsed() ? AllocationDataHolder.separator : ",";
      response.accountList.addAll(Arrays.asList(optAcctString.split(sep)));
    }

    final SettingsStore mapped = MessageUtil.toSettings(input.getPayload());
    final List mappedPrices = mapped.getList(FieldTags.PRICE_INCREMENT_PRICES.getKey());
    final List mappedLabels = mapped.getList(FieldTags.PRICE_INCREMENT_LABELS.getKey());

    // Prices and labels are read by the same index, so the label list must be at least as long as
    // the price list.
    final int numEntries = mappedPrices.size();

    response.priceIncrements = new double[numEntries];
    final PriceRule priceRuleSet = response.getPriceRuleSet();
    for (int i = 0; i < numEntries; i++) {
      // addPriceIncrement writes the array at i and appends the label, so both stay in step
      // because i runs upward from 0 on an empty label list.
      response.addPriceIncrement(priceRuleSet.parseAuto((String) mappedPrices.get(i)).getValue(), (String) mappedLabels
          .get(i), i);
    }

    // The fraction flag is set on the cached rule before OrderRules.fromJson receives that rule.
    priceRuleSet.setFractionAllowed(isFractionMode);
    // The first price rules entry is both parsed and kept as priceIncrementKey.
    final String priceRulesJson = FieldTags.PRICE_RULES.getAt(mapped, 0);
    response.setPriceIncrementRules(OrderRules.fromJson(priceRulesJson, priceRuleSet));
    response.priceIncrementKey = priceRulesJson;

    // An empty list is only logged; the response is still built.
    if (numEntries == 0) {
      MessageUtils.logError("Empty price increment rules received:" + input);
    }

    String muniCompDef = FieldTags.MUNI_COMPLIANCE.get(mapped);
    if (muniCompDef != null) {
      response.setQuantityRules(MuniCompliance.parse(muniCompDef));
    }

    response.setPriceRuleSet(isFractionMode);
    priceRuleSet.setFractionAllowed(isFractionMode);
    response.supportsTif = MessageUtils.boolOrDefault(FieldTags.SUPPORTS_TIF.get(settings), false);
    response.setOrdersEnabled(MessageUtils.boolOrDefault(FieldTags.ORDERS_ENABLED.get(settings), false));
    response.setDisplayOnly(MessageUtils.boolOrDefault(FieldTags.DISPLAY_ONLY.get(settings), false));
    return response;
  }

  /**
   * Parses semicolon-separated tifs into a list of {@link RoutingSpec}; unknown tifs are logged and skipped.
   * @param tifsString semicolon-separated tifs
   * @return a list of parsed, separate tifs
   */
  public static List parseTifs(final String tifsString) {
    final List tifs = new ArrayList();
    // Null or empty text returns an empty list instead of null.
    if (!CoreUtils.isNotEmpty(tifsString)) {
      return tifs;
    }
    // posIndex counts only accepted tifs, so in "A;X;B" with X unknown, A gets position 0 and B
    // gets position 1.
    int posIndex = 0;
    final StringSplitter splitter = new StringSplitter(tifsString, ";");
    while (splitter.hasMoreTokens()) {
      final String tif = splitter.nextToken();
      if (RoutingSpec.isValidSpec(tif)) {
        tifs.add(new RoutingSpec(tif, posIndex++));
      } else {
        MessageUtils.logError(String.format("OrderRulesResponse.parseTifs: unknown tif \"%s\"", tif));
      }
    }
    return tifs;
  }

  /** Divides the quantity by the size increment multiple, if there is one */
  public static Double adjustForMultiple(Double quantity, OrderRulesResponse orderRules) {
    // Only a quantity that is not null, zero or max, on rules with a size increment multiple above
    // 1, is divided: 500 with multiple 100 gives 5.0.
    if (!MessageUtils.isNullOrZeroOrMax(quantity) && orderRules != null && orderRules.hasMultipleSize()) {
      return Double.valueOf(quantity.doubleValue() / MessageUtils.intOrDefault(orderRules.getSizeIncrementMultiple(), 1));
    }
    return quantity;
  }

  public static OrderRulesResponse createDefault() {
    return createWithPriceIncrement("1");
  }

  /**
   * Builds rules with one band at 1 labelled by value. getPriceIncrementFor starts from index 0,
   * so it returns that label for every price, even below 1.
   */
  public static OrderRulesResponse createWithPriceIncrement(String value) {
    OrderRulesResponse response = new OrderRulesResponse();
    response.priceIncrements = new double[1];

    response.addPriceIncrement(1, value, 0);
    return response;
  }

  public static String formatQuantity(double value, SecType secType, char tif, DecimalFormat format) {
    // When OrderUtils.isFOrSType holds, the given format or TWO_DECIMAL_FORMAT applies; otherwise
    // formatPlain drops trailing zeros.
    if (OrderUtils.isFOrSType(tif, secType)) {
      return format != null ? format.format(value) : TWO_DECIMAL_FORMAT.format(value);
    } else {
      return formatPlain(value);
    }
  }

  /**
   * Format double value to string without unnecessary decimals: e.g.: 1.0 -> "1", 2.00 -> "2", 3.0001 => "3.0001"
   *
   * @param value to format
   */
  public static String formatPlain(double value) {
    long asLong = (long) value; // 1.0, 2, ....
    // Whole values print as a long, so 2.0 gives "2" without touching the shared format.
    if (value == asLong) {
      return Long.toString(asLong);
    }

    DecimalFormat format = PLAIN_FORMAT;
    // BigDecimal.valueOf goes through Double.toString, whose digits set the scale: 3.0001 gives
    // scale 4, so all four digits print.
    BigDecimal bd = BigDecimal.valueOf(value);

    int scale = bd.scale();
    format.setMaximumFractionDigits(scale);
    return format.format(value);
  }

  public static String formatDisplay(final Double sizeValue, boolean resolveUnit, SecType secType, char tif,
      final QuantityDisplayMode quantityDisplayMode, String quantityUnit, String priceCurrency) {

    String displayValue = formatQuantity(sizeValue, secType, tif, null);
    // With resolveUnit set, the bare number is returned.
    if (resolveUnit) {
      return displayValue;
    }

      // QUANTITY puts the unit before or after the number as BaseUIUtil.isUnitPrefixed says.
      // AMOUNT prefixes "$" for USD or appends the currency code, so 10 with "EUR" gives "10 EUR".
      switch (quantityDisplayMode) {
      case QUANTITY:
          displayValue = BaseUIUtil.isUnitPrefixed() ?
              quantityUnit +" " +displayValue :
              displayValue + " " + quantityUnit;
        break;
      case AMOUNT:
        displayValue = "USD".equals(priceCurrency) ? "$" + displayValue : displayValue
            + " " + priceCurrency;
        break;
      }
    return displayValue;
  }

  public static String formatAmount(final Double amountValue, boolean resolveUnit, String priceCurrency,
      SecType secType, String currencySymbol, boolean showSymbol, char tif, boolean sizeAsDollar,
      DecimalFormat amountFormat) {
    String displayValue = formatQuantity(amountValue,secType, tif, amountFormat);
    if (resolveUnit) {
      return displayValue;
    }
    // A non-empty priceCurrency is used as a format pattern with the number as its argument, so
    // "%s USD" gives "12.5 USD".
    if (CoreUtils.isNotEmpty(priceCurrency)) {
      return String.format(priceCurrency, displayValue);
    }
    // When sizeAsDollar is set and OrderUtils.currencySymbol resolves a symbol, it goes in front;
    // otherwise the symbol follows after a space. Both forms use formatPlain, not amountFormat.
    if (showSymbol && CoreUtils.isNotEmpty(currencySymbol)) {
      String currency = sizeAsDollar ? OrderUtils.currencySymbol(currencySymbol) : null;
      if(CoreUtils.isNotEmpty(currency)) {
       return   BaseUIUtil.toDisplayText(currency + formatPlain(amountValue)).toString ();
      } else {
       return    BaseUIUtil.toDisplayText(formatPlain(amountValue) + " " + currencySymbol).toString ();
      }

    }
    return displayValue;
  }

  public static boolean isEnabled(final OrderRulesResponse orderRulesResponse) {
    // Null rules count as disabled.
    if (orderRulesResponse == null) {
      return false;
    }
    return orderRulesResponse.isOrdersEnabled();
  }

  public String getPriceIncrementKey() {
    return priceIncrementKey;
  }

  public boolean isOptionalAccount(String accountId, Double quantity) {
    // True only for a fractional quantity with a non-empty account id.
    return PriceLadder.isFractional(quantity) && CoreUtils.isNotEmpty(accountId);
  }

  public Double getLimitPrice() {
    return limitPrice;
  }

  public boolean isPriceValid(OrderType orderType, Double quantity) {
    // True only for a fractional quantity with an order type that does not allow fractional
    // quantities.
    return PriceLadder.isFractional(quantity) && orderType != null && !orderType.isFractionalQuantity();
  }
  public void setLimitPrice(Double limitPrice) {
    this.limitPrice = limitPrice;
  }

  // ---- the names the quantity editors read

  /** The minimum lot size (LOT_SIZE); the quantity editors take their precision from it. */
  public Integer getMinLotSize() { return minLotSize; }

  /** The amount pattern (AMOUNT_FORMAT) formatAmount applies to the value; null: the plain value. */
  public String getDisplayFormat() { return amountFormat; }

  public String getRulesCode() { return amountFormat; }

  public String getFractionSupport() { return amountFormat; }

  /** The quantity format: the rules' decimal format (what OrderQuantityParamItem passes in that slot). */
  public DecimalFormat getQuantityRule() { return getPriceFormat(); }

  public DecimalFormat getDisplayRule() { return getPriceFormat(); }

  /** The unit text shown beside the amount (the OPT_ACCOUNTS value, as OrderQuantityParamItem shows it). */
  public String getQuantityUnit() { return getOptAccounts(); }

  /** The rules came with the time in force already set (PRESET_TIF). */
  public boolean hasPresetTif() { return presetTif; }

  public String getSubscriptionKey() { return subscriptionKey; }

  /** Switching to a cash quantity shows a notice first (CASH_QTY_NOTICE). */
  public boolean requiresCashQuantityNotice() { return cashQuantityNotice; }

  public boolean violatesSizeIncrement(OrderType orderType, Double quantity) {
    // Applies isInvalidMultiple with sizeIncrement; a null quantity or a null increment passes.
    return quantity != null && isInvalidMultiple(quantity, sizeIncrement);
  }

  /** Below the auction's minimum size (AUCTION_MIN_SIZE). */
  public boolean violatesAuctionMinimum(Double quantity) {
    // A null quantity or a null minimum passes.
    return quantity != null && auctionMinimum != null && quantity < auctionMinimum;
  }

  /** Not a whole number of lots (LOT_SIZE). */
  public boolean violatesOddLotRule(Account account, Double quantity, SecType secType) {
    // With a lot size of 100, 150 fails and 200 passes; a null quantity or a null lot size passes.
    return quantity != null && isInvalidMultiple(quantity, minLotSize);
  }

  public boolean isInvalidMultipleOf(double qty) {
    return isInvalidMultiple(qty, requiredMultiple);
  }

  public String getOrderTypeName() {
    return orderTypeName;
  }

  public void setOrderTypeName(String orderTypeName) {
    this.orderTypeName = orderTypeName;
  }

  public MuniCompliance getQuantityRules() {
    return quantityRules;
  }

  public void setQuantityRules(MuniCompliance quantityRules) {
    this.quantityRules = quantityRules;
  }

  public void setPriceRuleSet(boolean priceRules) {
    // Stores the flag in fractionMode only; the PriceRule itself is built by getPriceRuleSet.
    this.fractionMode = priceRules;
  }

  public void setOptAccounts(String optAccounts) {
    this.optAccounts = optAccounts;
  }

  public OrderRules getPriceIncrementRules() {
    return this.priceIncrementRules;
  }

  public void setPriceIncrementRules(OrderRules priceIncrementRules) {
    this.priceIncrementRules = priceIncrementRules;
  }

  public BackPressAction getPriceIncrementRuleList() {
    return BackPressAction.ofNullable(this.priceIncrementRules);
  }

  public Double getOrderSize() {
    return orderSize;
  }

  public void setOrderSize(Double orderSize) {
    this.orderSize = orderSize;
  }

  public String getPriceDecimalsText() {
    // Null or 0 decimals gives null; otherwise the result is the smallest step as text, so 2 gives
    // 0.01 printed as "0.01".
    if (MessageUtils.isNullOrZero(priceDecimals)) {
      return null;
    }

    double incrementVal = 1.0 / Math.pow(10.0, priceDecimals.intValue());

      DecimalFormat plainFormat = PLAIN_FORMAT;
    plainFormat.setMaximumFractionDigits(priceDecimals);
    return plainFormat.format(incrementVal);
  }

  public String getOrderTypes() {
    return orderTypes;
  }

  /** The order types of the rules, parsed (getOrderTypeCache). */
  public OrderTypeList getOrderTypes(boolean clientOrders) {
    return getOrderTypeCache(clientOrders);
  }

  public void setOrderTypes(String orderTypes) {
    // The comparison ignores case, so only a real change of the text clears the cache and makes
    // the next getOrderTypeCache parse again.
    if (!MessageUtils.equalsIgnoreCaseSafe(this.orderTypes, orderTypes)) {
      this.orderTypes = orderTypes;
      if (!MessageUtils.isEmptyCollection(orderTypeCache)) {
        orderTypeCache.clear();
      }
    }
  }

  public void setDisplayOnly(boolean displayOnly) {
    this.displayOnly = displayOnly;
  }

  public boolean isDisplayOnly() {
    return displayOnly;
  }

  public void setPriceDisplayRule(Integer priceDisplayRule) {
    this.priceDisplayRule = priceDisplayRule;
  }

  public void setPriceDisplayValue(String priceDisplayValue) {
    this.priceDisplayValue = priceDisplayValue;
  }

  public String getPriceIncrementAt(int index) {
    return priceIncrementLabels.getItem(index);
  }

  /**
   * Walks the ascending lower bounds and keeps the last one not above price. Bounds [0, 1, 10]
   * with price 5 stop at 10 and give label 1; a price below the first bound still gets label 0.
   */
  public String getPriceIncrementFor(double price) {
    int ix = 0;
    int current = 0;
    while (ix < priceIncrements.length && price >= priceIncrements[ix]) {
      current = ix;
      ix++;
    }
    return priceIncrementLabels.getItem(current);
  }

  public void addPriceIncrement(double incrValue, String label, int ix) {
    // The label is appended, not placed at ix, so calls must come in index order on an empty label
    // list for the two to match.
    priceIncrements[ix] = incrValue;
    priceIncrementLabels.add(label);
  }

  public String getPriceIncrementForText(String priceText) {
    return getPriceIncrementFor(getPriceRuleSet().parsePrice(priceText).getValue());
  }

  public boolean isDisabled() {
    return supportsTif;
  }

  public Integer getSizeIncrementMultiple() {
    return sizeIncrementMultiple;
  }

  public void setSizeIncrementMultiple(Integer sizeIncrementMultiple) {
    this.sizeIncrementMultiple = sizeIncrementMultiple;
  }

  public List getAccountList() {
    return accountList;
  }

  public Double getStopPrice() {
    return stopPrice;
  }

  public void setStopPrice(Double stopPrice) {
    this.stopPrice = stopPrice;
  }

  public void setPriceDecimals(Integer priceDecimals) {
    // Under SecType.isMaxPrecision the stored value is 16, whatever the reply gave.
    this.priceDecimals = SecType.isMaxPrecision() ? Integer.valueOf(16) : priceDecimals;
  }

  public boolean hasPriceIncrements() {
    // True only when price increment rules are present and OrderRules.isNoChildFlag holds for
    // them.
    return getPriceIncrementRuleList().filter((Predicate<OrderRules>) OrderRules::isNoChildFlag).isPresent();
  }

  public Integer getPriceDecimals() {
    return this.priceDecimals;
  }

  /** The cash quantity currency (held in optAccounts; OrderUtils reads it so). */
  public String getCurrency() {
    return optAccounts;
  }

  /** The cash quantity increment (held in sizeMultiple; OrderUtils logs it as cashInc). */
  public Integer getCashIncrement() {
    return sizeMultiple;
  }

  public Integer getSizeMultiple() {
    return sizeMultiple;
  }

  public Integer getRequiredMultiple() {
    return requiredMultiple;
  }

  public void setSizeMultiple(Integer sizeMultiple) {
    this.sizeMultiple = sizeMultiple;
  }

  public void setRequiredMultiple(Integer requiredMultiple) {
    this.requiredMultiple = requiredMultiple;
  }

  public String getPriceDisplayText() {
    return priceDisplayText;
  }

  public void setPriceDisplayText(String priceDisplayText) {
    this.priceDisplayText = priceDisplayText;
  }

  public Double getPriceIncrementValue() {
    return priceIncrementValue;
  }

  public String getPriceIncrementText() {
    return priceIncrementText;
  }

  public void setPriceIncrementValue(Double priceIncrementValue) {
    this.priceIncrementValue = priceIncrementValue;
  }

  public void setPriceIncrementText(String priceIncrementText) {
    this.priceIncrementText = priceIncrementText;
  }

  public void setOrdersEnabled(boolean enabled) {
    ordersEnabled = enabled;
  }

  public Integer getSizeIncrement() {
    return sizeIncrement;
  }

  /** The accounts the rules allow the order for (ACCOUNT_LIST), the filter of the order's account lists. */
  public List<String> getAllocationData() {
    return accountList;
  }

  /** The quantity step of a share order (the size increment). */
  public Integer getShareIncrement() {
    return sizeIncrement;
  }

  public boolean isOrdersEnabled() {
    return ordersEnabled;
  }

  public void setSizeIncrement(Integer sizeIncrement) {
    this.sizeIncrement = sizeIncrement;
  }

  public DecimalFormat getPriceFormat() {
    return priceFormat;
  }

  public boolean hasPriceRuleSet() {
    // True only when price increment rules are present and OrderRules.isScnFlag holds for them.
    return getPriceIncrementRuleList().filter((Predicate<OrderRules>) OrderRules::isScnFlag).isPresent();
  }

  public void setPriceFormat(DecimalFormat priceFormat) {
    this.priceFormat = priceFormat;
  }

  public List getTifs() {
    return tifs;
  }

  public void setTifs(String tifsString) {
      this.tifs = parseTifs(tifsString);
  }

  public long getTimestamp() {
      return timestamp;
  }

  public ObjectVector getPriceIncrementLabels() {
    // Builds a new vector of the characters of optAccounts in order, each as a Character; null or
    // empty text gives an empty vector.
    ObjectVector ov = new ObjectVector();
    if (CoreUtils.isNotEmpty(optAccounts)) {
      for (int ix = 0, len = optAccounts.length(); ix < len; ix++) {
        ov.add(new Character(optAccounts.charAt(ix)));
      }
    }
    return ov;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("OrderRulesResponse[limitPrice=");
    sb.append(limitPrice);
    sb.append(", stopPrice=");
    sb.append(stopPrice);
    sb.append(", orderSize=");
    sb.append(orderSize);

    sb.append(", sizeIncrement=");
    sb.append(sizeIncrement);

    sb.append(", orderTypes=");
    sb.append(orderTypes);
    sb.append(", optAccounts=");
    sb.append(optAccounts);
    sb.append(", priceDisplayRule=");
    sb.append(priceDisplayRule);
    sb.append(", priceDisplayValue=");
    sb.append(priceDisplayValue);
    if (requiredMultiple != null) {
      sb.append(", requiredMultiple=");
      sb.append(requiredMultiple);
    }
    // Shows the first band's label, or "NOT AVAILABLE" when there are no labels.
    sb.append(", priceIncrement=").append(hasPriceIncrementLabels() ? getPriceIncrementAt(0) : "NOT AVAILABLE");
    sb.append("]");
    return sb.toString();
  }

  /**
   * Parses orderTypes, split on ";", on first use and keeps the result; with clientOrders set,
   * types whose order type does not support modify are skipped. One cache serves both flag values,
   * so the call that fills it decides its content until setOrderTypes clears it. An empty result
   * makes the next call parse again, and callers always get a list, never null.
   */
  public OrderTypeList getOrderTypeCache(boolean clientOrders) {
    if (MessageUtils.isEmptyCollection(orderTypeCache)) {
      OrderTypeList freshCache = new OrderTypeList();
      if (CoreUtils.isNotEmpty(orderTypes)) {
        StringSplitter acctSplitter = new StringSplitter(orderTypes, ";");
        while (acctSplitter.hasMoreTokens()) {
          String account = acctSplitter.nextToken();
          OrderType orderType = new OrderType(account);
          if (clientOrders && !orderType.getOrderType().supportsModify()) {
            continue;
          }
          freshCache.add(orderType);
        }
        orderTypeCache = freshCache;
      }
    }
    return !MessageUtils.isEmptyCollection(orderTypeCache) ? orderTypeCache : new OrderTypeList();
  }

  public String getOptAccounts() {
    return optAccounts;
  }

  /** The order rules of the reply (those that carry the price increments). */
  public OrderRules getOrderRules() {
    return priceIncrementRules;
  }

  public OrderRules getRules() {
    return priceIncrementRules;
  }

  /** The time in force choices (RoutingSpec) of the reply. */
  @SuppressWarnings("unchecked")
  public List<RoutingSpec> getTimeInForceOptions() {
    return tifs;
  }

  public PriceRule getPriceRule() {
    return getPriceRuleSet();
  }

  public PriceRule getPriceRuleSet() {
    // Built on first use from priceDisplayRule and priceDisplayValue and then kept, so later
    // changes to those fields do not rebuild it.
    if (priceRuleSet == null) {
      priceRuleSet = PriceRule.fromRule(priceDisplayRule, priceDisplayValue);
    }
    return priceRuleSet;
  }

  public void setOptAccounts2(String optAccounts) {
    this.orderTypesText = optAccounts;
  }

  public double roundToDecimals(double price) {
    // Only fractional prices with non-zero decimals are rounded, HALF_DOWN: with 2 decimals, 1.235
    // gives 1.23 and 1.236 gives 1.24.
    if (PriceLadder.isFractional(Double.valueOf(price)) && !MessageUtils.isNullOrZero(priceDecimals)) {
      return BigDecimal.valueOf(price).setScale(priceDecimals.intValue(), RoundingMode.HALF_DOWN).doubleValue();
    }
    return price;
  }

  public OrderRulesType getOrderRulesType() {
    return orderRulesType;
  }

  public boolean hasMultipleSize() {
    // True only for a multiple above 1, so a multiple of 1 leaves quantities unchanged in
    // adjustForMultiple.
    return !MessageUtils.isNullOrZero(this.sizeIncrementMultiple) && this.sizeIncrementMultiple > 1;
  }

  public void setOrderRulesType(OrderRulesType orderRulesType) {
    this.orderRulesType = orderRulesType;
  }

  public boolean isNotRounded(double price) {
    // A fractional price counts as not rounded when no decimals are set, or when HALF_DOWN
    // rounding to the decimals changes it: with 2 decimals, 1.234 is not rounded and 1.23 is.
    if (PriceLadder.isFractional(price)) {
      if (MessageUtils.isNullOrZero(priceDecimals)) {
        return true;
      }
      if (BigDecimal.valueOf(price).setScale(priceDecimals.intValue(), RoundingMode.HALF_DOWN).doubleValue() != price) {
        return true;
      }
    }
    return false;
  }

  public boolean hasPriceIncrementLabels() {
    return priceIncrementLabels.size() > 0;
  }

  public boolean isValidAmount(Account account, Double quantity, SecType secType) {
    // True only for a stock with a fractional quantity on a non-null account that has fractions
    // turned off.
    return SecType.isStock(secType) && PriceLadder.isFractional(quantity) && account != null && !account.isFractionalEnabled();
  }

  public enum QuantityDisplayMode {
    QUANTITY, AMOUNT
  }
}
