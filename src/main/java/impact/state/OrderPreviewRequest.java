/*
 * Builds the "q" preview request message and decodes its answer into OrderPreviewResponse. The
 * request stamps a worker count taken from the cache manager settings. On success, the response
 * constructor picks one of two layouts. One is a currency-impact answer parsed into
 * ImpactCurrencies. The other is a JSON preview parsed into OrderSummary, CashAccounts and an
 * optional cost report, with plain ';'-separated fields as fallback when a part is missing. The
 * nested Impact classes parse the small list and JSON formats the constructor uses, and the static
 * counter numbers cost reports across all responses.
 */
package impact.state;

import control.Control;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import orders.OrderFailResponse;
import orders.OrderSubmitMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;

import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

import fix.tag.FieldTags;

public class OrderPreviewRequest extends OrderSubmitMessage {

    /**
     * Shared by all responses in the process and incremented only when a cost report is wrapped,
     * so after a reset the first wrapped report gets id 1.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);

    public OrderPreviewRequest() {
        super("q");
        init();
        // The worker count is read once, at construction, so a later change to the cache setting
        // affects only requests built afterwards.
        addField(FieldTags.WORKER_COUNT.withValue(getWorkerCount()));
    }

    public static AtomicInteger getRequestCounter() {
        return requestCounter;
    }

    /**
     * After this, the next incrementAndGet in the response constructor hands out 1.
     */
    public static void resetRequestCounter() {
        requestCounter.set(0);
    }

    @Override
    public long getTimeoutMs() {
        return 30000L;
    }

    /** The preview goes out with the base message encryption. */
    @Override
    public String encrypt(String text) {
        return super.encrypt(text);
    }

    /** A preview is always answered (ApiMessage has no hook that reads this). */
    public boolean expectsResponse() {
        return true;
    }

    public static int getWorkerCount() {
        // Gives 3 when the cache manager enables multiple workers, otherwise 1.
        if (Control.getInstance().getCacheManager().useMultipleWorkers()) {
            return 3;
        }
        return 1;
    }

    /**
     * Decoded preview answer. The eleven final lists are created in both constructors, so they are
     * never null. The remaining object fields stay null whenever their part of the message is
     * absent or fails to parse.
     */
    public static class OrderPreviewResponse {
        public final List alerts;
        public final List comments;
        public final List cautions;
        public final boolean successful;
        public final List notices;
        public final List explanations;
        public final List reports;
        public final List legNotes;
        public final List errors;
        public final List legs;
        public final List legWarnings;
        public final List warnings;
        /**
         * impactEffects and impactFlags come from the alternate fields, and effectsList and
         * flagsList from the main ones; each is null when its field is empty.
         */
        public List impactEffects;
        public List impactFlags;
        public List effectsList;
        public List flagsList;
        /**
         * Set only in the currency-impact layout, and only when the preview payload is non-empty.
         */
        public ImpactCurrencies currencyImpact;
        public Integer sequence;
        public String infoText;
        public String statusText;
        public String lineId;
        public OrderSummary orderSummary;
        public CashAccounts accountData;
        public String balanceNote;
        public JSONObject euCostReport;
        public boolean fundSwapTaxFree;
        public OrderFailResponse orderSnapshot;

        public OrderPreviewResponse(final ActionContext c) {
            this.notices = new ArrayList();
            this.cautions = new ArrayList();
            this.alerts = new ArrayList();
            this.reports = new ArrayList();
            this.explanations = new ArrayList();
            this.warnings = new ArrayList();
            this.comments = new ArrayList();
            this.errors = new ArrayList();
            this.legs = new ArrayList();
            this.legNotes = new ArrayList();
            this.legWarnings = new ArrayList();
            // successful and sequence are read whatever the outcome, so a failed answer still
            // carries its sequence.
            SettingsStore responseData = c.getBody();
            this.successful = FieldTags.SUCCESS.get(responseData);
            this.sequence = FieldTags.SEQUENCE.get(responseData);
            // A failed answer skips this block, keeping empty lists and null layout fields. It
            // still gets extras, snapshot, effects, flags, status and balance note below.
            if (this.successful) {
                this.lineId = FieldTags.LINE_ID.get(responseData);
                String orderPreviewPayload = FieldTags.PREVIEW_DATA.get(responseData);
                // A non-empty currency-impact field selects the currency layout. The preview
                // payload then holds the currencies JSON instead of a preview object, the amount
                // field still feeds notices, and cautions, alerts, reports and explanations stay
                // empty.
                if (CoreUtils.isNotEmpty(FieldTags.CURRENCY_IMPACT.get(responseData))) {
                    if (CoreUtils.isNotEmpty(orderPreviewPayload)) {
                        this.currencyImpact = new ImpactCurrencies(orderPreviewPayload);
                    }
                    String impactJson = FieldTags.AMOUNT.get(responseData);
                    if (CoreUtils.isNotEmpty(impactJson)) {
                        this.notices.addAll(StringHelper.splitToList(impactJson, ";"));
                    }
                } else {
                    // JSON layout: summary, account data and cost report are parsed independently.
                    // OrderSummary.parse and CashAccounts.parse each log and return null on their
                    // own failure, so one missing part does not drop the others.
                    if (orderPreviewPayload != null) {
                        try {
                            JSONObject previewJson = new JSONObject(orderPreviewPayload);
                            this.orderSummary = OrderSummary.parse(previewJson);
                            this.accountData = CashAccounts.parse(previewJson);
                            // optJSONObject yields null when the key is missing or its value is
                            // not an object.
                            this.euCostReport = previewJson.optJSONObject("eu_cost_report");
                            // With cost report tracking on, a present report is replaced by a
                            // wrapper carrying the next counter value. With tracking off, the raw
                            // report is kept unchanged.
                            if (Control.getInstance().getCacheManager().trackEuCostReports()) {
                                if (this.euCostReport != null) {
                                    this.euCostReport = wrapWithRequestId(this.euCostReport, getRequestCounter().incrementAndGet());
                                } else {
                                    this.euCostReport = null;
                                }
                            }
                            // optBoolean gives false when the key is missing.
                            this.fundSwapTaxFree = previewJson.optBoolean("fund_swap_tax_free");
                        } catch (JSONException e) {
                            MessageUtils.logErrorWithCause("OrderPreviewMessageResponse has data in FIX(8082), but failed to parse it as JSON.", e);
                        }
                    }
                    // Without a parsed summary, the amount field supplies the notices instead.
                    if (this.orderSummary == null) {
                        String amounts = FieldTags.AMOUNT.get(responseData);
                        if (CoreUtils.isNotEmpty(amounts)) {
                            this.notices.addAll(StringHelper.splitToList(amounts, ";"));
                        }
                    }
                    // Without parsed account data, the equity, margin, maintenance and position
                    // fields fill cautions, alerts, reports and explanations in that order.
                    if (this.accountData == null) {
                        String equity = FieldTags.EQUITY.get(responseData);
                        if (CoreUtils.isNotEmpty(equity)) {
                            this.cautions.addAll(StringHelper.splitToList(equity, ";"));
                        }
                        String margin = FieldTags.MARGIN.get(responseData);
                        if (CoreUtils.isNotEmpty(margin)) {
                            this.alerts.addAll(StringHelper.splitToList(margin, ";"));
                        }
                        String maintenance = FieldTags.MAINTENANCE.get(responseData);
                        if (CoreUtils.isNotEmpty(maintenance)) {
                            this.reports.addAll(StringHelper.splitToList(maintenance, ";"));
                        }
                        String position = FieldTags.POSITION.get(responseData);
                        if (CoreUtils.isNotEmpty(position)) {
                            this.explanations.addAll(StringHelper.splitToList(position, ";"));
                        }
                    }
                }
                this.infoText = FieldTags.INFO_TEXT.get(responseData);
                // Leg groups are parsed from the raw message, not the body. Empty values are
                // skipped field by field, so legs, legNotes and legWarnings need not line up index
                // for index.
                ObjectVector legsData = MessageUtil.parseGroups(FieldTags.LEG.getTag(), c.getRawData());
                for (int i = 0; i < legsData.size(); i++) {
                    SettingsStore leg = (SettingsStore) legsData.get(i);
                    String legValue = FieldTags.LEG.get(leg);
                    if (CoreUtils.isNotEmpty(legValue)) {
                        this.legs.add(legValue);
                    }
                    String legNote = FieldTags.LEG_NOTE.get(leg);
                    if (CoreUtils.isNotEmpty(legNote)) {
                        this.legNotes.add(legNote);
                    }
                    String legWarning = FieldTags.LEG_WARNING.get(leg);
                    if (CoreUtils.isNotEmpty(legWarning)) {
                        this.legWarnings.add(legWarning);
                    }
                }
            }
            // Extras are read on failure as well, so comments, warnings and errors reach a failed
            // preview too.
            SettingsStore extraData = MessageUtil.parseExtras(c.getRawData());
            if (!extraData.isEmpty()) {
                List commentsData = extraData.getAll(FieldTags.COMMENT.getTag());
                for (int i = 0; i < commentsData.size(); i++) {
                    String comment = (String) commentsData.get(i);
                    if (CoreUtils.isNotEmpty(comment)) {
                        this.comments.add(comment);
                    }
                }
                List warningsData = extraData.getAll(FieldTags.WARNING.getTag());
                for (int i = 0; i < warningsData.size(); i++) {
                    String warning = (String) warningsData.get(i);
                    if (CoreUtils.isNotEmpty(warning)) {
                        // A warning that ImpactWarning rejects is logged and dropped, and the
                        // remaining warnings still load.
                        try {
                            this.warnings.add(new ImpactWarning(warning));
                        } catch (IllegalArgumentException e) {
                            MessageUtils.logError("Malformed warning in tag '7035', no message text: " + warning);
                        }
                    }
                }
                List errorsData = extraData.getAll(FieldTags.ERROR.getTag());
                for (int i = 0; i < errorsData.size(); i++) {
                    String error = (String) errorsData.get(i);
                    if (CoreUtils.isNotEmpty(error)) {
                        this.errors.add(error);
                    }
                }
            }
            // A non-empty order data field adds a snapshot built from the same context, whether or
            // not the preview succeeded.
            if (CoreUtils.isNotEmpty(FieldTags.ORDER_DATA.get(responseData))) {
                this.orderSnapshot = new OrderFailResponse(c);
            }
            // Each of the four lists is null when its field is empty and a list, possibly empty,
            // otherwise; hasData relies on this.
            this.impactEffects = ImpactEffect.getAltEffects(c);
            this.impactFlags = ImpactFlag.getAltFlags(c);
            this.effectsList = ImpactEffect.getEffects(c);
            this.flagsList = ImpactFlag.getFlags(c);
            this.statusText = FieldTags.STATUS_TEXT.get(responseData);
            this.balanceNote = FieldTags.BALANCE_NOTE.get(responseData);
        }

        /**
         * Builds an unsuccessful response with every list empty and every other field null or
         * false.
         */
        public OrderPreviewResponse() {
            this.notices = new ArrayList();
            this.cautions = new ArrayList();
            this.alerts = new ArrayList();
            this.reports = new ArrayList();
            this.explanations = new ArrayList();
            this.warnings = new ArrayList();
            this.comments = new ArrayList();
            this.errors = new ArrayList();
            this.legs = new ArrayList();
            this.legNotes = new ArrayList();
            this.legWarnings = new ArrayList();
            this.successful = false;
        }

        public String getLineId() {
            return this.lineId;
        }

        public List getExplanations() {
            return this.explanations;
        }

        public String getStatusText() {
            return this.statusText;
        }

        public List getWarnings() {
            return this.warnings;
        }

        // Wraps the report so that it carries the id of the preview request it belongs to
        public final JSONObject wrapWithRequestId(JSONObject data, int requestId) throws JSONException {
            // For example, a report with id 4 becomes {"requestID":"4","data":report}; the id is
            // stored as a string, not a number.
            JSONObject wrapper = new JSONObject();
            wrapper.put("requestID", Integer.toString(requestId));
            wrapper.put("data", data);
            return wrapper;
        }

        public List getLegs() {
            return this.legs;
        }

        public List getNotices() {
            return this.notices;
        }

        public List getComments() {
            return this.comments;
        }

        public List getCautions() {
            return this.cautions;
        }

        public List getAlerts() {
            return this.alerts;
        }

        public List getReports() {
            return this.reports;
        }

        public List getLegNotes() {
            return this.legNotes;
        }

        public String getInfoText() {
            return this.infoText;
        }

        public List getLegWarnings() {
            return this.legWarnings;
        }

        public Integer getSequence() {
            return this.sequence;
        }

        public OrderFailResponse getOrderSnapshot() {
            return this.orderSnapshot;
        }

        public List getErrors() {
            return this.errors;
        }

        public JSONObject getEuCostReport() {
            return this.euCostReport;
        }

        public void setEuCostReport(JSONObject euCostReport) {
            this.euCostReport = euCostReport;
        }

        public List getEffectsList() {
            return this.effectsList;
        }

        public List getFlagsList() {
            return this.flagsList;
        }

        /** The order snapshot of a failed preview (the converter's name for it). */
        public OrderFailResponse getFailResponse() {
            return getOrderSnapshot();
        }

        /** The currency conversion of the preview (the converter's name for the currency impact). */
        public ImpactCurrencies getConversion() {
            return getCurrencyImpact();
        }

        public ImpactCurrencies getCurrencyImpact() {
            return this.currencyImpact;
        }

        public List getImpactEffects() {
            return this.impactEffects;
        }

        public List getImpactFlags() {
            return this.impactFlags;
        }

        public boolean isFundSwapTaxFree() {
            return this.fundSwapTaxFree;
        }

        public boolean isSuccessful() {
            return this.successful;
        }

        public boolean isValid() {
            // errors come from the extras, which are also read on success, so a successful answer
            // with any error entry is still invalid.
            return isSuccessful() && MessageUtils.isEmptyCollection(getErrors());
        }

        public OrderSummary getOrderSummary() {
            return this.orderSummary;
        }

        public String getBalanceNote() {
            return this.balanceNote;
        }

        public static boolean hasData(OrderPreviewResponse orderPreviewResponse) {
            if (orderPreviewResponse == null) {
                return false;
            }
            // True when at least one of the four effect or flag lists exists, even if it is empty;
            // false for null input or when all four fields were empty.
            return (orderPreviewResponse.getImpactEffects() == null && orderPreviewResponse.getImpactFlags() == null && orderPreviewResponse.getEffectsList() == null && orderPreviewResponse.getFlagsList() == null) ? false : true;
        }

        @Override
        public String toString() {
            // Amount, Equity, Margin and Maintenance always print; Position, Comments, Warnings
            // and Errors only when non-empty. The result keeps a trailing ", " and has no closing
            // bracket.
            StringBuilder sb = new StringBuilder("Order Preview Response(");
            sb.append(this.successful ? "OK" : "Failed");
            sb.append(") ");
            sb.append("Amount=");
            sb.append(this.notices);
            sb.append(", ");
            sb.append("Equity=");
            sb.append(this.cautions);
            sb.append(", ");
            sb.append("Margin=");
            sb.append(this.alerts);
            sb.append(", ");
            sb.append("Maintenance=");
            sb.append(this.reports);
            sb.append(", ");
            if (!this.explanations.isEmpty()) {
                sb.append("Position=");
                sb.append(this.explanations);
                sb.append(", ");
            }
            if (!this.comments.isEmpty()) {
                sb.append("Comments=");
                sb.append(this.comments);
                sb.append(", ");
            }
            if (!this.warnings.isEmpty()) {
                sb.append("Warnings=");
                sb.append(this.warnings);
                sb.append(", ");
            }
            if (!this.errors.isEmpty()) {
                sb.append("Errors=");
                sb.append(this.errors);
                sb.append(", ");
            }
            return sb.toString();
        }

        public CashAccounts getAccountData() {
            return this.accountData;
        }
    }

    /**
     * Key and value pair taken from one entry of a ';'-separated field, the two halves split on
     * the U+001E character.
     */
    public static class ImpactEffect {
        // Placeholder for an empty entry in the ';'-separated list
        public static final ImpactEffect EMPTY = new ImpactEffect();
        public String key;
        public String value;

        /**
         * Returns null for an empty field, and a list otherwise. String.split keeps a leading
         * empty piece but drops trailing ones. With a and b as well-formed pairs, ";a" gives
         * [EMPTY, a], "a;;b" gives [a, EMPTY, b] and "a;" gives [a, EMPTY]. "a;b;" gives only [a,
         * b] because the split has two pieces. Malformed entries are left out, so the list can be
         * empty.
         */
        public static List parseEffects(FieldTags.StringField field, ActionContext response) {
            String effects = field.get(response.getBody());
            if (!CoreUtils.isNotEmpty(effects)) {
                return null;
            }
            List effectList = new ArrayList();
            if (effects.contains(";")) {
                String[] splitEffects = effects.split(";");
                if (splitEffects.length == 1 && effects.startsWith(";")) {
                    effectList.add(EMPTY);
                }
                for (String effectStr : splitEffects) {
                    ImpactEffect effectItem = parseEffect(effectStr);
                    if (effectItem != null) {
                        effectList.add(effectItem);
                    }
                }
                if (splitEffects.length == 1 && effects.endsWith(";")) {
                    effectList.add(EMPTY);
                }
            } else {
                ImpactEffect effectItem2 = parseEffect(effects);
                if (effectItem2 != null) {
                    effectList.add(effectItem2);
                }
            }
            return effectList;
        }

        public static List getEffects(ActionContext response) {
            return parseEffects(FieldTags.IMPACT_EFFECTS, response);
        }

        public static ImpactEffect parseEffect(String effectData) {
            if (CoreUtils.isEmpty(effectData)) {
                // An empty entry maps to EMPTY rather than null, so it keeps its place in the
                // list.
                return EMPTY;
            }
            List parts = StringHelper.splitToList(effectData, "\u001E");
            // Anything other than exactly two parts is logged and returns null, and the list
            // builders drop it.
            if (parts.size() == 2) {
                ImpactEffect effect = new ImpactEffect();
                effect.key = (String) parts.get(0);
                effect.value = (String) parts.get(1);
                return effect;
            }
            MessageUtils.logError("Malformed Impact Effect Data in preview message: " + effectData);
            return null;
        }

        public static List getAltEffects(ActionContext response) {
            return parseEffects(FieldTags.ALT_IMPACT_EFFECTS, response);
        }

        public static boolean isEmpty(ImpactEffect findAltProperty) {
            return findAltProperty == null || findAltProperty == EMPTY;
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Same entry format and list rules as ImpactEffect, read from the flag fields.
     */
    public static class ImpactFlag {
        // Placeholder for an empty entry in the ';'-separated list
        public static final ImpactFlag EMPTY = new ImpactFlag();
        public String key;
        public String value;

        public static List getFlags(ActionContext response) {
            return parseFlags(FieldTags.IMPACT_FLAGS, response);
        }

        public static List parseFlags(FieldTags.StringField field, ActionContext response) {
            String flags = field.get(response.getBody());
            if (!CoreUtils.isNotEmpty(flags)) {
                return null;
            }
            List flagList = new ArrayList();
            if (flags.contains(";")) {
                String[] splitFlags = flags.split(";");
                if (splitFlags.length == 1 && flags.startsWith(";")) {
                    flagList.add(EMPTY);
                }
                for (String flagStr : splitFlags) {
                    ImpactFlag flagItem = parseFlag(flagStr);
                    if (flagItem != null) {
                        flagList.add(flagItem);
                    }
                }
                if (splitFlags.length == 1 && flags.endsWith(";")) {
                    flagList.add(EMPTY);
                }
            } else {
                ImpactFlag flagItem2 = parseFlag(flags);
                if (flagItem2 != null) {
                    flagList.add(flagItem2);
                }
            }
            return flagList;
        }

        public static ImpactFlag parseFlag(String flagData) {
            if (CoreUtils.isEmpty(flagData)) {
                return EMPTY;
            }
            List parts = StringHelper.splitToList(flagData, "\u001E");
            if (parts.size() == 2) {
                ImpactFlag flag = new ImpactFlag();
                flag.key = (String) parts.get(0);
                flag.value = (String) parts.get(1);
                return flag;
            }
            MessageUtils.logError("Malformed Impact Flags Data in preview message: " + flagData);
            return null;
        }

        public static List getAltFlags(ActionContext response) {
            return parseFlags(FieldTags.ALT_IMPACT_FLAGS, response);
        }

        public static boolean isEmpty(ImpactFlag findAltProperty) {
            return findAltProperty == null || findAltProperty == EMPTY;
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Holds the two currencies of a currency-impact answer. The "currencies" array must have
     * exactly two entries. On any other count or a parse error, both fields stay null and the
     * constructor does not throw, so callers check isValid.
     */
    public static class ImpactCurrencies {
        public ImpactCurrency first;
        public ImpactCurrency second;

        public ImpactCurrencies(String json) {
            try {
                JSONArray currencies = new JSONObject(json).getJSONArray("currencies");
                if (currencies.length() == 2) {
                    this.first = new ImpactCurrency(currencies.getJSONObject(0));
                    this.second = new ImpactCurrency(currencies.getJSONObject(1));
                    return;
                }
                MessageUtils.logError("Malformed Impact json. Should be 2 currencies. json=" + json);
            } catch (JSONException | NumberFormatException e) {
                MessageUtils.logErrorWithCause("Could not parse OrderPreviewMessageResponse impact data", e);
            }
        }

        public static boolean isValid(ImpactCurrencies impactCurrencies) {
            return impactCurrencies != null && ImpactCurrency.isValid(impactCurrencies.getFirst()) && ImpactCurrency.isValid(impactCurrencies.getSecond());
        }

        public ImpactCurrency getFirst() {
            return this.first;
        }

        public ImpactCurrency getSecond() {
            return this.second;
        }
    }

    public static class ImpactCurrency {
        public String currency;
        public Double current;
        public Double afterTrade;
        public Double afterTradeMin;
        public Double afterTradeMax;

        /**
         * Only "currency" and "current" are required. The after-trade values use optDouble, which
         * gives NaN for a missing key, so absence shows as NaN, not null.
         */
        public ImpactCurrency(JSONObject data) throws JSONException {
            this.currency = data.getString("currency");
            this.current = Double.valueOf(data.getDouble("current"));
            this.afterTrade = Double.valueOf(data.optDouble("after_trade"));
            this.afterTradeMin = Double.valueOf(data.optDouble("after_trade_min"));
            this.afterTradeMax = Double.valueOf(data.optDouble("after_trade_max"));
        }

        public static boolean isPresent(Double value) {
            // Treats both null and NaN as absent, matching the NaN that optDouble yields.
            return value != null && !value.isNaN();
        }

        /**
         * A currency needs a name, a current value, and either a single after-trade value or both
         * range ends. For example, afterTrade NaN with min 10 and max 12 is valid; with only min
         * 10 it is not.
         */
        public static boolean isValid(ImpactCurrency impactCurrency) {
            if (impactCurrency == null || !CoreUtils.isNotEmpty(impactCurrency.getCurrency()) || impactCurrency.getCurrent() == null) {
                return false;
            }
            if (!isPresent(impactCurrency.getAfterTrade())) {
                return isPresent(impactCurrency.getAfterTradeMin()) && isPresent(impactCurrency.getAfterTradeMax());
            }
            return true;
        }

        public Double getAfterTrade() {
            return this.afterTrade;
        }

        public Double getAfterTradeMax() {
            return this.afterTradeMax;
        }

        public Double getAfterTradeMin() {
            return this.afterTradeMin;
        }

        public String getCurrency() {
            return this.currency;
        }

        public Double getCurrent() {
            return this.current;
        }

        public String formatRange(NumberFormat numberFormat) {
            // If both ends format to the same text, only one is shown. For example, 10.001 and
            // 10.004 at two decimals both give "10.00". Otherwise the ends are joined by a tilde
            // and a non-breaking space.
            String minStr = numberFormat.format(this.afterTradeMin);
            String maxStr = numberFormat.format(this.afterTradeMax);
            if (CoreUtils.stringsEqual(minStr, maxStr)) {
                return minStr;
            }
            return minStr + " ~\u00a0" + maxStr;
        }

        public boolean hasRange() {
            // Use this before formatRange, since both ends are read by optDouble and can be NaN.
            return isPresent(this.afterTradeMin) && isPresent(this.afterTradeMax);
        }
    }

    public static class ImpactWarning {
        public String text;
        public String prefix;

        // Accepts "text" or "prefix/text"; the text part must not be empty
        public ImpactWarning(String warning) {
            // A trailing slash is rejected up front because split drops the empty text after it.
            // Without this check, "P/" would split to [P] and pass as plain text.
            if (warning.endsWith("/")) {
                throw new IllegalArgumentException();
            }
            // "/text" gives an empty prefix. More than one slash, as in "a/b/c", leaves text null
            // and is rejected below.
            String[] parts = warning.split("/");
            if (parts.length == 1) {
                this.text = warning;
            } else if (parts.length == 2) {
                this.prefix = parts[0];
                this.text = parts[1];
            }
            if (CoreUtils.isEmpty(this.text)) {
                throw new IllegalArgumentException();
            }
        }

        public String getText() {
            return this.text;
        }
    }
}
