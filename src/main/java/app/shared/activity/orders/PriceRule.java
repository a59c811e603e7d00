/*
 * Static helpers that derive a price from a contract's text fields and the order rules, then turn
 * it into a quantity value or quantity text. extractPrice is the shared price source: it takes the
 * first non-blank text field, parses it and passes it through
 * OrderRulesResponse.adjustForMultiple. The compute and format methods return Double.MAX_VALUE or
 * "" when the price or quantity is null, zero or MAX, or the account is null; otherwise they
 * delegate to OrderUtils with the canEditPrice result. resolvePriceForToken picks a price by order
 * type and falls back to extractPrice. showRuleDialog records contract ids in a static set, so the
 * rule dialog shows once per contract until clearShownDialogs.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import control.Record;
import control.OrderTextSource;

import java.util.HashSet;

import account.Account;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import app.shared.util.BaseUIUtil;

import text.CoreUtils;
import utils.MessageUtils;
import utils.NumberUtils;
import utils.StringHelper;

public abstract class PriceRule {

    // contract ids for which the order rule dialog was already shown
    public static HashSet shownDialogKeys = new HashSet();

    public static double computeAdjustedPrice(OrderTextSource source, OrderRulesResponse rules, Account account, double quantity, boolean useGroupAdjustment) {
        Double exchange = extractPrice(source, rules);
        // Double.MAX_VALUE is the "no result" value here, returned for a missing price, a zero or
        // MAX quantity, or a missing account.
        if (exchange == null || MessageUtils.isNullOrZeroOrMax(exchange) || MessageUtils.isZeroOrMax(quantity)) return Double.MAX_VALUE;
        if (account == null) {
            return Double.MAX_VALUE;
        }
        return OrderUtils.calculateQuantity(rules, exchange, useGroupAdjustment, canEditPrice(rules, account), quantity);
    }

    public static void clearShownDialogs() {
        shownDialogKeys.clear();
    }

    public static void showRuleDialog(ContractDescriptor descriptor, OrderRulesResponse rules, Activity activity) {
        if (!ContractDescriptor.isNullOrEmpty(descriptor)) {
            // The dialog needs a non-empty descriptor, non-null rules and activity, rules
            // reporting multiple sizes, and a contract id that has not been recorded yet.
            if (rules != null && activity != null && rules.hasMultipleSize() && !shownDialogKeys.contains(descriptor.getConId())) {
                // The id is recorded before the dialog opens, so a repeat call for the same
                // contract is skipped.
                shownDialogKeys.add(descriptor.getConId());
                Bundle args = new Bundle();
                args.putString("sab.gt.order.rule.trading.currency", rules.getOptAccounts());
                args.putString("sab.gt.order.rule.price.magnifier", "" + rules.getSizeIncrementMultiple());
                activity.showDialog(165, args);
            }
        }
    }

    public static String formatPriceText(OrderTextSource source, OrderRulesResponse rules, Account account, double quantity, boolean useGroupAdjustment) {
        Double exchange = extractPrice(source, rules);
        if (exchange == null || MessageUtils.isNullOrZeroOrMax(exchange) || MessageUtils.isZeroOrMax(quantity)) return "";

        if (account == null) {
            return "";
        }
        // Differs from formatPriceTextWithValue only in taking a primitive quantity checked with
        // isZeroOrMax and passing false as the fourth argument to formatQuantity.
        return OrderUtils.formatQuantity(rules, exchange, OrderEntryDataHolder.QUANTITY_FORMAT, false, canEditPrice(rules, account), quantity, useGroupAdjustment, true);
    }

    public static String formatPriceFromInput(OrderTextSource source, String text, OrderRulesResponse rules, Account account, boolean useGroupAdjustment) {
        // The input text is parsed with the price parser and then used as the quantity.
        double quantity = BaseUIUtil.parsePrice(text);
        return formatPriceText(source, rules, account, quantity, useGroupAdjustment);
    }

    public static Double resolvePriceForToken(Record contract, String actionSide, OrderTypeToken orderTypeToken, Double entryPrice, Double exitPrice, Character contractType, OrderRulesResponse rules) {
        Double adjusted = Double.MAX_VALUE;
        if (contract != null && actionSide != null && contractType != null) {
            // SBL contracts return MAX_VALUE at once, without the extractPrice fallback below.
            if (SecType.fromCode(contract.getSecTypeCode()) == SecType.SBL) return adjusted;
            // Trace: LIMIT, LIT and LIMIT_ON_CLOSE use the capped entry price; STOP_LIMIT uses the
            // entry price; other stop types use the exit price; trailing and relative-to-stock
            // types keep MAX_VALUE; the listed market-style types use the extracted price.
            if (orderTypeToken == OrderTypeToken.LIMIT || orderTypeToken == OrderTypeToken.LIT || orderTypeToken == OrderTypeToken.LIMIT_ON_CLOSE) {
                adjusted = resolveCappedPrice(contract, contractType, actionSide, entryPrice, rules);
            } else if (orderTypeToken == OrderTypeToken.STOP_LIMIT) {
                adjusted = OrderRulesResponse.adjustForMultiple(entryPrice, rules);
            } else if (OrderTypeToken.isStopType(orderTypeToken)) {
                adjusted = OrderRulesResponse.adjustForMultiple(exitPrice, rules);
            } else if (!OrderTypeToken.isTrailingType(orderTypeToken) && !OrderTypeToken.isRelativeToStock(orderTypeToken)) {
                if (orderTypeToken == OrderTypeToken.MARKET ||
                    orderTypeToken == OrderTypeToken.MARKET_PROTECT ||
                    orderTypeToken == OrderTypeToken.MARKET_TO_LIMIT ||
                    orderTypeToken == OrderTypeToken.PEG_MARKET ||
                    orderTypeToken == OrderTypeToken.PEG_MIDPOINT ||
                    orderTypeToken == OrderTypeToken.MARKET_ON_CLOSE ||
                    orderTypeToken == OrderTypeToken.BOX_TOP ||
                    orderTypeToken == OrderTypeToken.RELATIVE ||
                    orderTypeToken == OrderTypeToken.VOLATILITY) {
                    adjusted = extractPrice(contract, rules);
                }
            }
            // Any null, zero or MAX result from the branches above, trailing types included, falls
            // back to the extracted price.
            if (MessageUtils.isNullOrZeroOrMax(adjusted)) {
                adjusted = extractPrice(contract, rules);
            }
        }
        return adjusted;
    }

    public static Double resolvePriceForOrder(Record contract, Order order, OrderRulesResponse rules) {
        if (contract != null && order != null) {
            OrderTypeToken token = OrderTypeToken.fromKey(order.getOrderType());
            // Maps the order's fields onto the token resolver: getInstrument as the side,
            // getStopLoss as the entry price, getTakeProfit as the exit price and getSide as the
            // contract type.
            return resolvePriceForToken(contract, order.getInstrument(), token, order.getStopLoss(), order.getTakeProfit(), order.getSide(), rules);
        }
        return Double.MAX_VALUE;
    }

    public static String formatPriceTextWithValue(OrderTextSource source, OrderRulesResponse rules, Account account, Double quantity, boolean useGroupAdjustment) {
        Double exchange = extractPrice(source, rules);
        if (exchange == null || MessageUtils.isNullOrZeroOrMax(exchange) || MessageUtils.isNullOrZeroOrMax(quantity)) return "";

        if (account == null) {
            return "";
        }
        return OrderUtils.formatQuantity(rules, exchange, OrderEntryDataHolder.QUANTITY_FORMAT, true, canEditPrice(rules, account), quantity, useGroupAdjustment, true);
    }

    public static Double resolveCappedPrice(Record contract, Character contractType, String side, Double entryPrice, OrderRulesResponse rules) {
        if (CoreUtils.isEmpty(side)) return Double.MAX_VALUE;
        Double adjusted = MessageUtils.doubleOrDefault(entryPrice, Double.MAX_VALUE);
        // Worked: with type 'B', entry 101 and ask "100", the result is 100; with entry 99 it
        // stays 99. For any other type, entry 99 and bid "100" give 100. A missing entry takes the
        // ask or bid.
        if ('B' == contractType) {
            Double parsed = NumberUtils.parseNumber(contract.getAskPrice());
            if (!MessageUtils.isNullOrZeroOrMax(parsed) && (MessageUtils.isNullOrZeroOrMax(adjusted) || adjusted > parsed)) {
                adjusted = parsed;
            }
        } else {
            Double parsed = NumberUtils.parseNumber(contract.getBidPrice());
            if (!MessageUtils.isNullOrZeroOrMax(parsed) && (MessageUtils.isNullOrZeroOrMax(adjusted) || adjusted < parsed)) {
                adjusted = parsed;
            }
        }
        return OrderRulesResponse.adjustForMultiple(adjusted, rules);
    }

    /**
     * Tries the last price, then the value, then close, then the key, taking the first field for
     * which CoreUtils.isNotBlank returns true. If none matches, the result stays MAX_VALUE before
     * adjustment.
     */
    public static Double extractPrice(OrderTextSource source, OrderRulesResponse rules) {
        if (source == null) return Double.MAX_VALUE;
        Double exchange = Double.MAX_VALUE;
        String lastPrice = source.getValue();
        if (CoreUtils.isNotBlank(lastPrice)) {
            exchange = NumberUtils.parseNumber(lastPrice);
        } else if (CoreUtils.isNotBlank(source.getValue())) {
            // Unlike the last-price and key fields, the value and close fields are stripped to
            // numeric characters before parsing.
            exchange = NumberUtils.parseNumber(StringHelper.keepNumeric(source.getValue()));
        } else if (CoreUtils.isNotBlank(source.close())) {
            exchange = NumberUtils.parseNumber(StringHelper.keepNumeric(source.close()));
        } else if (CoreUtils.isNotBlank(source.getKey())) {
            exchange = NumberUtils.parseNumber(source.getKey());
        }
        return OrderRulesResponse.adjustForMultiple(exchange, rules);
    }

    public static boolean isActiveStatus(SecType type) {
        // True for any non-null type except futures, options and futures options.
        return type != null && (type != SecType.FUTURES && type != SecType.OPTIONS && type != SecType.FUTURES_OPTIONS);
    }

    public static boolean canEditPrice(OrderRulesResponse rules, Account account) {
        OrderType marketType = rules.getOrderTypeCache(true).find(OrderTypeToken.MARKET);
        // Rules and account must be non-null. All four conditions must hold: non-zero price
        // decimals, a cached MARKET type, fractional quantity on that type, and fractional trading
        // enabled on the account.
        return !MessageUtils.isNullOrZero(rules.getPriceDecimals()) && marketType != null && marketType.isFractionalQuantity() && account.isFractionalTradingEnabled();
    }
}
