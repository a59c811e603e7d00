/*
 * Holds reference data for one instrument per contract: bond terms, identifiers, exchange details,
 * flags and two JSON objects, on top of the state kept by AccountState. forSession hands out one
 * shared instance per ContractDescriptor, creating it on first request. Incoming ApiMessage
 * updates go through applyUpdates. For each tag present, it reports the old and new value to a
 * MarketDataChanges collector and then stores the new value, so the change set is built from the
 * state before the update. reset and newUpdateBuilder clear chosen fields. The getters expose the
 * stored values, and getAsxProduct returns fixed sample JSON while useSampleData is set.
 */
package control;

import com.connection.fix.FixUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.flags.MarketDataField;
import app.contract2.ContractDescriptor;
import fix.tag.FieldTags;
import fix.tag.FieldTags.BoolField;
import fix.tag.FieldTags.IntField;
import fix.tag.FieldTags.StringField;
import text.CoreUtils;
import utils.Logger;
import fix.message.ApiMessage;

/**
 * Overrides applyUpdates, reset and newUpdateBuilder, and each calls the superclass version first.
 * getEffectiveAlias uses the superclass version only as a fallback.
 */
public class InstrumentSettings extends AccountState {

    /**
     * Registry of shared instances keyed by ContractDescriptor. The map is synchronized, and
     * forSession also locks on it so that the second lookup and the insert happen as one step.
     */
    public static final Map instances = Collections.synchronizedMap(new HashMap());
    /**
     * Global switch read by getAsxProduct. While it is true, every instance returns the sample
     * JSON instead of its own asxProduct.
     */
    public static boolean useSampleData = false;
    public Boolean cashSettled;
    public Boolean rollable;
    public String rating;
    public String sector;
    public String isin;
    public String cusip;
    public String symbol2;
    public String displayName2;
    public Boolean enabled;
    public String currency;
    /**
     * Set only from a non-empty semicolon-separated tag in applyUpdates, so it stays null until
     * such a tag arrives.
     */
    public String tokens[];
    public String bondType;
    public String exchange;
    /**
     * Boxed, so null means no lot size has been received, which the primitive dayCount cannot
     * express.
     */
    public Integer lotSize;
    public Boolean available;
    public JSONObject asxProduct;
    public JSONObject bondData;
    public String couponRate;
    public String maturityDate;
    public String description;
    public String faceValue;
    /**
     * Primitive, so it reads 0 until a day-count update arrives, and "unset" cannot be told apart
     * from zero.
     */
    public int dayCount;
    public String unit;
    public int sortOrder;
    public String frequency;
    public String nominal;
    public String reference;
    public Boolean amortising;
    public Boolean callable;
    public Boolean tradable;
    public String securityId;
    public String tradeCode;
    /**
     * Built in applyUpdates by splitting one tag value on FixUtils.recordSeparator.
     */
    public String components[];
    public String venue;
    public String issuer;
    public String name;

    public InstrumentSettings(ContractDescriptor contractDescriptor) {
        super(contractDescriptor);

        // Starts at the same Integer.MAX_VALUE that applyUpdates treats as "no sort order in the
        // message". An instance that never received one reports that value from getSortOrder.
        this.sortOrder = Integer.MAX_VALUE;
    }

    /**
     * Returns the shared instance for a contract, creating it on first use. The unlocked get is
     * the fast path. The second get inside the lock stops two threads that both missed from each
     * creating and storing a different instance, so every caller with an equal descriptor gets the
     * same object.
     */
    public static InstrumentSettings forSession(ContractDescriptor contractDescriptor) {
        InstrumentSettings controller = (InstrumentSettings) instances.get(contractDescriptor);

        if (controller == null) {
            synchronized (instances) {
                controller = (InstrumentSettings) instances.get(contractDescriptor);

                if (controller == null) {
                    controller = new InstrumentSettings(contractDescriptor);
                    instances.put(contractDescriptor, controller);
                }
            }
        }

        return controller;
    }

    /**
     * Parses a fixed literal into a new JSONObject on each call, so a caller that changes the
     * result does not affect later calls. Returns null if parsing throws.
     */
    public static JSONObject sampleProductJson() {
        try {
            return new JSONObject("{\"economic_value_rule_name\":\"aussie90DayBill\",\"approximation_multiplier\":\"2465\",\"settlement_method\":\"Cash\"}");
        } catch (JSONException e) {
            return null;
        }
    }

    public String[] getComponents() {
        return this.components;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    @Override
    public void applyUpdates(ApiMessage update, MarketDataChanges cb) {
        // The superclass applies its own fields first, so its entries come before the ones added
        // below in the change set.
        super.applyUpdates(update, cb);
        // Each block below reads one tag, and null means the tag is absent from the message, in
        // which case neither the field nor the change set is touched. When the tag is present,
        // addChange receives the old value before the field is overwritten, so the collector sees
        // the transition.
        StringField field = FieldTags.REFERENCE;
        String value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId617, this.reference, value);
            this.reference = value;
        }

        field = FieldTags.BOND_DATA;
        value = field.value(update);
        if (value != null) {
            try {
                // The tag carries JSON text. If parsing fails, the error is logged, bondData keeps
                // its previous value and no change is reported.
                JSONObject jsonObject = new JSONObject(value);
                cb.addChange(field.key(), MarketDataField.FieldId171, this.bondData, jsonObject);
                this.bondData = jsonObject;
            } catch (JSONException e) {
                Logger.logError("Invalid Bond Data JSON: " + e.getMessage());
            }
        }

        field = FieldTags.COUPON_RATE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId167, this.couponRate, value);
            this.couponRate = value;
        }

        field = FieldTags.MATURITY_DATE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId169, this.maturityDate, value);
            this.maturityDate = value;
        }

        field = FieldTags.DESCRIPTION;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId166, this.description, value);
            this.description = value;
        }

        field = FieldTags.FREQUENCY;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId170, this.frequency, value);
            this.frequency = value;
        }

        field = FieldTags.FACE_VALUE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId165, this.faceValue, value);
            this.faceValue = value;
        }

        field = FieldTags.NOMINAL;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId168, this.nominal, value);
            this.nominal = value;
        }

        field = FieldTags.UNIT;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId60, this.unit, value);
            this.unit = value;
        }

        // Integer.MAX_VALUE marks an absent value
        IntField intField = FieldTags.SORT_ORDER;
        int intValue = intField.intValue(update);
        if (intValue != Integer.MAX_VALUE) {
            cb.addChange(intField.key(), MarketDataField.FieldId46, this.sortOrder, intValue);
            this.sortOrder = intValue;
        }

        IntField intFieldNullable = FieldTags.DAY_COUNT;
        // Read through the nullable accessor and then unboxed into the primitive field. Before the
        // first update, the old value passed to addChange is therefore 0 rather than null.
        Integer wintValue = intFieldNullable.value(update);
        if (wintValue != null) {
            cb.addChange(intFieldNullable.key(), MarketDataField.FieldId53, this.dayCount, wintValue);
            this.dayCount = wintValue;
        }


        BoolField boolField = FieldTags.ROLLABLE;
        Boolean boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId424, this.rollable, boolValue);
            this.rollable = boolValue;
        }

        boolField = FieldTags.CASH_SETTLED;
        boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId426, this.cashSettled, boolValue);
            this.cashSettled = boolValue;
        }

        boolField = FieldTags.AMORTISING;
        boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId451, this.amortising, boolValue);
            this.amortising = boolValue;
        }

        boolField = FieldTags.CALLABLE;
        boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId453, this.callable, boolValue);
            this.callable = boolValue;
        }

        field = FieldTags.ISIN;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId448, this.isin, value);
            this.isin = value;
        }

        field = FieldTags.CUSIP;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId450, this.cusip, value);
            this.cusip = value;
        }

        field = FieldTags.ISSUER;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId470, this.issuer, value);
            this.issuer = value;
        }

        field = FieldTags.DISPLAY_NAME2;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId478, this.displayName2, value);
            this.displayName2 = value;
        }

        boolField = FieldTags.ENABLED;
        boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId578, this.enabled, boolValue);
            this.enabled = boolValue;
        }

        field = FieldTags.CURRENCY;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId471, this.currency, value);
            this.currency = value;
        }

        field = FieldTags.ASX_PRODUCT;
        value = field.value(update);
        if (value != null) {
            try {
                // Same parse-or-log handling as bond data, except that the log line also includes
                // the raw text that failed to parse.
                JSONObject jsonObject = new JSONObject(value);
                cb.addChange(field.key(), MarketDataField.FieldId1, this.asxProduct, jsonObject);
                this.asxProduct = jsonObject;
            } catch (JSONException e) {
                Logger.logError("Invalid ASX Product JSON: " + e.getMessage() + ": " + value);
            }
        }

        field = FieldTags.TOKENS;
        value = field.value(update);
        // Only a non-empty value replaces the tokens, so an empty string leaves the previous array
        // in place. The plain string tags above store an empty value as is. split treats ";" as a
        // regex and drops trailing empty entries: "A;B;" gives ["A","B"].
        String[] tokens = null;
        if (CoreUtils.isNotEmpty(value)) {
            tokens = value.split(";");
            cb.addChange(field.key(), MarketDataField.FieldId472, this.tokens, tokens);
            this.tokens = tokens;
        }

        field = FieldTags.BOND_TYPE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId476, this.bondType, value);
            this.bondType = value;
        }

        field = FieldTags.EXCHANGE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId474, this.exchange, value);
            this.exchange = value;
        }

        field = FieldTags.SYMBOL2;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId475, this.symbol2, value);
            this.symbol2 = value;
        }

        field = FieldTags.RATING;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId479, this.rating, value);
            this.rating = value;
        }

        field = FieldTags.SECTOR;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId480, this.sector, value);
            this.sector = value;
        }

        boolField = FieldTags.AVAILABLE;
        boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId184, this.available, boolValue);
            this.available = boolValue;
        }

        intFieldNullable = FieldTags.LOT_SIZE;
        wintValue = intFieldNullable.value(update);
        if (wintValue != null) {
            cb.addChange(intFieldNullable.key(), MarketDataField.FieldId469, this.lotSize, wintValue);
            this.lotSize = wintValue;
        }

        field = FieldTags.COMPONENTS;
        value = field.value(update);
        if (value != null) {
            // The list arrives as one string joined by FixUtils.recordSeparator. split takes that
            // separator as a regex pattern and drops trailing empty entries. Unlike tokens, an
            // empty value is accepted here and yields a one-element array holding the empty
            // string.
            String [] componentList = value.split(FixUtils.recordSeparator);
            cb.addChange(field.key(), MarketDataField.FieldId183, this.components, componentList);
            this.components = componentList;
        }

        field = FieldTags.NAME;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId466, this.name, value);
            this.name = value;
        }

        field = FieldTags.SECURITY_ID;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId467, this.securityId, value);
            this.securityId = value;
        }

        field = FieldTags.TRADE_CODE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId468, this.tradeCode, value);
            this.tradeCode = value;
        }

        boolField = FieldTags.TRADABLE;
        boolValue = boolField.value(update);
        if (boolValue != null) {
            cb.addChange(boolField.key(), MarketDataField.FieldId590, this.tradable, boolValue);
            this.tradable = boolValue;
        }

        field = FieldTags.VENUE;
        value = field.value(update);
        if (value != null) {
            cb.addChange(field.key(), MarketDataField.FieldId591, this.venue, value);
            this.venue = value;
        }

    }

    public String getSymbol2() {
        return this.symbol2;
    }

    /**
     * While useSampleData is set, returns a fresh sample object on each call. Otherwise it returns
     * the last ASX product that parsed successfully, which may be null.
     */
    public JSONObject getAsxProduct() {
        return useSampleData ? sampleProductJson() : this.asxProduct;
    }

    public JSONObject getBondData() {
        return this.bondData;
    }

    public String getMaturityDate() {
        return this.maturityDate;
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * Treats an unknown value as available: null or TRUE gives true, and only an explicit FALSE
     * gives false.
     */
    public Boolean getAvailable() {
        return this.available == null || this.available != false;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDisplayName2() {
        return this.displayName2;
    }

    public Boolean getCashSettled() {
        return this.cashSettled;
    }

    public String getExchange() {
        return this.exchange;
    }

    public String getBondType() {
        return this.bondType;
    }

    public String getReference() {
        return this.reference;
    }

    public Boolean getRollable() {
        return this.rollable;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public String getRating() {
        return this.rating;
    }

    /**
     * With forUpdate set, clears the fields listed below so the next update reports null as their
     * old value. Fields not listed, such as couponRate, maturityDate, name, sortOrder and
     * dayCount, keep their values. With forUpdate false, only the superclass reset runs.
     */
    @Override
    public void reset(boolean forUpdate) {
        super.reset(forUpdate);
        if (forUpdate) {
            this.bondData = null;
            this.frequency = null;
            this.nominal = null;
            this.isin = null;
            this.cusip = null;
            this.issuer = null;
            this.currency = null;
            this.asxProduct = null;
            this.displayName2 = null;
            this.enabled = null;
            this.tokens = null;
            this.bondType = null;
            this.exchange = null;
            this.symbol2 = null;
            this.rating = null;
            this.sector = null;
            this.available = null;
            this.lotSize = null;
            this.components = null;
            this.tradable = null;
            this.venue = null;
            this.reference = null;
        }

    }

    public String getSector() {
        return this.sector;
    }

    /**
     * Starts from the superclass builder and adds a removal entry (new value null) for each of
     * isin, cusip, sector and rating that holds a non-empty value. Each of these four is then set
     * to null whether or not an entry was added. One call thus returns the change set and also
     * leaves the fields cleared, so a later applyUpdates sees null as their old value.
     */
    @Override
    public MarketDataChanges newUpdateBuilder() {
        MarketDataChanges cb = super.newUpdateBuilder();
        StringField field;
        if (CoreUtils.isNotEmpty(this.isin)) {
            field = FieldTags.ISIN;
            cb.addChange(field.key(), MarketDataField.FieldId448, this.isin, null);
        }

        this.isin = null;
        if (CoreUtils.isNotEmpty(this.cusip)) {
            field = FieldTags.CUSIP;
            cb.addChange(field.key(), MarketDataField.FieldId450, this.cusip, null);
        }

        this.cusip = null;
        if (CoreUtils.isNotEmpty(this.sector)) {
            field = FieldTags.SECTOR;
            cb.addChange(field.key(), MarketDataField.FieldId480, this.sector, null);
        }

        this.sector = null;
        if (CoreUtils.isNotEmpty(this.rating)) {
            field = FieldTags.RATING;
            cb.addChange(field.key(), MarketDataField.FieldId479, this.rating, null);
        }

        this.rating = null;
        return cb;
    }

    public String getVenue() {
        return this.venue;
    }

    public Integer getLotSize() {
        return this.lotSize;
    }

    public String getIsin() {
        return this.isin;
    }

    public String getCusip() {
        return this.cusip;
    }

    public String getFrequency() {
        return this.frequency;
    }

    public String getSecurityId() {
        return this.securityId;
    }

    public String getTradeCode() {
        return this.tradeCode;
    }

    public String getFaceValue() {
        return this.faceValue;
    }

    /**
     * Looks up a top-level string through getAsxProduct, so the sample JSON is used while
     * useSampleData is set. A missing product, a missing key or a value that getString rejects all
     * give null.
     */
    public String getJsonString(String key) {
        JSONObject productJson = this.getAsxProduct();
        if (productJson == null) return null;
        try {
            return productJson.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Walks bondData, not the ASX product, treating every key except the last as the name of a
     * nested object and reading the last as a string. For keys ("terms","coupon","rate") it
     * descends into terms, then coupon, then returns rate. At least one key is required, since the
     * last one is read by index. A missing level or a wrong type at any step yields null.
     */
    public String getNestedString(String... keys) {
        JSONObject productJson = this.bondData;
        if (productJson == null) return null;
        String lastKey = keys[keys.length - 1];
        try {
            if (keys.length > 1) {
                for (int i = 0; i < keys.length - 1; i++) {
                    String jsonPath = keys[i];
                    productJson = productJson.getJSONObject(jsonPath);
                }
            }

            return productJson.getString(lastKey);
        } catch(JSONException e) {
            return null;
        }
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public String getName() {
        return this.name;
    }

    public String[] getTokens() {
        return this.tokens;
    }

    /**
     * A non-empty displayName2 takes precedence. Otherwise the alias is whatever the superclass
     * computes.
     */
    @Override
    public String getEffectiveAlias() {
        if (CoreUtils.isNotEmpty(this.getDisplayName2())) return this.getDisplayName2();

        return super.getEffectiveAlias();
    }

    public int getDayCount() {
        return this.dayCount;
    }

    public Boolean getTradable() {
        return this.tradable;
    }

    public String getNominal() {
        return this.nominal;
    }

    public Boolean getAmortising() {
        return this.amortising;
    }

    public Boolean getCallable() {
        return this.callable;
    }
}
