/*
 * Turns an order rules JSON payload into a default order preset, entry defaults (size, cash size,
 * DSZ, time in force, account) and display flags. Along the way it records in invalidFields the
 * codes of fields the payload marks invalid. The constructor reads the "DV" object for the preset
 * and the "D" object for defaults, then the top-level error, display message and "FG" flags.
 * Static helpers build the JSON of a secondary rules request, fold a second OrderRules into a
 * first through merge or applyAttach, and rewrite rules into a limit order. These helpers mutate
 * the target's public fields and preset in place.
 */
package orders;

import account.AllocationDataHolder;
import account.Account;

import control.AllowedFeatures;
import control.Control;
import control.Price;
import control.PriceRule;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;
import utils.MessageUtils;

public class OrderRules
{
    /**
     * Each preset key supplies the JSON key read from "D" (getJsonKey) and a field code (getCode)
     * that parseNumber records on an invalid marker. parseTif marks the same three codes listed
     * for tifKey, and sizeKey and cashSizeKey share code 2.
     */
    public static final OrderPreset.PresetKey tifKey = new OrderPreset.PresetKey("TIF", 8, 14, 15);
    public static final OrderPreset.PresetKey sizeKey = new OrderPreset.PresetKey("SIZE", 2);
    public static final OrderPreset.PresetKey cashSizeKey = new OrderPreset.PresetKey("CASH_SIZE", 2);
    public static final OrderPreset.PresetKey dszKey = new OrderPreset.PresetKey("DSZ", 3);

    /**
     * Default order taken from "DV"; it stays null when the payload has none or parsing fails
     * earlier, which makes isEnabled false.
     */
    public OrderPreset preset;
    /**
     * Field codes marked invalid, kept in first-seen order with duplicates dropped; preset flags
     * and merged or attached rules add to it.
     */
    public Set<Integer> invalidFields = new LinkedHashSet<>();
    /**
     * Set when the DV key is the invalid marker; merge can turn it on but never off.
     */
    public boolean converted;
    public TimeInForce timeInForceValue;
    public String pax;
    public String marketTif;
    public String defaultAccount;
    public boolean hasDifferentDefaultAccount;
    /**
     * Null when absent or unparsable, and Double.MAX_VALUE for either marker (see parseNumber).
     */
    public Double sizeValue;
    public Double cashSize;
    public Double dszValue;
    /**
     * Null when "PMALGO" is missing or JSON null, so merge can tell an unset value from false.
     */
    public Boolean pmAlgo;
    public String strategy;
    public String error;
    public String pn;
    public boolean costReport;
    public String url;
    /** The text of the rules' display message (shown under the order entry field instead of its subtitle). */
    public String infoText;
    /**
     * Null when the payload has no "FG" array, FALSE when the array lacks "BLK", TRUE when "BLK"
     * is present.
     */
    public Boolean blockFlag;
    public boolean clsFlag;
    public boolean scnFlag;
    public boolean pnsFlag;
    public boolean noChildFlag;
    public boolean allocFlag;

    public OrderRules(String json, PriceRule priceRule)
    {
        // An empty payload only logs an error and leaves every field at its default; fromJson
        // returns null in that case instead.
        if (CoreUtils.isNotEmpty(json))
        {
            // A JSONException at any step leaves the fields parsed before it set and the rest at
            // their defaults.
            try
            {
                JSONObject jsonObject = new JSONObject(json);
                // Diagnostic logging here and below runs only while the global pause flag is set.
                if(Control.isGlobalPaused()) {
                    MessageUtils.logInfo("OrderPresets<> json=" + jsonObject);
                }

                JSONObject DVJsonObject = jsonObject.optJSONObject("DV");
                // A payload without a "DV" object is read as an empty one, so no preset is set.
                if (DVJsonObject == null) {
                    DVJsonObject = new JSONObject();
                }
                Iterator<String> iterator = DVJsonObject.keys();

                String key;
                OrderTypeToken presetToken;

                // Only the first key of "DV" is read; it names the preset's order type, and its
                // value holds the preset's settings.
                if(iterator.hasNext()) {
                    key = iterator.next();
                    presetToken = OrderTypeToken.fromName(key);
                    // An unknown type name yields a preset only when the key is the invalid
                    // marker. In that case the preset has no order type, field 16 is marked
                    // invalid and the rules count as converted; any other unknown name leaves the
                    // preset null.
                    if (OrderTypeToken.UNSPECIFIED.equals(presetToken)) {
                        if (OrderPreset.isInvalid(key)) {
                            OrderPreset orderPreset = new OrderPreset();
                            orderPreset.setOrderType(OrderTypeToken.UNSPECIFIED);
                            setPreset(orderPreset);
                            invalidFields.add(Integer.valueOf(16));
                            converted = true;
                        }
                    } else {
                        // getJSONObject throws when the value is not an object, ending parsing
                        // through the catch; a null from create leaves the preset unset.
                        OrderPreset orderPreset = OrderPreset.create(presetToken, DVJsonObject.getJSONObject(key), priceRule);
                        if (orderPreset != null) {
                            setPreset(orderPreset);
                            invalidFields.addAll(orderPreset.getFlags());
                        }
                    }

                    if(Control.isGlobalPaused()) {
                        MessageUtils.logInfo(" invalidFields=" + invalidFields);
                    }
                }

                // As with "DV", a missing "D" object is read as an empty one, so the reads that
                // follow fall back to their defaults.
                JSONObject D_JsonObject = jsonObject.optJSONObject("D");
                if (D_JsonObject == null) {
                    D_JsonObject = new JSONObject();
                }

                // Missing keys fall back: PAX to "5", MKT_TIF and STRATEGY to empty strings.
                timeInForceValue = parseTif(D_JsonObject);
                pax = D_JsonObject.optString("PAX", "5");
                this.marketTif = D_JsonObject.optString("MKT_TIF");

                boolean preferredAccountEnabled = AllowedFeatures.isPreferredAccountEnabled();
                // With the preferred-account feature off, defaultAccount stays null and the
                // different-account flag false whatever the payload holds.
                defaultAccount = preferredAccountEnabled ? D_JsonObject.optString("DEFAULT_ACCT") : null;
                hasDifferentDefaultAccount = preferredAccountEnabled && D_JsonObject.optBoolean("HAS_DIFFERENT_DEFAULT_ACCT");

                sizeValue = parseNumber(D_JsonObject, sizeKey);
                cashSize = parseNumber(D_JsonObject, cashSizeKey);
                dszValue = parseNumber(D_JsonObject, dszKey);

                // getBoolean throws for a value that is neither a boolean nor a "true"/"false"
                // string, which sends parsing to the catch.
                pmAlgo = !D_JsonObject.isNull("PMALGO") ? Boolean.valueOf(D_JsonObject.getBoolean("PMALGO")) : null;
                strategy = D_JsonObject.optString("STRATEGY");

                error = jsonObject.optString("ERR");
                pn = jsonObject.optString("PN");
                // The cost report is on whenever the EU simulation setting is enabled, regardless
                // of the payload.
                costReport = AllowedFeatures.euCostReportSimulationSetting.isEnabled() || jsonObject.optBoolean("COST_REPORT");

                JSONObject jv = jsonObject.optJSONObject("displayMessage");
                if(jv != null){
                    url = jv.optString("url");
                    // url falls back to an empty string but infoText to null, so getInfoText
                    // returns null when "text" is missing.
                    infoText = jv.optString("text", null);
                }

                JSONArray fjv = jsonObject.optJSONArray("FG");

                if(Control.isGlobalPaused()) {
                    MessageUtils.logInfo(" FLAGS=" + fjv);
                }
                if (fjv != null)
                {
                    // Having an FG array at all moves blockFlag from null to FALSE before the
                    // scan.
                    this.blockFlag = Boolean.FALSE;
                    // Scanning from last to first is harmless: each match only switches a flag on,
                    // and unrecognised strings are ignored.
                    for (int k = fjv.length() - 1; k >= 0; k--)
                    {
                        String s = fjv.getString(k);
                        if (CoreUtils.stringsEqual(s, "BLK")){
                            this.blockFlag = Boolean.TRUE;
                            continue;
                        }
                        if (CoreUtils.stringsEqual(s, "CLS")){
                            this.clsFlag = true;
                            continue;
                        }
                        if (CoreUtils.stringsEqual(s, "SCN")){
                            this.scnFlag = true;
                            continue;
                        }
                        if (CoreUtils.stringsEqual(s, "PNS")){
                            this.pnsFlag = true;
                            continue;
                        }
                        if (CoreUtils.stringsEqual(s, "NOCHILD")){
                            this.noChildFlag = true;
                            continue;
                        }
                        if (CoreUtils.stringsEqual(s, "ALLOC")) {
                            this.allocFlag = true;
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                MessageUtils.logError("Could not parse json payload (8082) from OrderRulesResponse message.");
            }
        }
        else {
            MessageUtils.logError("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
        }
    }


    /**
     * Leaves the key absent for a null value, so a request carries only what the caller supplied.
     */
    public static void putIfNotNull(JSONObject object, String key, Object value)
        throws JSONException
    {
        if (value != null) {
            object.put(key, value);
        }
    }

    /**
     * Needs the response's order type cache to contain an OrderType equal to one built from the
     * limit key; otherwise it logs a warning and leaves the rules untouched.
     */
    public static void convertToDefaultLimitOrderWithInitialPrice(OrderRules orderRules, Double initialPrice, OrderRulesResponse response)
    {
        if (orderRules == null) {
            return;
        }
        OrderTypeToken orderTypeToken = OrderTypeToken.LIMIT;
        String key = orderTypeToken.getKey();
        AbstractCollection<OrderType> orderTypeCache = response.getOrderTypeCache(true);

        if (!orderTypeCache.contains(new OrderType(key)))
        {
            MessageUtils.logWarning(String.format("OrderPresets.convertToDefaultLimitOrderWithInitialPrice->%s failed, %s is NOT supported(%s)", new Object[] { initialPrice, key, orderTypeCache }));
            return;
        }

        // Without a preset, only the error and the time in force change.
        OrderPreset preset = orderRules.getPreset();
        if (preset != null)
        {
            preset.setOrderType(orderTypeToken);
            preset.setLimitPrice(initialPrice);
        }
        // The error is cleared to an empty string, not null, even when there is no preset.
        orderRules.setError("");
        // Only the default day TIF becomes an explicit DAY; any other TIF stays as it was.
        if (TimeInForce.DAY_DEFAULT.equals(orderRules.getTif())) {
            orderRules.setTif(TimeInForce.DAY);
        }
    }

    /**
     * Returns null for an empty payload rather than building rules that would only log an error.
     */
    public static OrderRules fromJson(String json, PriceRule priceRule)
    {
        if (CoreUtils.isEmpty(json)) {
            return null;
        }
        return new OrderRules(json, priceRule);
    }

    /**
     * Builds {"D": {size, cash size, DSZ, TIF}, "DV": {orderTypeKey: {...}}}, using the same D
     * keys the constructor reads; null arguments are left out. Returns null if a JSONException
     * occurs.
     */
    public static JSONObject buildSecondaryRequest(PriceRule priceRule, OrderRulesType orderRulesType, boolean excludePrices,
            Object sizeValue, Object cashSizeValue, Object dszValue, String orderTypeKey, Object limitPrice, Object stopPrice,
            Object trailingTrigger, Object roaValue, Object trailingAmount, Object tifValue, Object orthValue, Object trailingUnit,
            String stopLossOrderType, Object stopLossStopPrice, Object stopLossLimitPrice)
    {
        try
        {
            JSONObject jsonObject1 = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();
            putIfNotNull(jsonObject2, sizeKey.getJsonKey(), sizeValue);
            putIfNotNull(jsonObject2, cashSizeKey.getJsonKey(), cashSizeValue);
            putIfNotNull(jsonObject2, dszKey.getJsonKey(), dszValue);
            putIfNotNull(jsonObject2, tifKey.getJsonKey(), tifValue);
            jsonObject1.put("D", jsonObject2);

            JSONObject jsonObject3 = new JSONObject();
            JSONObject jsonObject4 = new JSONObject();
            // excludePrices drops the limit, stop, ROA and trailing entries, but ORTH is still
            // sent.
            if (!excludePrices)
            {
                // Double limit, stop and trailing trigger values are formatted by the price rule
                // (see convertValue); ROA, trailing amount and trailing unit are sent as given.
                putIfNotNull(jsonObject4, OrderPreset.LIMIT_PRESET.getJsonKey(), convertValue(priceRule, limitPrice));
                putIfNotNull(jsonObject4, OrderPreset.STOP_PRESET.getJsonKey(), convertValue(priceRule, stopPrice));
                putIfNotNull(jsonObject4, OrderPreset.ROA_PRESET.getJsonKey(), roaValue);
                putIfNotNull(jsonObject4, OrderPreset.TRAILING_AMOUNT_PRESET.getJsonKey(), trailingAmount);
                putIfNotNull(jsonObject4, OrderPreset.TRAILING_UNIT_PRESET.getJsonKey(), trailingUnit);
                putIfNotNull(jsonObject4, OrderPreset.TRAILING_TRIGGER_PRESET.getJsonKey(), convertValue(priceRule, trailingTrigger));
            }
            putIfNotNull(jsonObject4, "ORTH", orthValue);

            // A bracket gets both a profit taker (PTOD, holding an empty limit entry) and a stop
            // loss (SLOD).
            if ((orderRulesType == OrderRulesType.ATTACH_PROFIT_TAKER) || (orderRulesType == OrderRulesType.ATTACH_BRACKET))
            {
                JSONObject profitTakerJson = new JSONObject();
                profitTakerJson.put(OrderTypeToken.LIMIT.getApiName(), new JSONObject());
                jsonObject4.put("PTOD", profitTakerJson);
            }
            if ((orderRulesType == OrderRulesType.ATTACH_STOP_LOSS) || (orderRulesType == OrderRulesType.ATTACH_BRACKET))
            {
                // Without a stop-loss order type, SLOD becomes {"invalid": {}} and the stop-loss
                // prices are not sent.
                String stopLossKey = "invalid";
                JSONObject stopLossJson = new JSONObject();
                if (stopLossOrderType != null)
                {
                    stopLossKey = stopLossOrderType;

                    putIfNotNull(stopLossJson, OrderPreset.LIMIT_PRESET.getJsonKey(), convertValue(priceRule, stopLossLimitPrice));
                    putIfNotNull(stopLossJson, OrderPreset.STOP_PRESET.getJsonKey(), convertValue(priceRule, stopLossStopPrice));
                }
                JSONObject jsonObject7 = new JSONObject();
                jsonObject7.put(stopLossKey, stopLossJson);
                jsonObject4.put("SLOD", jsonObject7);
            }
            jsonObject3.put(orderTypeKey, jsonObject4);
            jsonObject1.put("DV", jsonObject3);

            return jsonObject1;
        }
        catch (JSONException e)
        {
            MessageUtils.logError("Could not create secondary order rules request");
        }
        return null;
    }

    /**
     * Converts only a Double when a price rule is given. For example, 101.5 becomes
     * priceRule.toPriceOrNull(101.5).formatPlain(). A Double the rule cannot map, or a value of
     * any other type, comes back unchanged.
     */
    public static Object convertValue(PriceRule priceRule, Object value)
    {
        if ((priceRule != null) && (value != null) && ((value instanceof Double)))
        {
            Price priceOrNull = priceRule.toPriceOrNull((Double) value);
            if (priceOrNull != null) {
                return priceOrNull.formatPlain();
            }
        }
        return value;
    }


    /**
     * Profit-taker fallback used by applyAttach: a preset with only the limit order type set.
     */
    public static OrderPreset createLimitPreset()
    {
        OrderPreset preset = new OrderPreset();
        preset.setOrderType(OrderTypeToken.LIMIT);
        return preset;
    }

    /**
     * Stop-loss fallback used by applyAttach: no order type plus flag 11, which applyAttach then
     * copies into the target's invalid fields.
     */
    public static OrderPreset createMarketPreset()
    {
        OrderPreset preset = new OrderPreset();
        preset.setOrderType(OrderTypeToken.UNSPECIFIED);
        preset.getFlags().add(Integer.valueOf(11));
        return preset;
    }

    /**
     * Attaches the source's profit taker or stop loss to the target preset. When the source has
     * none, it falls back to createLimitPreset or createMarketPreset; other rules types attach
     * nothing. Without a target preset nothing is attached, but the target's error is still
     * replaced by the source's, even by null.
     */
    public static void applyAttach(OrderRulesType orderRulesType, OrderRules target, OrderRules source)
    {
        if ((target == null) || (source == null)) {
            return;
        }
        OrderPreset orderPreset1 = target.getPreset();
        if (orderPreset1 != null)
        {
            OrderPreset orderPreset2 = source.getPreset();

            OrderPreset attachedPreset;

            if (OrderRulesType.ATTACH_PROFIT_TAKER == orderRulesType)
            {
                attachedPreset = null;
                if (orderPreset2 != null) {
                    attachedPreset = orderPreset2.getProfitTaker();
                }
                orderPreset1.setProfitTaker(attachedPreset == null ? createLimitPreset() : attachedPreset);
            }
            else if (OrderRulesType.ATTACH_STOP_LOSS == orderRulesType)
            {
                attachedPreset = null;
                if (orderPreset2 != null) {
                    attachedPreset = orderPreset2.getStopLoss();
                }
                orderPreset1.setStopLoss(attachedPreset == null ? createMarketPreset() : attachedPreset);
            }

            // The target preset's own flags are added here, not the attached preset's.
            target.getInvalidFields().addAll(orderPreset1.getFlags());
        }
        target.setError(source.getError());
    }

    /**
     * Overlays the source on the target: each non-null source value replaces the target's. Pax,
     * default account, strategy, display message and FG flags keep the target's values, while the
     * error always comes from the source.
     */
    public static void merge(OrderRules target, OrderRules source)
    {
        if ((target == null) || (source == null)) {
            return;
        }
        if (source.getSizeValue() != null) {
            target.setSizeValue(source.getSizeValue());
        }
        if (source.getCashSize() != null) {
            target.setCashSize(source.getCashSize());
        }
        if (source.getTif() != null) {
            target.setTif(source.getTif());
        }
        if (source.getDszValue() != null) {
            target.setDszValue(source.getDszValue());
        }
        if (source.getPmAlgo() != null) {
            target.setPmAlgo(source.getPmAlgo());
        }
        if (source.isConverted()) {
            target.setConverted(true);
        }
        OrderPreset orderPreset1 = target.getPreset();
        OrderPreset orderPreset2 = source.getPreset();
        // If both rules have presets, non-null source values overlay the target's field by field.
        // If only the target has one, it loses its order type (UNSPECIFIED). If the target has
        // none, it adopts the source's preset object itself, which may be null.
        if (orderPreset1 != null)
        {
            if (orderPreset2 != null)
            {
                if (orderPreset2.getOrderType() != null) {
                    orderPreset1.setOrderType(orderPreset2.getOrderType());
                }
                if (orderPreset2.getLimitPrice() != null) {
                    orderPreset1.setLimitPrice(orderPreset2.getLimitPrice());
                }
                if (orderPreset2.getProfitDistance() != null) {
                    orderPreset1.setProfitDistance(orderPreset2.getProfitDistance());
                }
                if (orderPreset2.getStopDistance() != null) {
                    orderPreset1.setStopDistance(orderPreset2.getStopDistance());
                }
                if (orderPreset2.getTrailingAmount() != null) {
                    orderPreset1.setTrailingAmount(orderPreset2.getTrailingAmount());
                }
                if (orderPreset2.getTrailingUnit() != null) {
                    orderPreset1.setTrailingUnit(orderPreset2.getTrailingUnit());
                }
                if (orderPreset2.getTrailingOffset() != null) {
                    orderPreset1.setTrailingOffset(orderPreset2.getTrailingOffset());
                }
                if (orderPreset2.getTrailingTrigger() != null) {
                    orderPreset1.setTrailingTrigger(orderPreset2.getTrailingTrigger());
                }
            }
            else
            {
                orderPreset1.setOrderType(OrderTypeToken.UNSPECIFIED);
            }
        }
        else {
            target.setPreset(orderPreset2);
        }
        // The source preset's flags are added whenever the source has a preset.
        if (orderPreset2 != null) {
            target.getInvalidFields().addAll(orderPreset2.getFlags());
        }
        target.setError(source.getError());
    }


    // invalid and empty values are both reported as Double.MAX_VALUE
    public final Double parseNumber(JSONObject object, OrderPreset.PresetKey presetKey)
    {
        // A missing key or empty string gives null, "250" gives 250.0, and a string that is
        // neither marker nor a number gives null.
        String s = object.optString(presetKey.getJsonKey());
        if (CoreUtils.isEmpty(s)) {
            return null;
        }
        // Only the invalid marker, not the empty one, records the key's code in invalidFields.
        if (OrderPreset.isInvalid(s))
        {
            this.invalidFields.add(presetKey.getCode());
            return Double.valueOf(1.7976931348623157E+308D);
        }
        if (OrderPreset.isEmpty(s)) {
            return Double.valueOf(1.7976931348623157E+308D);
        }
        try
        {
            double d = Double.parseDouble(s);
            return Double.valueOf(d);
        }
        catch (NumberFormatException e) {}
        return null;
    }

    /**
     * The invalid marker marks all three TIF codes and falls back to DAY_DEFAULT; the empty marker
     * falls back without marking; anything else goes to TimeInForce.fromString with false.
     */
    public TimeInForce parseTif(JSONObject object)
    {
        String s = object.optString(tifKey.getJsonKey());
        if (OrderPreset.isInvalid(s))
        {
            this.invalidFields.add(Integer.valueOf(8));
            this.invalidFields.add(Integer.valueOf(14));
            this.invalidFields.add(Integer.valueOf(15));
            return TimeInForce.DAY_DEFAULT;
        }
        if (OrderPreset.isEmpty(s)) {
            return TimeInForce.DAY_DEFAULT;
        }
        return TimeInForce.fromString(s, false);
    }

    public String getInfoText()
    {
        return this.infoText;
    }

    /** The rules carry a default order (the "DV" preset) for the entry to apply. */
    public boolean isEnabled()
    {
        return this.preset != null;
    }

    /**
     * Both text getters pass the raw payload strings through CoreUtils.sanitize.
     */
    public String getPaxText()
    {
        return CoreUtils.sanitize(this.pax);
    }

    public String getPnText()
    {
        return CoreUtils.sanitize(this.pn);
    }

    public void setConverted(boolean converted)
    {
        this.converted = converted;
    }

    public boolean isConverted()
    {
        return this.converted;
    }

    public Double getSizeValue()
    {
        return this.sizeValue;
    }

    public void setSizeValue(Double sizeValue)
    {
        this.sizeValue = sizeValue;
    }

    public boolean isClsFlag()
    {
        return this.clsFlag;
    }

    public boolean isPnsFlag()
    {
        return this.pnsFlag;
    }

    public boolean isScnFlag()
    {
        return this.scnFlag;
    }

    public TimeInForce getTif()
    {
        return this.timeInForceValue;
    }

    public void setTif(TimeInForce timeInForce)
    {
        this.timeInForceValue = timeInForce;
    }

    public Boolean getPmAlgo()
    {
        return this.pmAlgo;
    }

    public void setPmAlgo(Boolean pmAlgo)
    {
        this.pmAlgo = pmAlgo;
    }

    public boolean isNoChildFlag()
    {
        return this.noChildFlag;
    }

    public Double getCashSize()
    {
        return this.cashSize;
    }

    public void setCashSize(Double cashSize)
    {
        this.cashSize = cashSize;
    }

    /**
     * Looks the default account up by id or name; returns null when none was given or the
     * preferred-account feature was off at parse time.
     */
    public Account getAllocationData() {
        String acct = defaultAccount;
        if (CoreUtils.isEmpty(acct)) {
            return null;
        }
        return AllocationDataHolder.findAccountByIdOrName(acct);
    }

    public OrderPreset getPreset()
    {
        return this.preset;
    }

    public void setPreset(OrderPreset preset)
    {
        this.preset = preset;
    }

    public boolean isDefaultAccountDifferent()
    {
        return this.hasDifferentDefaultAccount;
    }

    public boolean isAllocFlag()
    {
        return this.allocFlag;
    }

    public String getUrl()
    {
        return this.url;
    }

    public Double getDszValue()
    {
        return this.dszValue;
    }

    public void setDszValue(Double dszValue)
    {
        this.dszValue = dszValue;
    }

    public String getError()
    {
        return this.error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getStrategy()
    {
        return this.strategy;
    }

    /**
     * Returns the live set, which merge and applyAttach add to directly.
     */
    public Set<Integer> getInvalidFields()
    {
        return this.invalidFields;
    }

    public Boolean getBlockFlag()
    {
        return this.blockFlag;
    }

    public boolean isCostReport()
    {
        return this.costReport;
    }

    /** The rules offer the EU cost report (the cost report flag). */
    public boolean isAvailable()
    {
        return isCostReport();
    }

    public String getMarketTif()
    {
        return this.marketTif;
    }


}
