/*
 * Supplies the field values of one order to the order entry display through a single interface
 * with two sources. OrderDisplayAdapter reads a live order from an OrderSubscription. Most of its
 * getters return null when there is no subscription or the subscription has no model, and it
 * converts price texts to numbers through the current OrderRulesResponse when one is set.
 * PresetOrderDisplay works out its values once, in its constructor, from an OrderRulesResponse:
 * size, price, time in force, and the base, profit taker and stop loss presets. After that, only
 * percentValue and allocationMethod change, through setters. Both classes share the
 * isPresetAllowed check for isAvailable.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationMethods;
import account.AllocationProperties;

import control.Control;
import control.Price;
import control.SecurityEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Values shown for an order, taken either from a live order or from the order presets.
 */
public interface OrderDisplayModel {
    Object getSecondaryValue();

    Object getAmount();

    String getDescription();

    boolean isEditable();

    Object getLimit();

    Object getStopValue();

    Object getStatus();

    Object getTifObject();

    Object getPrice();

    Object getEntryValue();

    Object getFlagValue();

    Double getQuantityValue();

    boolean isSideMatch();

    Object getAccountId();

    /**
     * The adapter adds the order's cumulative fill when that fill is positive, and
     * PresetOrderDisplay returns the value unchanged.
     */
    Double addOffset(Double value);

    String getSymbol();

    Boolean getAllOrNone();

    /** The order has child orders (a bracket's parent); null when not known. */
    Boolean isParentOrder();

    Object getLabelValue();

    Object getMode();

    Object getStopType();

    Object getAlgo();

    Object getAllocation();

    Object getSymbolRules();

    Object getRatio();

    Object getAdjustedPrice();

    Object getSide();

    boolean isAllowed();

    boolean hasSource();

    Object getNote();

    Object getLabel();

    Object getCustomValue();

    String getRawSymbol();

    boolean isSmart();

    Object getTriggerPrice();

    Boolean isPending();

    Object getReference();

    String getSymbolCode();

    String getExchange();

    Object getOpenClose();

    Object getPresetFlag();

    Object getDisplaySize();

    /** The currency of a cash-quantity amount. */
    String getCurrency();

    /** The order's conditions (conditions JSON); a preset order has none. */
    Object getConditions();

    /** The quantity is a cash amount rather than a size. */
    boolean isInCash();

    Boolean isHidden();

    Object getAllocationMethod();

    String getDisplayName();

    String getTradingClass();

    Object getPresetQuantity();

    Object getPercentValue();

    Object getMidPrice();

    Object getTrailingAmount();

    Double getTotal();

    Object getFillPrice();

    Object getPresetPrice();

    Long orderId();

    Object getPresetStatus();

    Object isReadOnly();

    Object isPresetEnabled();

    Object getTypeLabel();

    Object getLimitPrice();

    Object getHedge();

    String getSymbolClass();

    Object getOrderIds();

    boolean isForceAll();

    Object getTifValue();

    Integer getFillQuantity();

    Object getSizeText();

    Object getCurrentValue();

    String getOrderTypeKey();

    boolean isAvailable();

    Object getRawMode();

    Object getPresetValue();

    // ---- the names the order entry fields read (the members above under the editors' names)

    default Long getOrderId() { return orderId(); }

    /** The order's account (getAllocation: the order's account, or the current one). */
    default Object getAccount() { return getAllocation(); }

    /**
     * The adapter's getStatus always returns null, so this is false for every live order.
     */
    default boolean hasStatus() { return getStatus() != null; }

    /** The outside-regular-trading-hours flag (getAccountId holds it in both displays). */
    default Object getOrthValue() { return getAccountId(); }

    /** The order size (total size of the order). */
    default Object getSize() { return getQuantityValue(); }

    /** The limit price offset (getTypeLabel: the offset amount / the preset's trailing offset). */
    default Object getLimitPriceOffset() { return getTypeLabel(); }

    /**
     * Nearly every getter follows one pattern: it reads one subscription field when hasSource is
     * true and returns null otherwise. Three price getters (getTriggerPrice, getAdjustedPrice,
     * getCustomValue) return a Double when rules are set and the raw text when they are not.
     */
    public static class OrderDisplayAdapter implements OrderDisplayModel {
        /**
         * isSideMatch compares the subscription's working indicator against this character.
         */
        public static char WORKING_FLAG = 'Y';

        /**
         * May be null. hasSource checks it, and so do the few getters that test only for null.
         */
        public final OrderSubscription subscription;
        /**
         * May be null. setRules can replace it at any time, and lookupPrice and getSymbolRules
         * read it again on each call, so later calls use the new rules.
         */
        public OrderRulesResponse rules;

        public OrderDisplayAdapter(OrderSubscription subscription, OrderRulesResponse rules) {
            this.subscription = subscription;
            this.rules = rules;
        }

        @Override
        public Object getEntryValue() {
            return null;
        }

        @Override
        public Object getMode() {
            return null;
        }

        @Override
        public Object getStopType() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public Boolean isParentOrder() {
            // Checks only that the subscription is non-null, not hasModel. It gives TRUE when the
            // children order id collection is non-empty.
            return subscription != null ? Boolean.valueOf(CoreUtils.isNotEmpty(subscription.getChildrenOrderIds())) : null;
        }

        @Override
        public Boolean getAllOrNone() {
            // Like isParentOrder and isHidden, this needs only a non-null subscription, so it
            // still answers when the subscription has no model.
            return subscription != null ? Boolean.valueOf(subscription.isAllowDuplicateOpposite()) : null;
        }

        @Override
        public Object getStatus() {
            return null;
        }

        @Override
        public Object getSecondaryValue() {
            return null;
        }

        @Override
        public Object getFlagValue() {
            return null;
        }

        @Override
        public Object getPresetFlag() {
            return null;
        }

        @Override
        public Object getPresetValue() {
            return null;
        }

        @Override
        public Object getPresetStatus() {
            return null;
        }

        @Override
        public Object getTifObject() {
            return null;
        }

        @Override
        public Object getPresetQuantity() {
            return null;
        }

        @Override
        public Object getPresetPrice() {
            return null;
        }

        @Override
        public Object getFillPrice() {
            return hasSource() ? subscription.getFillPrice() : null;
        }

        @Override
        public Object getOpenClose() {
            return hasSource() ? subscription.getOpenClose() : null;
        }

        @Override
        public Object getCurrentValue() {
            return null;
        }

        @Override
        public Object getRawMode() {
            return hasSource() ? subscription.getOrderMode() : null;
        }

        @Override
        public Object isReadOnly() {
            return null;
        }

        @Override
        public Object isPresetEnabled() {
            return null;
        }

        @Override
        public Object getDisplaySize() {
            // The display size is the cumulative fill, the same value that addOffset adds.
            return hasSource() ? subscription.getCumFill() : null;
        }

        @Override
        public Boolean isHidden() {
            return subscription != null ? Boolean.valueOf(subscription.isHidden()) : null;
        }

        @Override
        public Object getPercentValue() {
            // Turns the fraction into a percentage: an offset of 0.025 becomes 2.5. A null offset
            // stays null.
            Double offsetPercent = hasSource() ? subscription.getOffsetPercent() : null;
            return offsetPercent != null ? Double.valueOf(offsetPercent.doubleValue() * 100.0) : null;
        }

        @Override
        public boolean isEditable() {
            // An order is editable only if it has a model, its not-editable flag is null or false,
            // and it is not event trading. A null flag counts as editable.
            return hasSource() && (subscription.isNotEditable() == null || !subscription.isNotEditable()) && !subscription.isEventTrading();
        }

        @Override
        public Object getRatio() {
            // Widens any Number to a Double, so an integer cash quantity of 500 becomes 500.0.
            Number quantity = hasSource() ? subscription.getCashQuantity() : null;
            return quantity != null ? Double.valueOf(quantity.doubleValue()) : null;
        }

        @Override
        public Object getLimit() {
            return hasSource() ? subscription.getFgColor() : null;
        }

        @Override
        public Object getStopValue() {
            return hasSource() ? subscription.getParentOrderId() : null;
        }

        @Override
        public Object getPrice() {
            return hasSource() ? subscription.getAttributes() : null;
        }

        @Override
        public Object getTriggerPrice() {
            // Returns null when there is no limit text. With rules, the text goes through
            // lookupPrice, which can give null if no price matches. Without rules, the text itself
            // is returned.
            String lowerValue = hasSource() ? subscription.getLimit() : null;
            if (lowerValue == null) {
                return null;
            }
            return rules != null ? lookupPrice(lowerValue) : lowerValue;
        }

        @Override
        public Boolean isPending() {
            return hasSource() ? Boolean.valueOf(subscription.isPending()) : null;
        }

        @Override
        public Object getReference() {
            return hasSource() ? subscription.getOrdStatus() : null;
        }

        @Override
        public String getSymbolCode() {
            return hasSource() ? subscription.getAlgoStrategy() : null;
        }

        @Override
        public String getExchange() {
            return hasSource() ? subscription.getEndTime() : null;
        }

        @Override
        public String getDisplayName() {
            return hasSource() ? subscription.getOrderStatusText() : null;
        }

        @Override
        public String getTradingClass() {
            return hasSource() ? subscription.getOcaGroupId() : null;
        }

        @Override
        public Object getSizeText() {
            return hasSource() ? subscription.getLimitValue() : null;
        }

        @Override
        public Double getQuantityValue() {
            Number size = hasSource() ? subscription.getTotalSize() : null;
            return size != null ? Double.valueOf(size.doubleValue()) : null;
        }

        @Override
        public boolean isSideMatch() {
            Character indicator = hasSource() ? subscription.getWorkingIndicator() : null;
            // A null indicator, or no source, gives false. Only the exact character 'Y' matches.
            return indicator != null && indicator.charValue() == WORKING_FLAG;
        }

        @Override
        public Object getAccountId() {
            return hasSource() ? subscription.isOutsideRth() : null;
        }

        @Override
        public Double addOffset(Double value) {
            // With a cumulative fill of 300, a value of 200 becomes 500. A fill that is zero,
            // negative or null leaves the value as it is, and a null value comes back null.
            if (value != null) {
                if (hasSource() && subscription.getCumFill() != null) {
                    double cumFill = subscription.getCumFill().doubleValue();
                    if (cumFill > 0.0d) {
                        value = cumFill + value;
                    }
                }
            }
            return value;
        }

        @Override
        public String getSymbol() {
            return hasSource() ? subscription.getOrderDescription() : null;
        }

        @Override
        public Object getLabelValue() {
            return hasSource() ? subscription.getLabelValue() : null;
        }

        @Override
        public Object getAlgo() {
            return hasSource() ? subscription.getDecisionMaker() : null;
        }

        @Override
        public Object getAllocation() {
            String actId = hasSource() ? subscription.getAccountCode() : null;
            // An empty or missing account code falls back to the current account of the Control
            // singleton. Otherwise the code is resolved to an account or a placeholder.
            if (CoreUtils.isEmpty(actId)) {
                return Control.getInstance().getCurrentAccount();
            }
            return AllocationDataHolder.findAccountOrPlaceholder(actId);
        }

        @Override
        public AllocationMethods getAllocationMethod() {
            Character methodIndicator = hasSource() ? subscription.getAllocationMethod() : null;
            // Maps the one-character indicator to an AllocationMethods constant through findByKey.
            // There is no lookup when the indicator is absent.
            return methodIndicator != null ? AllocationMethods.findByKey(methodIndicator.charValue()) : null;
        }

        @Override
        public Object getAdjustedPrice() {
            String value = hasSource() ? subscription.getStopPrice() : null;
            if (value == null) {
                return null;
            }
            return rules != null ? lookupPrice(value) : value;
        }

        @Override
        public boolean isAllowed() {
            Boolean allowed = hasSource() ? subscription.isOrderActive() : null;
            // When the active flag is unknown, or there is no source, the order counts as allowed.
            // Only an explicit FALSE gives false.
            return allowed == null || allowed.booleanValue();
        }

        @Override
        public boolean hasSource() {
            // Most getters guard on this. A subscription without a model is treated like no
            // subscription.
            return subscription != null && subscription.hasModel();
        }

        @Override
        public String getCurrency() {
            return hasSource() ? subscription.getOrderCurrency() : null;
        }

        @Override
        public boolean isInCash() {
            return hasSource() && subscription.isCashQuantity();
        }

        @Override
        public Object getConditions() {
            return hasSource() ? subscription.getConditions() : null;
        }

        @Override
        public Object getNote() {
            return hasSource() ? subscription.getOrdStatusDescription() : null;
        }

        @Override
        public Double getAmount() {
            // For a live order the amount is the allocation percentage, as given.
            return hasSource() ? subscription.getAllocationPercentage() : null;
        }

        @Override
        public Object getLabel() {
            return hasSource() ? subscription.getDisplay() : null;
        }

        /**
         * Gives the same result as getCurrency, under a name outside the interface.
         */
        public String getOrderCurrency() {
            return hasSource() ? subscription.getOrderCurrency() : null;
        }

        @Override
        public Object getCustomValue() {
            String value = hasSource() ? subscription.getAuxPrice() : null;
            if (value == null) {
                return null;
            }
            return rules != null ? lookupPrice(value) : value;
        }

        @Override
        public Character getSide() {
            return hasSource() ? subscription.side() : null;
        }

        @Override
        public String getRawSymbol() {
            return hasSource() ? subscription.getOrderDescriptionWithContract() : null;
        }

        @Override
        public boolean isSmart() {
            // The same event-trading flag also makes isEditable false and getFillQuantity null.
            return hasSource() && subscription.isEventTrading();
        }

        @Override
        public Long orderId() {
            return hasSource() ? subscription.orderId() : null;
        }

        @Override
        public Double getTotal() {
            Double total = null;
            // Converts the total cash size to a Double, and stays null when the size or the source
            // is absent.
            Number size = hasSource() ? subscription.getTotalCashSize() : null;
            if (size != null) {
                total = Double.valueOf(size.doubleValue());
            }
            return total;
        }

        @Override
        public Object getTrailingAmount() {
            return hasSource() ? subscription.getTrailingAmount() : null;
        }

        @Override
        public Object getMidPrice() {
            return hasSource() ? subscription.getOrderJsonPayload() : null;
        }

        @Override
        public Object getLimitPrice() {
            return hasSource() ? subscription.getManualOrderTime() : null;
        }

        @Override
        public Object getTypeLabel() {
            return hasSource() ? subscription.getOffsetAmount() : null;
        }

        @Override
        public Object getHedge() {
            return hasSource() ? subscription.getSizeAndFills() : null;
        }

        @Override
        public String getSymbolClass() {
            return hasSource() ? subscription.getAlgoStrategyParams() : null;
        }

        @Override
        public Object getOrderIds() {
            String ids = hasSource() ? subscription.getEditableFields() : null;
            List orderIds = null;
            // the ids are separated by the record separator character
            if (CoreUtils.isNotEmpty(ids) && !CoreUtils.stringsEqual(ids, "\u001e")) {
                String[] values = ids.split("\u001e");
                if (values.length > 0) {
                    orderIds = new ArrayList();
                    for (String name : values) {
                        // A piece that is not an integer makes parseInt throw
                        // NumberFormatException, and the exception propagates out of this getter.
                        orderIds.add(Integer.valueOf(Integer.parseInt(name)));
                    }
                }
            }
            return orderIds;
        }

        @Override
        public boolean isForceAll() {
            // A null cannot-cancel flag counts as false.
            return hasSource() && MessageUtils.boolOrDefault(subscription.isCannotCancel(), false);
        }

        @Override
        public Object getTifValue() {
            return hasSource() ? subscription.getBgColor() : null;
        }

        @Override
        public Integer getFillQuantity() {
            // Returns null for event-trading orders even when a request id exists.
            return hasSource() && !isSmart() ? subscription.getReqId() : null;
        }

        @Override
        public OrderType getSymbolRules() {
            // Returns null only when the name is empty. A non-empty name always gives an
            // OrderType: the cached one when the rules know the name, otherwise a new one built
            // from the name alone.
            String name = hasSource() ? subscription.getSymbolName() : null;
            if (CoreUtils.isEmpty(name)) {
                return null;
            }
            OrderType result;
            if (rules == null) {
                result = new OrderType(name);
            } else {
                result = rules.getOrderTypeCache(false).findByTypeName(name);
            }
            if (result == null) {
                result = new OrderType(name);
            }
            return result;
        }

        @Override
        public String getOrderTypeKey() {
            return hasSource() ? subscription.getSwapConidexText() : null;
        }

        public final Double lookupPrice(String txt) {
            // Returns null when there are no rules or the price rule set finds no match for the
            // text.
            Price result = rules != null ? rules.getPriceRuleSet().findPrice(txt) : null;
            return result != null ? result.getValueObject() : null;
        }

        @Override
        public boolean isAvailable() {
            // A live order never has a preset, so hasPreset is false. A missing side falls back to
            // the UNKNOWN code, and the algo strategy from getSymbolCode must be empty for the
            // order to be available.
            Character side = getSide();
            return PresetOrderDisplay.isPresetAllowed(false, getSymbolRules(), side != null ? side.charValue() : SecurityEventType.UNKNOWN.getCode(), getSymbolCode());
        }

        public OrderSubscription getSubscription() {
            return subscription;
        }

        /**
         * Replaces the rules used by later price and order type lookups. Values already returned
         * are not updated.
         */
        public void setRules(OrderRulesResponse rules) {
            this.rules = rules;
        }
    }

    /**
     * All of the state is fixed by the constructor except percentValue and allocationMethod.
     * Getters that have no preset counterpart return null, false or empty text.
     */
    public static class PresetOrderDisplay implements OrderDisplayModel {
        /**
         * For these symbols, a size passed by the caller is kept instead of being replaced by the
         * rule size.
         */
        public static final List SPECIAL_NAMES = Arrays.asList("MobileOptionRoll", "BetterComboUS", "SingleSidedOptionsChain", "OptionsWizard", "SwapPositions");

        public final OrderTypeList orderTypeList;
        public final Account account;
        /**
         * Never null after construction: it is the rules' preset, a new empty OrderPreset, or the
         * default preset.
         */
        public OrderPreset basePreset;
        /**
         * True only when the rules supplied a preset.
         */
        public boolean hasPreset = false;
        public OrderPreset profitPreset;
        public OrderPreset stopPreset;
        /**
         * True when the rules gave a cash size but no size. In that case sizeValue holds the cash
         * amount.
         */
        public final Boolean pending;
        public Double percentValue;
        public final Double sizeValue;
        public final Double priceValue;
        public final boolean hasError;
        /**
         * The algo strategy from the rules. It is null on the default branch, and a non-empty
         * value makes isAvailable false.
         */
        public final String strategy;
        public boolean pmAlgo;
        /**
         * Both constructor branches overwrite this initial DAY value.
         */
        public String tifValue = TimeInForce.DAY.getValue();
        public AllocationMethods allocationMethod;
        public final boolean attached;
        /** The cash-quantity currency of the rules. */
        public final String currency;

        public PresetOrderDisplay(OrderRulesResponse rulesResponse, Double baseSizeValue, char side, boolean attached, Account account, String symbol) {
            this.orderTypeList = rulesResponse.getOrderTypeCache(true);
            this.currency = rulesResponse.getCurrency();
            this.attached = attached;
            this.account = account;

            OrderRules orderRules = rulesResponse.getPriceIncrementRules();

            // This rules-driven branch runs only when the cache manager enables order rules and
            // the response has price increment rules. In every other case the defaults below are
            // used.
            if (Control.getInstance().getCacheManager().isOrderRulesEnabled() && orderRules != null) {
                Double sizeValue = orderRules.getSizeValue();
                Double cashSize = orderRules.getCashSize();
                // For example, a size of null with a cash size of 1000 gives sizeValue 1000 and
                // pending true.
                boolean pendingValue = sizeValue == null && cashSize != null;
                if (pendingValue) {
                    sizeValue = cashSize;
                }
                pending = pendingValue;
                boolean hasClsFlag = orderRules.isClsFlag();

                // The size is chosen in three ways. For an attached order, the rule size wins if
                // the cls flag is set and the rule size is non-null, or if the caller gave no
                // size. For example, a caller size of 100 and a rule size of 50 give 50 with the
                // flag set and 100 without it. For a special symbol, the caller's size wins unless
                // it is null. For every other symbol, the rule size always replaces the caller's
                // size, even when the rule size is null.
                if (attached) {
                    if ((hasClsFlag && sizeValue != null) || baseSizeValue == null) {
                        baseSizeValue = sizeValue;
                    }
                } else if (SPECIAL_NAMES.contains(symbol)) {
                    if (baseSizeValue == null) {
                        baseSizeValue = sizeValue;
                    }
                } else {
                    baseSizeValue = sizeValue;
                }
                this.sizeValue = baseSizeValue;

                // An attached order with the cls flag takes the dsz value, and an attached order
                // without the flag takes the price increment value. Any order that is not attached
                // takes the dsz value.
                priceValue = attached ? (hasClsFlag ? orderRules.getDszValue() : rulesResponse.getPriceIncrementValue()) : orderRules.getDszValue();
                tifValue = orderRules.getTif().getValue();
                pmAlgo = MessageUtils.boolOrDefault(orderRules.getPmAlgo(), false);
                OrderPreset preset = orderRules.getPreset();

                // The profit taker and stop loss come only from a preset supplied by the rules.
                // With no preset, both stay null and isParentOrder gives FALSE.
                if (preset != null) {
                    basePreset = preset;
                    profitPreset = preset.getProfitTaker();
                    stopPreset = basePreset.getStopLoss();
                    hasPreset = true;
                } else {
                    basePreset = new OrderPreset();
                }
                // Any non-empty error text makes isAvailable false.
                hasError = CoreUtils.isNotEmpty(orderRules.getError());
                strategy = orderRules.getStrategy();
            } else {
                // On the default path the preset comes from the rules and the side, the caller's
                // size is kept unless it is null, and there is no pending state, error or
                // strategy.
                basePreset = OrderPreset.createDefault(rulesResponse, side);
                if (baseSizeValue == null) {
                    baseSizeValue = rulesResponse.getOrderSize();
                }

                this.sizeValue = baseSizeValue;
                priceValue = rulesResponse.getPriceIncrementValue();
                tifValue = TimeInForce.DAY.getValue();
                pmAlgo = false;
                pending = Boolean.FALSE;
                hasError = false;
                strategy = null;
            }
        }

        /**
         * Reduces its argument to a token and allows null or unspecified tokens, LIMIT and MARKET.
         * An empty object reduces to null, so it is allowed.
         */
        public static boolean isOrderTypeAllowed(Object type) {
            OrderTypeToken resultToken;
            if (type instanceof OrderType) {
                OrderType orderType = (OrderType) type;
                return isAllowedToken(orderType.getOrderType());
            }

            if (type instanceof OrderTypeToken) {
                OrderTypeToken token = (OrderTypeToken) type;
                return isAllowedToken(token);
            }

            // Any other non-empty object is converted to text and looked up as a token key.
            if (!CoreUtils.isEmptyObject(type)) {
                String name = CoreUtils.toText(type);
                resultToken = OrderTypeToken.fromKey(name);
            } else {
                resultToken = null;
            }
            return isAllowedToken(resultToken);
        }

        public static boolean isAllowedToken(OrderTypeToken orderType) {
            return OrderTypeToken.isNullOrUnspecified(orderType) || CoreUtils.objectsEqual(OrderTypeToken.LIMIT, orderType) || CoreUtils.objectsEqual(OrderTypeToken.MARKET, orderType);
        }

        /**
         * All five checks must hold: there are no attached presets, an order type is present, that
         * type is allowed, the side is not expiry-related, and the strategy is empty. A null order
         * type fails here even though isOrderTypeAllowed would accept it.
         */
        public static boolean isPresetAllowed(boolean hasPreset, Object orderTypeObject, char side, String strategy) {
            return !hasPreset && orderTypeObject != null && isOrderTypeAllowed(orderTypeObject) && !SecurityEventType.fromCode(side).isExpiryRelated() && CoreUtils.isEmpty(strategy);
        }

        @Override
        public Object getEntryValue() {
            return Boolean.toString(hasPreset);
        }

        @Override
        public Object getStopType() {
            // With no stop preset, this reports the key of the STOP token.
            OrderTypeToken token = stopPreset != null ? stopPreset.getOrderType() : OrderTypeToken.STOP;
            return token != null ? token.getKey() : null;
        }

        @Override
        public Object getMode() {
            return tifValue;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public Object getAllocation() {
            return account;
        }

        @Override
        public Boolean getAllOrNone() {
            return null;
        }

        /** A new order is a parent when it goes with attached profit taker / stop loss orders. */
        @Override
        public Boolean isParentOrder() {
            return Boolean.valueOf(profitPreset != null || stopPreset != null);
        }

        @Override
        public Object getStatus() {
            // An attached order, or one with no stop preset, passes a null token to fromToken.
            OrderTypeToken token = !attached && stopPreset != null ? stopPreset.getOrderType() : null;
            return AttachOrderDisplayStatus.fromToken(token);
        }

        @Override
        public Object getSecondaryValue() {
            return null;
        }

        @Override
        public Object getFlagValue() {
            return Boolean.valueOf(pmAlgo);
        }

        @Override
        public Object getPresetFlag() {
            // False when there is no profit taker.
            return Boolean.valueOf(profitPreset != null && profitPreset.isOrth());
        }

        @Override
        public Object getPresetValue() {
            return stopPreset != null ? stopPreset.getStopDistance() : null;
        }

        @Override
        public Object getPresetStatus() {
            OrderTypeToken token = !attached && profitPreset != null ? profitPreset.getOrderType() : null;
            return AttachOrderDisplayStatus.fromToken(token);
        }

        @Override
        public Object getTifObject() {
            return basePreset.getTrailingTrigger();
        }

        @Override
        public Object getCurrentValue() {
            return tifValue;
        }

        @Override
        public Object getPresetQuantity() {
            return stopPreset != null ? stopPreset.getLimitPrice() : null;
        }

        @Override
        public Object getPresetPrice() {
            return profitPreset != null ? profitPreset.getLimitPrice() : null;
        }

        @Override
        public Object getFillPrice() {
            return basePreset.getTrailingUnit();
        }

        @Override
        public Object getOpenClose() {
            return Character.valueOf('c');
        }

        @Override
        public Object getTypeLabel() {
            return basePreset.getTrailingOffset();
        }

        @Override
        public Object getLabelValue() {
            return basePreset.getTrailingOffset();
        }

        @Override
        public Object getAlgo() {
            return null;
        }

        @Override
        public Object getSymbolRules() {
            return basePreset.getOrderType();
        }

        @Override
        public Object getAdjustedPrice() {
            return basePreset.getStopDistance();
        }

        @Override
        public Object getAmount() {
            // A percentValue of null, zero or the maximum value does not count. In that case an
            // attached order shows -100.0 and any other order shows null. For example, a value of
            // 25.0 is returned as is.
            return !MessageUtils.isNullOrZeroOrMax(percentValue) ? percentValue : (attached ? Double.valueOf(-100.0d) : null);
        }

        @Override
        public Object getCustomValue() {
            return basePreset.getProfitDistance();
        }

        @Override
        public Object getLimit() {
            return null;
        }

        @Override
        public Object getLimitPrice() {
            return null;
        }

        @Override
        public Object getTrailingAmount() {
            return basePreset.getTrailingAmount();
        }

        @Override
        public Object getSizeText() {
            return tifValue;
        }

        @Override
        public Object getStopValue() {
            return null;
        }

        @Override
        public Object getTriggerPrice() {
            return basePreset.getLimitPrice();
        }

        @Override
        public Object getMidPrice() {
            return null;
        }

        @Override
        public Object getSide() {
            return null;
        }

        @Override
        public Object getRawMode() {
            return Boolean.valueOf(pmAlgo);
        }

        @Override
        public String getSymbolClass() {
            return null;
        }

        @Override
        public Double getTotal() {
            return null;
        }

        @Override
        public String getOrderTypeKey() {
            return null;
        }

        @Override
        public Object getRatio() {
            return sizeValue;
        }

        @Override
        public Object getLabel() {
            return priceValue;
        }

        @Override
        public String getExchange() {
            return null;
        }

        @Override
        public Object getOrderIds() {
            return null;
        }

        @Override
        public Integer getFillQuantity() {
            return null;
        }

        @Override
        public Double addOffset(Double value) {
            return value;
        }

        @Override
        public Object getTifValue() {
            return null;
        }

        @Override
        public Object getNote() {
            // Returns empty text rather than null, unlike most of the other unused getters.
            return "";
        }

        @Override
        public Object getHedge() {
            return null;
        }

        @Override
        public String getRawSymbol() {
            return null;
        }

        @Override
        public Object getReference() {
            return "";
        }

        @Override
        public Object getDisplaySize() {
            return null;
        }

        @Override
        public Object getAccountId() {
            return Boolean.valueOf(basePreset.isOrth());
        }

        @Override
        public Object getAllocationMethod() {
            Object accountMethod;
            // A method set through setAllocationMethod takes precedence. Without one, an attached
            // order uses PctChange and any other order uses the account details' method, or null
            // if there is no account or no details.
            if (allocationMethod != null) {
                return allocationMethod;
            }
            if (attached) {
                accountMethod = AllocationMethods.PctChange;
            } else {
                AllocationProperties accountSettings = account != null ? account.getAccountDetails() : null;
                accountMethod = accountSettings != null ? accountSettings.getMethods() : null;
            }
            return accountMethod;
        }

        @Override
        public String getSymbolCode() {
            return strategy;
        }

        @Override
        public String getSymbol() {
            return null;
        }

        @Override
        public boolean isAllowed() {
            return false;
        }

        @Override
        public boolean hasSource() {
            return true;
        }

        @Override
        public String getCurrency() {
            return currency;
        }

        /** Only a cash size was given (pending): the size shown is a cash amount. */
        @Override
        public boolean isInCash() {
            return Boolean.TRUE.equals(pending);
        }

        /** An order built from the presets carries no conditions yet. */
        @Override
        public Object getConditions() {
            return null;
        }

        @Override
        public Boolean isHidden() {
            return null;
        }

        @Override
        public Object getPrice() {
            return null;
        }

        @Override
        public String getDisplayName() {
            return null;
        }

        @Override
        public String getTradingClass() {
            return null;
        }

        @Override
        public Double getQuantityValue() {
            return null;
        }

        @Override
        public boolean isSideMatch() {
            return false;
        }

        @Override
        public Object getPercentValue() {
            return null;
        }

        @Override
        public boolean isEditable() {
            // Editable whenever the rules' order type cache is non-empty.
            return !orderTypeList.isEmpty();
        }

        @Override
        public Boolean isPending() {
            return pending;
        }

        @Override
        public boolean isSmart() {
            return false;
        }

        @Override
        public Long orderId() {
            return null;
        }

        @Override
        public boolean isForceAll() {
            return false;
        }

        @Override
        public boolean isAvailable() {
            // Unavailable when the rules reported an error, when a profit taker or stop loss
            // exists, or when the order type or strategy fails isPresetAllowed. The side is always
            // passed as UNKNOWN.
            return !hasError && isPresetAllowed(profitPreset != null || stopPreset != null, getSymbolRules(), SecurityEventType.UNKNOWN.getCode(), getSymbolCode());
        }

        @Override
        public Object isPresetEnabled() {
            return Boolean.valueOf(stopPreset != null && stopPreset.isOrth());
        }

        @Override
        public Object isReadOnly() {
            return Boolean.valueOf(pmAlgo);
        }

        /**
         * getAmount reads the new value at once.
         */
        public void setPercentValue(Double newPercentValue) {
            percentValue = newPercentValue;
        }

        public void setAllocationMethod(AllocationMethods allocationMethod2) {
            allocationMethod = allocationMethod2;
        }
    }
}
