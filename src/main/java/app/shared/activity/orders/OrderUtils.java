/*
 * Static helpers used by the order-entry and order-list screens. They parse and format prices and
 * quantities against an OrderRulesResponse, validate an order and pick its account, choose
 * time-in-force routing, build cost-report requests and show a request-failure dialog. Price text
 * goes in through the rules-aware parseDoubleOrNull, which returns PriceRule.MAX_PRICE for empty
 * or unparseable input; calculateQuantity returns Double.MAX_VALUE when it has no result, and
 * callers check for these markers. Cost reports run asynchronously: a links request, then
 * encodeAndPublishReport, then exactly one onSuccess or onError call on the callback. The only
 * shared state is the two static fields.
 */
package app.shared.activity.orders;

import android.content.DialogInterface;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import control.AllowedFeatures;
import control.Control;
import control.LinksCacheManager;
import control.Price;
import control.PriceRule;
import control.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import orders.AlgoConfig;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.RoutingSpec;
import orders.TimeInForce;
import orders.list.OrderRow;

import org.json.JSONException;
import org.json.JSONObject;

import portfolio.PositionUtils;

import shared.app.DefaultTradeAccountManager;
import sab.gt.shared.orders.OrderStatus;
import app.shared.persistent.AppConfig;
import app.shared.ui.AlertDialogFragment;
import app.shared.ui.component.PriceLadder;
import app.shared.util.BaseUIUtil;
import app.compat.AndroidResources;
import account.Account;
import api.LinkItem;
import api.LinkType;
import api.LinksListener;
import res.StringIds2;
import app.contract2.SecType;
import text.CoreUtils;
import utils.AppState;
import utils.BackPressAction;
import utils.CollectionUtil;
import utils.MessageUtils;
import utils.NetworkState;
import utils.NumberUtils;
import utils.StringHelper;
import codec.StreamEncoder;

/**
 * Abstract and holding only static members, so it serves as a namespace and is never instantiated.
 */
public abstract class OrderUtils {

    /**
     * Shared formatter used by formatWholeOrDecimal for values that have a fraction.
     */
    public static final DecimalFormat DECIMAL_FORMAT = NumberUtils.newFormat();
    public static List OBFUSCATED_KEYS = new ArrayList<>(Collections.singletonList("cashBalance"));

    /**
     * Only "USD" maps to a symbol ("$"). Every other code, and null, yields null, so callers must
     * fall back to showing the code itself.
     */
    public static String currencySymbol(String currency){
        String currencySymbol = null;
        if (CoreUtils.stringsEqual("USD", currency)){
            currencySymbol = "$";
        }
        return currencySymbol;
    }

    /**
     * Given text wins over the number. Otherwise the number is formatted with US grouping, e.g.
     * 1234.5 gives "1,234.5". The test is on intValue, so a number such as 0.5 also ends up as
     * "0".
     */
    public static String textOrFormattedNumber(String text, Number number) {
        if (text == null) {
            if (number != null && number.intValue() != 0) {
                text = NumberFormat.getNumberInstance(Locale.US).format(number);
            } else {
                text = "0";
            }
        }
        return text;
    }

    /**
     * Null rules give 0. A null or max price is rounded as 0. The increment string that the rules
     * produce is parsed back by the rule set's parseAuto to get the double.
     */
    public static double toRoundedPrice(Double price, OrderRulesResponse orderRulesResponse) {
        if (orderRulesResponse == null) {
            return 0;
        }
        final double priceDoubleValue = (price != null && !PriceRule.isMaxPrice(price)) ? price : 0;
        String roundedPrice = orderRulesResponse.getPriceIncrementFor(priceDoubleValue);
        return orderRulesResponse.getPriceRuleSet().parseAuto(roundedPrice).getValue();
    }

    /**
     * Picks a default order price from a quote. For 'B' a usable bid wins and for 'S' a usable ask
     * wins. Next comes the bid/ask midpoint, then the last price, then bid, then ask, and finally
     * 0.0. Here "usable" means not rejected by isNullOrZeroOrMax.
     */
    public static Double getRecordPrice(final Record record, final char suggestAction,  OrderRulesResponse orderRulesResponse) {
        if (record == null) {
            return 0.0;
        }
        final String bidStr = record.getBid();
        final String askStr = record.getAsk();
        Double bidValue = null;
        Double askValue = null;
        // With null rules parseDoubleOrNull calls Double.parseDouble, which can throw. A malformed
        // bid or ask is therefore just left null here.
        try {
            if (CoreUtils.isNotBlank(bidStr)) {
                bidValue = parseDoubleOrNull(bidStr, orderRulesResponse);
            }
        } catch (NumberFormatException ignore) {
        }
        try {
            if (CoreUtils.isNotBlank(askStr)) {
                askValue = parseDoubleOrNull(askStr, orderRulesResponse);
            }
        } catch (NumberFormatException ignore) {
        }
        switch (suggestAction) {
            case 'B':
                if (!MessageUtils.isNullOrZeroOrMax(bidValue)) {
                    return bidValue;
                }
                break;
            case 'S':
                if (!MessageUtils.isNullOrZeroOrMax(askValue)) {
                    return askValue;
                }
                break;
            default:
        }
        // The midpoint is used only when both sides are usable. For example, bid 10.0 and ask 10.5
        // give 10.25, and its string is parsed through the rules again so it lands on the rule
        // set's price grid.
        if (!MessageUtils.isNullOrZeroOrMax(bidValue) && !MessageUtils.isNullOrZeroOrMax(askValue)) {
            try {
                double avg = (bidValue + askValue) / 2.0;
                final Double averageBuySellPrice = parseDoubleOrNull(Double.valueOf(avg).toString(),orderRulesResponse);
                return averageBuySellPrice;
            } catch (NumberFormatException ignore) {
            }
        }
        // The last price is cleaned of non-numeric characters before parsing, so text around the
        // digits does not make it fail.
        final String sourcePrice = StringHelper.keepNumeric(CoreUtils.sanitize(record.getLastPrice()));
        if (CoreUtils.isNotBlank(sourcePrice)) { // first the last price
            try {
                final Double lastValue = parseDoubleOrNull(sourcePrice, orderRulesResponse);
                if (!MessageUtils.isNullOrZeroOrMax(lastValue)) {
                    return lastValue;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        if (!MessageUtils.isNullOrZeroOrMax(bidValue)) { // then bid
            return bidValue;
        }
        if (!MessageUtils.isNullOrZeroOrMax(askValue)) { // then ask
            return askValue;
        }
        return 0.0;
    }

    public static String formatPrice(final Double price, final PriceRule rule) {
        return formatPriceWithCurrency(price, rule, null);
    }

    public static String formatPriceWithCurrency(Double price, PriceRule priceRule,  String currencyCode) {
        return formatPriceFull(price, priceRule, currencyCode, false);
    }

    /**
     * priceRule must be non-null. With a fractional rule, a zero price prints as "0". When the
     * integer part is 0, the integer text is left out and only a minus sign is kept for negative
     * prices. The currency code, when given, is put before the number, optionally with a space,
     * and the whole string is wrapped for bidi again.
     */
    public static String formatPriceFull(final Double price, final PriceRule priceRule, final String currencyCode, boolean spaceAfterCurrency) {
        final Price priceObject = priceRule.toPriceOrNull(price);
        String priceFormatted;
        if (priceRule.isFractional() && price != null && price.doubleValue() == 0.0) {
            priceFormatted = "0";
        } else {
            StringBuilder bfBuilder = new StringBuilder();
            if (priceRule.isFractional() && priceObject.getIntegerPart() == 0) {
                if (price < 0.0) {
                    bfBuilder.append('-');
                }
            } else {
                bfBuilder.append(priceObject.getIntegerText());
            }
            bfBuilder.append(priceObject.getSeparator()).append(priceObject.getFractionPart());
            priceFormatted = BaseUIUtil.bidiWrapDefault(bfBuilder).toString();
        }
        if (CoreUtils.isNotBlank(currencyCode)) {
            priceFormatted = BaseUIUtil.bidiWrapDefault(((spaceAfterCurrency ? new StringBuilder().append(currencyCode).append(" ") : new StringBuilder().append(currencyCode)).append(priceFormatted)).toString()).toString();
        }
        return priceFormatted;
    }

    /**
     * The double is boxed, so the null-price branch of formatPriceOrEmpty never applies here.
     */
    public static String getPriceString(double price, PriceRule rule, boolean isEditMode) {
        return formatPriceOrEmpty(price, rule, isEditMode);
    }

    /**
     * In edit mode a max price shows as an empty field. Without a rule, or for a max price, the
     * raw Double text is shown. A price that the rule cannot convert gives "", and anything else
     * is formatted through formatPrice.
     */
    public static String formatPriceOrEmpty(final Double price, final PriceRule rule, boolean isEditMode) {
        if (isEditMode && PriceRule.isMaxPrice(price)) {
            return ""; //empty for max price
        }
        if (rule == null || PriceRule.isMaxPrice(price)) {
            return price == null ? "" : BaseUIUtil.bidiWrapDefault(price.toString()).toString();
        }
        final Price priceObject = rule.toPriceOrNull(price);
        if (priceObject == null) {
            return "";
        }
        return formatPrice(price, rule);
    }

    /**
     * Forwards with no security type, which formatQuantityWithMode treats as non-crypto.
     */
    public static String formatQuantity(OrderRulesResponse response, Double theoreticalPrice, String theoreticalPriceMaxString,
                                        boolean isQuantity, boolean isFractionalAllowed, Double quantityValue, boolean isApproximate,
                                        boolean isShowCurrencySymbol) {
        return formatQuantityWithMode(response, theoreticalPrice, theoreticalPriceMaxString, isQuantity, isFractionalAllowed,
                quantityValue, isApproximate, isShowCurrencySymbol, null);
    }

    /**
     * Converts between quantity and cash amount and formats the result. If rules are missing, or
     * the price or value is null, zero or max, the caller's fallback string is returned unchanged.
     */
    public static String formatQuantityWithMode(OrderRulesResponse response, Double theoreticalPrice,  String theoreticalPriceMaxString,
                                                boolean isQuantity, boolean isFractionalAllowed, Double quantityValue, boolean isApproximate,
                                                boolean isShowCurrencySymbol,  SecType secType) {
        if (response == null || MessageUtils.isNullOrZeroOrMax(theoreticalPrice) || MessageUtils.isNullOrZeroOrMax(quantityValue)) {
            return theoreticalPriceMaxString;
        }
        String prefix = "";
        final DecimalFormat formatter = NumberUtils.newFormat();
        final Integer numberDecimals = response.getPriceDecimals();
        int priceDecimals = MessageUtils.intOrDefault(numberDecimals, 0);
        int fractionDigits = 0;
        // Quantity mode uses as many decimals as the rules' price decimals, capped at 2 unless
        // crypto. They apply only when fractions are allowed and the decimals are neither zero nor
        // max int. For example, 4 price decimals give 2 digits for a stock and 4 for crypto.
        if (isQuantity) { // quantity
            // non crypto - max 2 digits
            int maxAllowed = SecType.isCrypto(secType) ? priceDecimals : Math.min(priceDecimals, 2);
            fractionDigits = isFractionalAllowed && !CoreUtils.isZeroOrMaxInt(priceDecimals) ? maxAllowed : 0;
        } else { // amount
            // Amount mode takes the price rule set's decimals. For crypto it takes the larger of
            // those and the price decimals.
            fractionDigits = response.getPriceRuleSet().getDecimals();
            if (SecType.isCrypto(secType)) {
                // for crypto take the larger of price decimals and price rule decimals
                fractionDigits = Math.max(priceDecimals, fractionDigits);
            }
        }
        formatter.setMaximumFractionDigits(fractionDigits);
        if (isApproximate) {
            prefix = "~";
        }
        // For example, an amount of 1000 at price 33 gives about 30.303 shares. With 2 fraction
        // digits it displays as at most 30.30, prefixed with "~" when approximate.
        final double resultCount = calculateQuantity(response, theoreticalPrice, isQuantity, isFractionalAllowed, quantityValue);
        if (isQuantity) {
            return BaseUIUtil.bidiWrapDefault(prefix + NumberUtils.formatCompact(resultCount, formatter)).toString();
        }
        return formatCurrencyAmount(response, isShowCurrencySymbol, resultCount, formatter, prefix);
    }

    /**
     * Requires a non-zero value per PositionUtils and a numeric string once non-numeric characters
     * are stripped.
     */
    public static boolean isNumericString(final String valueStr) {
        return PositionUtils.isNonZeroValue(valueStr) && MessageUtils.isNumeric(StringHelper.keepNumeric(valueStr));
    }

    /**
     * Every condition must hold: no OCA group, an order type that supports cash quantity, rules
     * that carry both getOptAccounts and getSizeMultiple, no account or a cash account, and an
     * active status for the sec type. The status check uses PriceRule from this package, not the
     * imported control.PriceRule.
     */
    public static boolean isCashQuantityModeAllowed(OrderType orderType, OrderRulesResponse rulesResponse,
                                                    Account account, SecType secType, boolean ocaGroup) {
        boolean result = !ocaGroup && orderType != null && orderType.isCashQuantity() &&
                rulesResponse != null &&  rulesResponse.getOptAccounts() != null && rulesResponse.getSizeMultiple() != null &&
                (Account.isNullAccount(account) || account.isCashAccount()) && app.shared.activity.orders.PriceRule.isActiveStatus(secType);
        // The decision and all its inputs are logged only while Control.isGlobalPaused() is true.
        if (Control.isGlobalPaused()) {
            MessageUtils.logInfo(String.format
                    ("OrderParamItemQty.isCashQuantityModeAllowed=%s{belongs to OCA group=%s, orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }",
                            result, ocaGroup, orderType, rulesResponse != null ? rulesResponse.getOptAccounts() : "no rules",
                            rulesResponse != null ? rulesResponse.getSizeMultiple() : "no rules",
                            !Account.isNullAccount(account) ? account.isCashAccount() : " no acc",
                            secType != null ? secType.resolveLabel() : "no value"));
        }
        return result;
    }


    /**
     * True only for a fund sec type whose order type character is 'F' or 'S'.
     */
    public static boolean isFOrSType(final Character theoreticalOrderType, final SecType secType) {
        return theoreticalOrderType != null && SecType.isFund(secType) &&
                (theoreticalOrderType == 'F' || theoreticalOrderType == 'S');
    }

    /**
     * Double.MAX_VALUE acts as the no-value marker here; any other non-null value counts.
     */
    public static boolean isFiniteValue(Double value) {
        return value != null && !CoreUtils.objectsEqual(Double.MAX_VALUE, value);
    }

    public static DefaultTradeAccountManager.DefaultAccount resolveAccountSource(OrderRulesResponse orderRulesResponse, DefaultTradeAccountManager manager) {
        return manager.resolveAccount(BackPressAction.fromRules(orderRulesResponse));
    }

    /**
     * An empty order-type list on the routing means it accepts every type. routing itself must be
     * non-null.
     */
    public static boolean supportsOrderType(OrderTypeToken theoreticalOrderType,  RoutingSpec routing) {
        return MessageUtils.isEmptyCollection(routing.getOrderTypes()) ||
                routing.getOrderTypes().contains(theoreticalOrderType);
    }

    public static boolean hasOrderType(OrderTypeToken orderTypeToCheck, OrderType orderType) {
        return CoreUtils.objectsEqual(orderType.getOrderType(), orderTypeToCheck);
    }

    /**
     * The holder's value is cast to RoutingSpec. The symbol matches, ignoring case, either the
     * route's time-in-force value or its display name. Without a route the result is false.
     */
    public static boolean matchesTimeInForce(final String symbol, final OrderParamValueHolder orderParamValueHolder) {
        final RoutingSpec routing = (RoutingSpec) orderParamValueHolder.getValue();
        final TimeInForce timeInForce = routing != null ? routing.getRoute() : null;
        if (timeInForce == null) {
            return false;
        }
        return MessageUtils.equalsIgnoreCaseSafe(timeInForce.getValue(), symbol)
                || MessageUtils.equalsIgnoreCaseSafe(timeInForce.getDisplayName(), symbol);
    }

    /**
     * No-op progress sink for the stream encoder in encodeAndPublishReport.
     */
    public static void ignoreProgress(int progress) { /* progress is not tracked */ }

    /**
     * Outside obligatory-params mode every order type is allowed. Inside it, only an unset type or
     * one that supports cash quantity is allowed.
     */
    public static boolean isParamAllowed(OrderType orderType, boolean obligatoryParamsMode) {
        return !obligatoryParamsMode || OrderType.isUnset(orderType) || orderType.isCashQuantity();
    }

    /**
     * Despite the parameter name, the input is parsed as JSON text. Listed keys under "data" are
     * replaced by StringHelper.encryptToHex of their values, e.g. {"data":{"cashBalance":"100"}}
     * has its "cashBalance" value replaced. If the root cannot be parsed, the input is returned
     * unchanged.
     */
    public static String obfuscateJsonForLog(String jsonBase64) {
        if (CoreUtils.isEmpty(jsonBase64)) {
            return jsonBase64;
        }
        JSONObject rootJson = null;
        try {
            JSONObject rootJsonTemp = new JSONObject(jsonBase64);
            rootJson = rootJsonTemp;
            JSONObject dataJsonFromString = rootJson.optJSONObject("data");
            // Keys are read from the original object while the changes go to a copy, so the
            // iteration never sees the object it is modifying.
            JSONObject dataJsonForClone = dataJsonFromString != null ? new JSONObject(dataJsonFromString.toString()) : null;
            Iterator<String> keys = dataJsonFromString != null ? dataJsonFromString.keys() : null;
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (OBFUSCATED_KEYS.contains(key)) {
                        dataJsonForClone.put(key, StringHelper.encryptToHex(dataJsonFromString.optString(key)));
                    }
                }
                rootJson.put("data", dataJsonForClone);
            }
        } catch (JSONException ex) {
            MessageUtils.logError("OrderUtils.obfuscateJsonFoLogIfNeeded:" + ex);
        }

        return rootJson != null ? rootJson.toString() : jsonBase64;
    }


    /**
     * Returns null for empty or unparseable text instead of throwing.
     */
    public static Double parseDoubleOrNull(String value) {
        if (CoreUtils.isEmpty(value)) {
            return null;
        } else {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }

    /**
     * Returns PriceRule.MAX_PRICE for empty text and PriceRule.MIN_PRICE for the none token.
     * Without rules, a plain parse is done, which can throw NumberFormatException. With rules, the
     * rule set parses the text, and a missing rule set or an unparseable value gives MAX_PRICE.
     */
    public static Double parseDoubleOrNull(String defValue, OrderRulesResponse orderRulesResponse) {
        if (CoreUtils.isEmpty(defValue)) {
            return PriceRule.MAX_PRICE;
        }
        final String value = BaseUIUtil.stripBidiChars(defValue);
        if (PriceRule.isNoneToken(value)) {
            return PriceRule.MIN_PRICE;
        }
        if (orderRulesResponse == null) {
            return Double.parseDouble(value);
        }
        // Checked again because stripping bidi characters can empty a string that was not empty
        // before.
        if (CoreUtils.isEmpty(value)
                || CoreUtils.stringsEqual(Double.toString(PriceRule.MAX_PRICE), value)) {
            return PriceRule.MAX_PRICE;
        } else {
            final PriceRule set = orderRulesResponse.getPriceRuleSet();
            final Price price = set != null ? set.parsePrice(value) : null;
            return price != null ? price.getValueObject() : PriceRule.MAX_PRICE;
        }
    }

    /**
     * Resolves the report link asynchronously and hands back the JSON together with the link URL
     * and no encoded payload.
     */
    public static void requestCostReport(final JSONObject reportJson, ICostReportCallback callback) {
        LinksCacheManager.getInstance().requestLinks(LinkType.euCostsReportIbkr, new LinksListener() {
            @Override
            public void onFailure(String reason) {
                notifyCostReportFailure(callback, AndroidResources.getString(StringIds2.costReportFailed), reason);
            }

            @Override
            public void onLinksLoaded(Map linksMap) {
                // Any exception, whether thrown while locating the link or by the callback's own
                // onSuccess, is turned into an onError call.
                try {
                    LinkItem linkItem = LinksCacheManager.findFirstLink(LinkType.euCostsReportIbkr.getCode(), linksMap);
                    callback.onSuccess(reportJson, null, linkItem.getResolvedUrl());
                } catch (Exception e) {
                    notifyCostReportFailure(callback, AndroidResources.getString(StringIds2.costReportFailed), e.getMessage());
                }
            }
        });
    }

    /**
     * A BAG sec type selects the combo link variants. GET selects the get link and every other
     * report type selects the save link. For example, BAG with GET selects euCostReportComboGet.
     */
    public static void requestCostReportByType(final String secTypeCode, final JSONObject reportJson,  final ICostReportCallback.CostReportType costReportType, final ICostReportCallback callback) {
        final SecType secType = SecType.fromCode(secTypeCode);
        final LinkType linkType;
        if (costReportType == ICostReportCallback.CostReportType.GET) {
            linkType = secType == SecType.BAG ? LinkType.euCostReportComboGet : LinkType.euCostReportGet;
        } else {
            linkType = secType == SecType.BAG ? LinkType.euCostReportComboSave : LinkType.euCostReportSave;
        }

        LinksCacheManager.getInstance().requestLinks(LinkType.euCostsReportServices, new LinksListener() {
            @Override
            public void onLinksLoaded(Map linksMap) {
                LinkItem costReportDescriptor = LinksCacheManager.findLinkForDescriptorType(linkType, linksMap);
                publishCostReport(costReportDescriptor, reportJson, callback);
            }

            @Override
            public void onFailure(String reason) {
                notifyCostReportFailure(callback, AndroidResources.getString(StringIds2.costReportFailed), reason);
            }
        });
    }

    public static void notifyCostReportFailure(ICostReportCallback callback, String error, String reason) {
        reportCostReportFailure(callback, error, reason);
    }

    /**
     * Thin entry used by the links listener. It forwards to encodeAndPublishReport.
     */
    public static void publishCostReport(LinkItem payload, final JSONObject costReportJsonData, ICostReportCallback callback) {
        encodeAndPublishReport(payload, costReportJsonData, callback);
    }

    /**
     * A null link reports the links-missing error. Otherwise the JSON's UTF-8 bytes pass through
     * StreamEncoder into a Base64 stream without line wraps or padding. The callback receives the
     * original JSON, the encoded text and the link URL.
     */
    public static void encodeAndPublishReport(LinkItem payload, final JSONObject costReportJsonData, ICostReportCallback callback) {
        if (payload == null) {
            reportCostReportFailure(callback, AndroidResources.getString(StringIds2.costReportLinksMissing), "links data was not received");
            return;
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, Base64.NO_WRAP | Base64.NO_PADDING)) {
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(costReportJsonData.toString().getBytes(StandardCharsets.UTF_8))) {
                StreamEncoder.getInstance().encode(inputStream,
                        base64OutputStream, progress -> OrderUtils.ignoreProgress(progress));
                // This call sits inside the try, so an exception thrown by onSuccess is also
                // reported through onError.
                callback.onSuccess(costReportJsonData, byteArrayOutputStream.toString(StandardCharsets.UTF_8.name()), payload.getResolvedUrl());
            }
        } catch (Exception ex) {
            reportCostReportFailure(callback, AndroidResources.getString(StringIds2.costReportFailed), ex.getMessage());
        }
    }

    /**
     * Snaps a value to a multiple of constraintSize only when the quotient has a fraction. For
     * example, 7 with size 2 gives 6 when rounding down and 8 when rounding up, while 6 stays 6.
     */
    public static double roundToMultiple(final double value, final Double constraintSize, boolean roundDown) {
        boolean isFraction = false;
        // The BigDecimal division rounds up at the value's scale. If it throws, for instance on a
        // zero size, the plain double quotient is tested instead.
        try {
            isFraction = PriceLadder.isFractional(BigDecimal.valueOf(value).divide(BigDecimal.valueOf(constraintSize), RoundingMode.CEILING).doubleValue());
        } catch (Exception ignore) {
            isFraction = PriceLadder.isFractional(value / constraintSize);
        }
        if (isFraction) {
            double division = value / constraintSize;
            return (roundDown ? Math.floor(division) : Math.ceil(division)) * constraintSize;
        }
        return value;
    }

    /**
     * After the activity is recreated, this hands the surviving dialog a listener bound to the new
     * activity. It assumes the fragment under this tag is an AlertDialogFragment.
     */
    public static void reattachFailDialogListener(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("ORDER_STATUS_REQUEST_FAIL");
        if (fragment != null) {
            ((AlertDialogFragment) fragment).setOnAlertDialogFragmentListener(createDialogListener(activity));
        }
    }

    /**
     * Builds a non-cancelable dialog of type 219 with the given message, or the default
     * status-failed text when the message is empty. It is shown only when no fragment with the
     * shared tag exists yet, which keeps a second dialog off the screen.
     */
    public static void showRequestFailDialog(FragmentActivity activity, String message) {
        AlertDialogFragment dialogFailedStatus = new AlertDialogFragment();
        dialogFailedStatus.setOnAlertDialogFragmentListener(createDialogListener(activity));
        dialogFailedStatus.setArguments(AlertDialogFragment.createFragmentBundle(219, null,
                CoreUtils.isEmpty(message) ? AndroidResources.getString(StringIds2.orderStatusRequestFailed) : message,
                AndroidResources.getString(StringIds2.dialogCloseButton), null, false));
        dialogFailedStatus.setCancelable(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prevFm = fm.findFragmentByTag("ORDER_STATUS_REQUEST_FAIL");
        if (prevFm == null) {
            dialogFailedStatus.show(fm, "ORDER_STATUS_REQUEST_FAIL");
        }
    }

    /**
     * Needs non-null rules, account and order type, non-zero price decimals, and an order type
     * that allows fractional quantity. For stocks the account must also allow trading.
     */
    public static boolean isOrderAllowed(OrderRulesResponse orderRulesResponse, Account account, OrderType orderType, SecType secType) {
        if (account == null || orderType == null || orderRulesResponse == null) {
            return false;
        }
        if (SecType.isStock(secType)) {
            return !MessageUtils.isNullOrZero(orderRulesResponse.getPriceDecimals()) && orderType.isFractionalQuantity() && account.isTradeAllowed();
        } else {
            return (!MessageUtils.isNullOrZero(orderRulesResponse.getPriceDecimals()) && orderType.isFractionalQuantity());
        }
    }

    /**
     * The value -1.0 prints as "-0". Values at or below zero are shifted up by one before
     * printing, so 0 gives "1" and -2.0 gives "-1". Whole results print as integers and others
     * through DECIMAL_FORMAT, so 2.5 is printed by that formatter.
     */
    public static String formatWholeOrDecimal(final double value) {
        if (CoreUtils.objectsEqual(value, -1.0)) {
            return "-0";
        }
        // non-positive values are shifted up by one
        final double shifted = value > 0.0 ? value : value + 1.0;
        if (Math.floor(shifted) == Math.ceil(shifted)) {
            return Integer.toString((int) shifted);
        } else {
            return DECIMAL_FORMAT.format(shifted);
        }
    }
    /**
     * Dismiss and cancel do nothing. Any button finishes the captured activity, which is why
     * reattachFailDialogListener rebuilds this listener after the activity is recreated.
     */
    public static AlertDialogFragment.AlertDialogListener createDialogListener(FragmentActivity activity) {
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onDismissed(int dialogType, DialogInterface dialog) {
            }
            @Override
            public void onCancelled(int dialogType, DialogInterface dialog) {
            }
            @Override
            public void onButtonClicked(int dialogType, DialogInterface dialog, int buttonType) {
                activity.finish();
            }
        };
    }

    /**
     * Runs the checks in a fixed order and returns the first message that applies. null means
     * either no rules or no problem. A missing or zero price is reported before any rule check.
     * The messages for account and order type are returned when isValidAmount or isPriceValid
     * return true.
     */
    public static String getOrderRejectionMessage(final Double theoreticalPrice, final String ticker, final Account account, final OrderType theoreticalOrderType,
                                                  final OrderRulesResponse rulesResponse, boolean obligatoryParamsMode, final AlgoConfig.Algo algo, final SecType secType,
                                                  final boolean isPriceAllowed) {
        if (rulesResponse == null) {
            return null;
        }
        //verify price
        if (theoreticalPrice == null || MessageUtils.isZero(theoreticalPrice)) {
            return AndroidResources.getString(StringIds2.valueRequired);
        }
        if (obligatoryParamsMode && isPriceAllowed) {
            return AndroidResources.getString(StringIds2.obligatoryParamsRestriction);
        }
        if (rulesResponse.isInvalidMultipleOf(theoreticalPrice)) {
            Integer requiredMultiple = rulesResponse.getRequiredMultiple();
            String minVolume = requiredMultiple != null ? requiredMultiple.toString() : AndroidResources.getString(StringIds2.notAvailable);
            return AndroidResources.getString(StringIds2.invalidMultiple, theoreticalPrice.toString(), minVolume);
        }
        if (rulesResponse.isValidAmount(account, theoreticalPrice, secType)) {
            return AndroidResources.getString(StringIds2.accountRestriction, account != null ? account.getName() : "");
        }
        // theoreticalOrderType is dereferenced to build the message, so it must be non-null
        // whenever this check returns true.
        if (rulesResponse.isPriceValid(theoreticalOrderType, theoreticalPrice)) {
            return AndroidResources.getString(StringIds2.orderTypeRestriction,
                    theoreticalOrderType.getOrderType().getLabel());
        }

        // The message names the ticker and allowed decimals when the rules provide decimals text.
        // Otherwise it shows the unrounded price.
        if (rulesResponse.isNotRounded(theoreticalPrice)) {
            String priceDecimals = rulesResponse.getPriceDecimalsText();
            return CoreUtils.isNotBlank(priceDecimals) ?
                    AndroidResources.getString(StringIds2.decimalsExceeded, ticker, priceDecimals) :
                    AndroidResources.getString(StringIds2.valueNotRounded,
                            theoreticalPrice.toString())
                    ;
        }
        if (isCashAccountLimited(account, obligatoryParamsMode)) {
            return AndroidResources.getString(StringIds2.notSupportedFor, account.getName());
        }
        if (!isParamAllowed(theoreticalOrderType, obligatoryParamsMode)) {
            return AndroidResources.getString(StringIds2.notSupportedFor, theoreticalOrderType.getOrderType().getLabel());
        }

        if (obligatoryParamsMode && isPriceAllowed) {
            return AndroidResources.getString(StringIds2.obligatoryParamsRestriction);
        }
        // Checked only when an algo is given; the message names the algo.
        if (algo != null && rulesResponse.isOptionalAccount(algo.getAlgoName(), theoreticalPrice)) {
            return AndroidResources.getString(StringIds2.accountRestriction, algo.getAlgoName());
        }

        return null; // no problem
    }

    /**
     * True when any of these holds: the status is unknown, the status allows cancellation, the app
     * is impact-only, or the network is online and reachable. AppState.networkState must be
     * non-null.
     */
    public static boolean canCancelOrder(String status) {
        NetworkState networkState = AppState.networkState;
        boolean isNetworkStateAllowed = networkState.isOnline() && networkState.isReachable();
        return status == null || OrderStatus.cancellationAllowed(status) || AllowedFeatures.isImpactOnly() || isNetworkStateAllowed;
    }

    /**
     * Forces fractional calculation and maps the MAX_VALUE marker to 0. Quantities round to the
     * rules' price decimals, e.g. 1000 at 33 with 2 decimals gives 30.3. Amounts round to whole
     * units, e.g. 3 at 33.3 gives 100.
     */
    public static double calculateRoundedQuantity(OrderRulesResponse orderRulesResponse, Double theoreticalPrice,
                                                  boolean isQuantity, double value) {
        final double quantity = calculateQuantity(orderRulesResponse, theoreticalPrice, isQuantity, true, value);
        if (quantity == Double.MAX_VALUE) {
            return 0;
        } else if (isQuantity) {
            final double roundingFactor = Math.pow(10, !MessageUtils.isNullOrZero(orderRulesResponse.getPriceDecimals()) ?
                    MessageUtils.intOrDefault(orderRulesResponse.getPriceDecimals(), 0) :
                    0);
            return (double) (Math.round(quantity * roundingFactor)) / roundingFactor;
        } else {
            return Math.round(quantity);
        }
    }

    /**
     * In quantity mode value is a cash amount divided by price, floored unless fractional, so 1000
     * at 33 gives 30. Otherwise value is a quantity multiplied by price. Missing rules or a null,
     * zero or max input return Double.MAX_VALUE.
     */
    public static double calculateQuantity(OrderRulesResponse orderRulesResponse, Double theoreticalPrice,
                                           boolean isQuantity, boolean isFractional, double value) {
        if (orderRulesResponse == null) {
            return Double.MAX_VALUE;
        } else if (MessageUtils.isNullOrZeroOrMax(theoreticalPrice) || MessageUtils.isZeroOrMax(value)) {
            return Double.MAX_VALUE;
        } else if (isQuantity) {
            final double quantity = value / theoreticalPrice;
            return isFractional ? quantity : Math.floor(quantity);
        } else {
            return value * theoreticalPrice;
        }
    }

    /**
     * True only in obligatory-params mode with a real account that is not a cash account.
     */
    public static boolean isCashAccountLimited(Account account,  boolean obligatoryParamsMode) {
        return obligatoryParamsMode && !Account.isNullAccount(account) && !account.isCashAccount();
    }

    /**
     * Always uses the primary allocations rather than the full allocation list.
     */
    public static Account resolveAccount(Account selectedAccount, OrderRulesResponse orderRulesResponse,
                                          boolean obligatoryParamsMode, boolean isTrading,  String ocaGroupName) {
        return resolveAccountWithRules(selectedAccount, orderRulesResponse, false,
         obligatoryParamsMode, isTrading, ocaGroupName);
    }

    /**
     * The selected account is kept when the candidate list is empty or contains it. Otherwise
     * OrderSubscriptionLogic2 picks from the candidates, given the default trade account that the
     * manager resolves for these rules, or null when there is none.
     */
    public static Account resolveAccountWithRules(Account selectedAccount, OrderRulesResponse orderRulesResponse,
                                                   boolean useRules, boolean obligatoryParamsMode, boolean isTrading, String ocaGroupName) {
        List<Account> accountList = useRules ? OrderSubscriptionLogic2.getAllocationAccounts(orderRulesResponse) :
                OrderSubscriptionLogic2.getPrimaryAllocations(orderRulesResponse);
        if (selectedAccount != null && (MessageUtils.isEmptyCollection(accountList) || accountList.contains(selectedAccount))) {
            return selectedAccount;
        }
        return OrderSubscriptionLogic2
                .chooseDefaultAccount(accountList,
                        selectedAccount,
                        ((BackPressAction<DefaultTradeAccountManager>) DefaultTradeAccountManager.getDefaultAccount())
                                .map(account -> resolveAccountSource(orderRulesResponse, account))
                                .map(DefaultTradeAccountManager.DefaultAccount::getAccount)
                                .orElse(null),
                        obligatoryParamsMode,
                        isTrading,
                        ocaGroupName);
    }

    /**
     * The callback always gets the user-facing error. The technical reason is only logged, and
     * only when it is not blank. callback must be non-null.
     */
    public static void reportCostReportFailure(ICostReportCallback callback, String error, String reason) {
        callback.onError(error);
        if (CoreUtils.isNotBlank(reason)) {
            MessageUtils.logError("sab.gt.shared.activity.orders.OrderUtils.prepareCostReportJsonToPublish.fail Reason:" + reason);
        }
    }

    /**
     * Applies only to overnight-trading records whose time in force is not already OVT, compared
     * case-insensitively after sanitizing. It then returns the OVT routing from the list, or the
     * default routing when none matches. In every other case it returns null.
     */
    public static RoutingSpec findOrderTypeParam(Record record, String timeInForce,
                                                           List<RoutingSpec> orderTypes) {
        if (record.isOvernightTrading()) {
            final String sanitizedTif = CoreUtils.sanitize(timeInForce);
            if (!MessageUtils.equalsIgnoreCaseSafe(sanitizedTif, TimeInForce.OVT.getValue())) {
                return (RoutingSpec) wrapAndFindParamHolder(orderTypes, TimeInForce.OVT.getValue()).getValue();
            }
        }
        return null;
    }

    /**
     * A null or empty list is replaced by a new copy of TimeInForce.KNOWN_ALIASES. A non-empty
     * list is returned as the same instance.
     */
    public static List fallbackOrderTypes(List orderTypes) {
        return !MessageUtils.isNonEmptyCollection(orderTypes) ? new ArrayList<>(TimeInForce.KNOWN_ALIASES) : orderTypes;
    }

    /**
     * A null or empty response is returned unchanged. Otherwise the result is a new list: every
     * routing for an unspecified order type, or only the routings that support it. If filtering
     * removes all of them, the known aliases are used instead and an error is logged.
     */
    public static List filterOrderTypes(List<RoutingSpec> orderTypesResponse, OrderTypeToken theoreticalOrderType) {
        if (MessageUtils.isEmptyCollection(orderTypesResponse)) {
            return orderTypesResponse;
        }
        List<RoutingSpec> orderTypes = OrderTypeToken.isNullOrUnspecified(theoreticalOrderType) ?
                new ArrayList<>(orderTypesResponse) :
                new ArrayList<>(
                        orderTypesResponse.stream()
                                .filter(tif -> supportsOrderType(theoreticalOrderType, tif))
                                .collect(Collectors.toList()));
        if (MessageUtils.isEmptyCollection(orderTypes)) {
            orderTypes = fallbackOrderTypes(orderTypes);
            MessageUtils.logError(String.format("%s aren't supported by %s fallback to %s",
                    orderTypesResponse, theoreticalOrderType, orderTypes));

        }
        return orderTypes;
    }

    /**
     * Returns the first supported order whose type equals the token, or null when none matches.
     */
    public static OrderType findOrderParam(List<OrderType> supportedOrders, OrderTypeToken orderType) {
        final List<OrderType> collection = CollectionUtil.filterList(supportedOrders, orderTypeParam -> OrderUtils.hasOrderType(orderType, orderTypeParam));
        return !MessageUtils.isEmptyCollection(collection) ? collection.get(0) : null;
    }

    /**
     * Wraps each routing in a holder so that matchesTimeInForce can test it. A null or empty list
     * leads straight to the default holder.
     */
    public static OrderParamValueHolder wrapAndFindParamHolder(final List<RoutingSpec> orderTypes, final String value) {
        final List<OrderParamValueHolder> orderParamValueHolders = new ArrayList<>();
        if (MessageUtils.isNonEmptyCollection(orderTypes)) {
            for (RoutingSpec routing : orderTypes) {
                orderParamValueHolders.add(new OrderParamValueHolder(routing));
            }
        }
        return findParamHolderByValue(orderParamValueHolders, value);
    }

    /**
     * Never returns null. When no holder matches, a new holder around RoutingSpec.createDefault()
     * is returned.
     */
    public static OrderParamValueHolder findParamHolderByValue(List<OrderParamValueHolder> values, final String value) {
        List<OrderParamValueHolder> collection = null;
        if (MessageUtils.isNonEmptyCollection(values)) {
            collection = BaseUIUtil.filterList(values, orderTypeValueHolder -> matchesTimeInForce(value, orderTypeValueHolder));
        }
        return MessageUtils.isNonEmptyCollection(collection) ? collection.get(0) : new OrderParamValueHolder(RoutingSpec.createDefault());
    }

    /** The value followed by its currency; a missing value shows as 0. */
    public static String formatValueOrZero(String currency, Number value) {
        String number = NumberUtils.formatNumber(value != null ? value.doubleValue() : 0d);
        return CoreUtils.isEmpty(currency) ? number : number + " " + currency;
    }

    /** The rules-aware price parser under the name the price fields use (see parseDoubleOrNull). */
    public static Double parsePriceValue(String text, OrderRulesResponse rules) {
        return parseDoubleOrNull(text, rules);
    }

    /**
     * Empty text gives the default. Unparseable text, e.g. "abc", is returned as it is. A number
     * is reformatted.
     */
    public static String formatNumberOrDefault(String number, String defaultValue) {
        if (CoreUtils.isEmpty(number)) {
            return defaultValue;
        }
        final Double doubleValue = parseDoubleOrNull(number);
        if (doubleValue == null) return number;
        return NumberUtils.formatNumber(doubleValue);
    }

    /**
     * With no currency or the symbol turned off, only the prefixed quantity is shown. USD puts "$"
     * after the prefix. Any other code is appended after the wrapped text, e.g. prefix "~",
     * quantity "12" and "EUR" give the wrapped "~12" plus " EUR".
     */
    public static String formatCurrencyText(String currency, boolean isCurrencySymbolEnabled, CharSequence quantity, String prefix) {
        if (CoreUtils.isEmpty(currency) || !isCurrencySymbolEnabled) {
            return BaseUIUtil.bidiWrapDefault(prefix + quantity).toString();
        } else if (CoreUtils.stringsEqual("USD", currency)) {
           return BaseUIUtil.bidiWrapDefault(prefix + "$" + quantity).toString();
        }  else {
            return BaseUIUtil.bidiWrapDefault(prefix + quantity) + " " + currency;
        }
    }

    /**
     * Uses the same three cases as formatCurrencyText, with the value of getOptAccounts used as
     * the currency code.
     */
    public static String formatCurrencyAmount(OrderRulesResponse orderRulesResponse, boolean isCurrencySymbolEnabled, double resultCount,  DecimalFormat formatter, String prefix) {
        String currency = orderRulesResponse.getOptAccounts();
        if (CoreUtils.isEmpty(currency) || !isCurrencySymbolEnabled) {
            return BaseUIUtil.bidiWrapDefault(prefix + NumberUtils.formatCompact(resultCount, formatter)).toString();
        } else if (CoreUtils.stringsEqual("USD", currency)) {
            return BaseUIUtil.bidiWrapDefault(prefix + "$" + NumberUtils.formatCompact(resultCount, formatter)).toString();
        }  else {
            return BaseUIUtil.bidiWrapDefault(prefix + NumberUtils.formatCompact(resultCount, formatter)) + " " + currency;
        }
    }

    /**
     * Null rules give an empty immutable list. When the rules carry a non-empty account list, that
     * list itself is returned. Otherwise the primary allocations' display names are used, falling
     * back to the account code when a display name is empty.
     */
    public static List getAccountNames(OrderRulesResponse orderRulesResponse) {

        if (orderRulesResponse == null) {
            return Collections.emptyList();
        }
        List accountsRsp = orderRulesResponse.getAccountList();
        if (MessageUtils.isEmptyCollection(accountsRsp)) {
            accountsRsp = new ArrayList();
            for (Account account : (List<Account>) OrderSubscriptionLogic2.getPrimaryAllocations(orderRulesResponse)) {
                String displayName = account.getDisplayName();
                if (CoreUtils.isEmpty(displayName)) {
                    displayName = account.getAccountCode();
                }
                accountsRsp.add(displayName);
            }
        }
        return accountsRsp;
    }

    /**
     * The row's order date as the order list column shows it ("MMM dd"); null when the order time
     * is missing or not in the 12-character yyMMddHHmmss form.
     */
    public static String formatOrderDate(OrderRow row) {
        String timeText = orders.list.OrderListBase.orderTime(row);
        if (timeText == null || timeText.length() != 12) {
            return null;
        }
        try {
            return app.activity.portfolio.OrderListColumn.OrderRowViewHolder.dateFormat.format(
                    app.activity.portfolio.OrderListColumn.OrderRowViewHolder.timeParser.parse(timeText));
        } catch (java.text.ParseException e) {
            MessageUtils.logError("unable to parse order time '" + timeText + "'");
            return null;
        }
    }

    /**
     * Starts from the row's quantity text. When that is empty, a futures market supplies the
     * trading currency. When it is still empty and company names are enabled, the notes of the
     * app.orders.ui.OrderRow subtype are used. A crypto market overrides everything with null.
     */
    public static String resolveOrderCurrency(OrderRow orderRow) {
        String currency = orderRow.getQuantityText();
        final OrderRecord2 order = orderRow.getOrder();
        final String market = order != null ? order.getMarket() : null;
        if (CoreUtils.isEmpty(currency)
                && SecType.isFuturesSymbol(market)) {
            currency = order != null ? order.getTradingCurrency() : null;
        }
        if (CoreUtils.isEmpty(currency) && AppConfig.instance.shouldShowCompanyName()) {
            if (orderRow instanceof app.orders.ui.OrderRow) {
                currency = ((app.orders.ui.OrderRow) orderRow).getNotes();
            }
        }
        if (market != null && SecType.isCrypto(SecType.fromCode(market))) {
            currency = null;
        }
        return  currency;
    }
}
