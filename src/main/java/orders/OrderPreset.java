/*
 * Reads an order preset from JSON for one order type: limit, profit, stop and trailing values,
 * and, at the top level only, an optional profit-taker child under "PTOD" and a stop-loss child
 * under "SLOD". Each value is looked up by a PresetKey. The text "invalid" records the key's code
 * in flags and stands as PriceRule.MAX_PRICE, and "empty" stands as MAX_PRICE without a flag.
 * Children are built by parseChild through createTyped, and the setters merge each child's flags
 * into the parent through attachChild, so the top-level flags gather the marks of both levels.
 * createDefault builds a preset from order rules instead of JSON.
 */
package orders;

import control.Price;
import control.PriceRule;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;
import utils.MessageUtils;

public class OrderPreset {

  /**
   * Type of an attached child preset
   */
  public enum AttachedType {
    PROFIT_TAKER, STOP_LOSS
  }

  /**
   * Holds the codes of keys whose value came as "invalid", plus those merged in from children;
   * insertion order is kept, and a null code is stored when a key has no value for the child type.
   */
  public Set flags = new LinkedHashSet();
  public OrderTypeToken orderType;
  public PriceRule ruleSet;
  public Double profitDistance;
  public Double limitPrice;
  public OrderPreset profitTaker;
  public OrderPreset stopLoss;
  public Double trailingAmount;
  public String trailingUnit;
  public Double stopDistance;
  public Double trailingOffset;
  public Double trailingTrigger;
  public boolean orth;

  public AttachedType attachedType;

  public OrderPreset() {
  }

  public OrderPreset(OrderTypeToken orderType, JSONObject json, AttachedType attachedType, PriceRule ruleSet)
      throws JSONException {
    // ruleSet and attachedType are set before any readPrice call because readPrice parses through
    // ruleSet and addFlag picks the code by attachedType.
    this.ruleSet = ruleSet;
    this.orderType = orderType;
    this.attachedType = attachedType;

    orth = json.optBoolean("ORTH", false);

    limitPrice = readPrice(json, LIMIT_PRESET);
    profitDistance = readPrice(json, PROFIT_PRESET);
    stopDistance = readPrice(json, STOP_PRESET);
    trailingAmount = readPrice(json, TRAILING_AMOUNT_PRESET);
    trailingUnit = readString(json, TRAILING_UNIT_PRESET);
    trailingOffset = readPrice(json, ROA_PRESET);
    trailingTrigger = readPrice(json, TRAILING_TRIGGER_PRESET);

    // A trailing stop limit preset keeps no limit price or trailing offset, but any flag recorded
    // while reading them stays in flags.
    if (orderType == OrderTypeToken.TRAILING_STOP_LIMIT) {
      limitPrice = null;
      trailingOffset = null;
    }

    // Only a top-level preset, with no attached type, reads children, so presets nest one level
    // deep.
    if (attachedType == null) {
      final JSONObject ptOrder = json.optJSONObject("PTOD");
      if (ptOrder != null) {
        setProfitTaker(parseChild(ptOrder, AttachedType.PROFIT_TAKER, this.ruleSet));
      }

      final JSONObject riskOrder = json.optJSONObject("SLOD");
      if (riskOrder != null) {
        setStopLoss(parseChild(riskOrder, AttachedType.STOP_LOSS, this.ruleSet));
      }
    }
  }

  /**
   * The limit price is the rules' limit price or 0.0. The stop distance is the rules' stop price,
   * or one tick above that limit when there is none. The trailing trigger is one tick below the
   * limit.
   */
  public static OrderPreset createDefault(OrderRulesResponse orderRules, char session) {
    final OrderPreset preset = new OrderPreset();

    final Double price = orderRules.getLimitPrice();

    final Double defaultPrice = price != null ? price.doubleValue() : 0.0;
    final Double stopPrice = orderRules.getStopPrice();

    preset.setLimitPrice(defaultPrice);
    preset.setProfitDistance(PriceRule.MAX_PRICE);
    preset.setOrderType(OrderTypeToken.LIMIT);
    preset.setOrth(false);

    // The offset is 0.01 only when the rules' order type list, read with client-order filtering,
    // contains RELATIVE; otherwise it is 0.0.
    preset.setTrailingOffset(orderRules.getOrderTypeCache(true).findByType(OrderTypeToken.RELATIVE) != null ? 0.01 : 0.0);
    preset.setStopDistance(stopPrice == null ? Price.increaseByTick(session, defaultPrice) : stopPrice.doubleValue());
    preset.setTrailingAmount(1.0);
    preset.setTrailingUnit("amt");
    preset.setTrailingTrigger(Price.decreaseByTick(session, defaultPrice));

    return preset;
  }

  public static OrderPreset create(final OrderTypeToken orderType, final JSONObject json,
      final PriceRule priceIncrement) throws JSONException {
    return createTyped(orderType, json, null, priceIncrement);
  }

  /**
   * A null order type or null JSON is logged and returns null, so parseChild and the constructor
   * can pass that null on as a missing child.
   */
  public static OrderPreset createTyped(final OrderTypeToken orderType, final JSONObject json,
      AttachedType attachedType, final PriceRule priceIncrement) throws JSONException {
    if (orderType == null || json == null) {
      MessageUtils.logError("Could not create OrderPreset. orderType or json are null.");
      return null;
    } else {
      return new OrderPreset(orderType, json, attachedType, priceIncrement);
    }
  }

  /**
   * This is a case-insensitive match with the word "empty", the marker that readPrice turns into
   * MAX_PRICE without a flag.
   */
  public static boolean isEmpty(String action) {
    return MessageUtils.equalsIgnoreCaseSafe("empty", action);
  }

  /**
   * This is a case-insensitive match with "invalid", the marker that makes readPrice and
   * readString record the key in flags.
   */
  public static boolean isInvalid(String action) {
    return MessageUtils.equalsIgnoreCaseSafe("invalid", action);
  }

  /**
   * The numbers are the codes that addFlag stores: the first for a top-level preset, then those
   * for a profit taker and a stop loss. A missing or null child value stores null for that child
   * type.
   */
  public static final PresetKey LIMIT_PRESET = new PresetKey("LP", 1, 9, 12);

  public static final PresetKey PROFIT_PRESET = new PresetKey("PC", 19);

  public static final PresetKey STOP_PRESET = new PresetKey("SP", 5, null, 10);

  public static final PresetKey TRAILING_AMOUNT_PRESET = new PresetKey("TA", 4);

  public static final PresetKey TRAILING_UNIT_PRESET = new PresetKey("TU", 17);

  public static final PresetKey ROA_PRESET = new PresetKey("ROA", 6);

  public static final PresetKey TRAILING_TRIGGER_PRESET = new PresetKey("TT", 18);

  public void setStopDistance(Double stopDistance) {
    this.stopDistance = stopDistance;
  }

  public Double getTrailingTrigger() {
    return trailingTrigger;
  }

  public void setTrailingTrigger(Double trailingTrigger) {
    this.trailingTrigger = trailingTrigger;
  }

  public Double getTrailingAmount() {
    return trailingAmount;
  }

  public void setTrailingAmount(Double trailingAmount) {
    this.trailingAmount = trailingAmount;
  }

  public String getTrailingUnit() {
    return trailingUnit;
  }

  public void setTrailingUnit(String trailingUnit) {
    this.trailingUnit = trailingUnit;
  }

  /**
   * Copies the child's flags into this preset.
   */
  public final OrderPreset attachChild(OrderPreset child) {
    // A null child adds nothing and is returned as null, so the setter clears the reference.
    if (child != null) {
      flags.addAll(child.getFlags());
    }
    return child;
  }

  /**
   * Only the first key of the object is used; it names the order type and maps to that order's
   * JSON, and an empty object returns null. A name that is not a known type returns a placeholder
   * preset of type UNSPECIFIED. If that name is "invalid", this preset's flags get 11 for a stop
   * loss or Integer.MAX_VALUE otherwise.
   */
  public final OrderPreset parseChild(JSONObject jobject, AttachedType attachedType, PriceRule priceIncrement) throws JSONException {
    Iterator<String> iterator = jobject.keys();
    while (iterator.hasNext()) {
      String order = iterator.next();

      OrderTypeToken orderType = OrderTypeToken.fromName(order);
      if (OrderTypeToken.UNSPECIFIED.equals(orderType)) {
        OrderPreset invalidPreset = new OrderPreset();
        invalidPreset.setOrderType(OrderTypeToken.UNSPECIFIED);
        if (isInvalid(order)) {
          if (CoreUtils.equalsSafe(AttachedType.STOP_LOSS, attachedType)) {
            this.flags.add(11);
          } else {
            this.flags.add(Integer.MAX_VALUE);
          }
        }
        return invalidPreset;
      }
      return createTyped(orderType, jobject.getJSONObject(order), attachedType, priceIncrement);
    }

    return null;
  }

  public Set getFlags() {
    return flags;
  }

  public Double getLimitPrice() {
    return limitPrice;
  }

  public void setLimitPrice(Double limitPrice) {
    this.limitPrice = limitPrice;
  }

  public final void addFlag(PresetKey presetKey) {
    // The code depends on attachedType: a top-level preset gets the key's field id and a child
    // gets the key's child-specific value, so LIMIT_PRESET on a stop-loss child adds 12.
    this.flags.add(presetKey.getValueFor(attachedType));
  }

  /**
   * org.json's optString gives "" for a missing key. That matches neither marker and fails
   * Double.parseDouble, so without a rule set a missing price reads as null, while "invalid" and
   * "empty" both read as MAX_PRICE.
   */
  public final Double readPrice(JSONObject json, PresetKey presetKey) {
    final String price = json.optString(presetKey.getJsonKey());

    if (isInvalid(price)) {
      addFlag(presetKey);
      return PriceRule.MAX_PRICE;
    }

    if (isEmpty(price)) {
      return PriceRule.MAX_PRICE;
    }

    try {
      // With a rule set the text goes through parsePrice, and a null result from it becomes null
      // here.
      if (ruleSet != null) {
        final Price valueParsed = ruleSet.parsePrice(price);
        return valueParsed != null ? valueParsed.getValueObject() : null;
      } else {
        return Double.parseDouble(price);
      }
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Unlike readPrice, this returns the text as read, including "invalid" itself.
   */
  public final String readString(JSONObject json, PresetKey presetKey) {
    final String value = json.optString(presetKey.getJsonKey());
    if (isInvalid(value)) {
      addFlag(presetKey);
    }
    return value;
  }

  public OrderTypeToken getOrderType() {
    return orderType;
  }

  public void setOrderType(OrderTypeToken orderType) {
    this.orderType = orderType;
  }

  public void setOrth(boolean orth) {
    this.orth = orth;
  }

  public boolean isOrth() {
    return orth;
  }

  public Double getProfitDistance() {
    return profitDistance;
  }

  public void setProfitDistance(Double profitDistance) {
    this.profitDistance = profitDistance;
  }

  public OrderPreset getProfitTaker() {
    return profitTaker;
  }

  public void setProfitTaker(OrderPreset profitTaker) {
    // attachChild merges the child's flags into this preset before the reference is stored.
    this.profitTaker = this.attachChild(profitTaker);
  }

  public Double getTrailingOffset() {
    return trailingOffset;
  }

  public void setTrailingOffset(Double trailingOffset) {
    this.trailingOffset = trailingOffset;
  }

  public OrderPreset getStopLoss() {
    return stopLoss;
  }

  public void setStopLoss(OrderPreset stopLoss) {
    this.stopLoss = this.attachChild(stopLoss);
  }

  public Double getStopDistance() {
    return stopDistance;
  }

  public static final class PresetKey extends CodeLabel {

    public final String jsonKey;

    public final Integer profitTakerValue;

    public final Integer stopLossValue;

    public PresetKey(String jsonKey, Integer orderFieldId) {
      this(jsonKey, orderFieldId, null, null);
    }

    public PresetKey(String jsonKey, Integer orderFieldId, Integer profitTakerValue, Integer stopLossValue) {
      super(orderFieldId, null);
      this.jsonKey = jsonKey;
      this.profitTakerValue = profitTakerValue;
      this.stopLossValue = stopLossValue;
    }

    /**
     * A null type, or one without a case, falls back to the code passed to CodeLabel, which is the
     * key's field id.
     */
    public Integer getValueFor(AttachedType attachedType) {
      if (attachedType == null) {
        return super.getCode();
      }

      switch (attachedType) {
      case PROFIT_TAKER:
        return profitTakerValue;
      case STOP_LOSS:
        return stopLossValue;
      default:
        return super.getCode();
      }
    }

    public String getJsonKey() {
      return jsonKey;
    }
  }
}
