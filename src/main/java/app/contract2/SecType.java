/*
 * Defines security types as a fixed set of shared instances, each keyed by a short code and
 * carrying a display name and optional labels. Every constructor registers its instance in byCode,
 * and fromCode reads that map to turn codes back into instances, falling back to UNKNOWN. The
 * static block then builds the named lists that the membership checks consult; some lists depend
 * on build flags and feature settings read at class load. Most type tests compare identity with
 * the constants, so they rely on fromCode returning those same registered objects.
 */
package app.contract2;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import res.StringIds2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import app.compat.AndroidResources;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.DebugSettings;
import utils.FeaturesHelper;
import utils.MessageUtils;

public class SecType {
   /**
    * Read here only by isFlagSet, which ignores it unless debug settings are enabled.
    */
   public static final AtomicBoolean sharedFlag = new AtomicBoolean();
   // Every instance registers itself here under its code.
   public static final Map byCode = new Hashtable();
   /**
    * Built with the two-argument constructor, so its custom label is "Unknown". fromCode returns
    * it for empty and unregistered codes.
    */
   public static final SecType UNKNOWN = new SecType("UNK", "Unknown");
   public static final SecType STOCK = new SecType("STK", "Stock", UiStrings.get(UiStrings.STOCK_LABEL), UiStrings.get(UiStrings.STOCK_ALT_LABEL));
   /**
    * These constants are assigned in the static block below rather than inline. Until that block
    * has run they hold null, which is why the alias fields are declared after it.
    */
   public static final SecType FUTURES;
   public static final SecType OPTIONS;
   public static final SecType INDEX;
   public static final SecType FUTURES_OPTIONS;
   public static final SecType WARRANT;
   public static final SecType FOREX;
   public static final SecType BAG;
   public static final SecType IOPT;
   public static final SecType CFD;
   public static final SecType COMMODITY;
   public static final SecType BOND;
   public static final SecType BILL;
   public static final SecType FIXED;
   public static final SecType FUND;
   public static final SecType PHYSICAL_STANDARD;
   public static final SecType PHYSICAL_INSTANCE;
   public static final SecType FORWARD;
   public static final SecType INT_BAG;
   public static final SecType SBL;
   public static final SecType CRYPTO;
   public static final SecType EVENT_CONTRACT;
   /**
    * Each list is filled once in the static block. Some are plain Arrays.asList views, which are
    * fixed-size but still allow set; the rest are wrapped unmodifiable.
    */
   public static final List standardTypes;
   public static final List selectableTypes;
   public static final List hintTypes;
   public static final List indexTypes;
   public static final List multiLegTypes;
   public static final List enabledTypes;
   public static final List bondTypes;
   public static final List primaryTypes;
   public static final List contractTypes;
   public static final List displayTypes;
   public static final List allTypes;
   public static final List restrictedTypes;
   public static final List tradingTypes;
   public final String code;
   public final String displayName;
   /**
    * Mutable through setCustomLabel on a shared constant, so a change is seen by every user of
    * that type. resolveLabel falls back to it.
    */
   public String customLabel;
   /**
    * When null, getAltLabel falls back to resolveLabel.
    */
   public final String altLabel;
   public Supplier labelSupplier;

   public static boolean isFuturesOrFop(SecType type) {
      return FUTURES_OPTIONS == type || FUTURES == type;
   }

   public static boolean isFutures(SecType type) {
      return FUTURES == type;
   }

   /**
    * An unregistered code maps to UNKNOWN, so only "FUT" can pass, and only while the cache
    * manager's futures lookup is enabled.
    */
   public static boolean isFuturesSymbol(String code) {
      return Control.getInstance().getCacheManager().isFuturesLookupEnabled() && isFutures(fromCode(code));
   }

   public static boolean isMuniBond(Record record) {
      // Calling equals on the literal makes a null or non-string provider value give false. A null
      // record throws NullPointerException.
      Object issuerType = record.getDataProviderValues("fixed_data", "issuer_type");
      return "MUNI".equals(issuerType);
   }

   public static boolean isNullOrUnknown(SecType type) {
      return type == null || type == UNKNOWN;
   }

   public static boolean isOptions(SecType type) {
      return OPTIONS == type;
   }

   public static boolean isOptionsOrFop(SecType type) {
      return OPTIONS == type || FUTURES_OPTIONS == type;
   }

   public static boolean isOptionLike(SecType type) {
      return isOptionsOrFop(type) || WARRANT == type;
   }

   public static boolean isStock(SecType type) {
      return STOCK == type;
   }

   public static boolean isInAllowedList(SecType type) {
      return allTypes.contains(type);
   }

   public static boolean isInIndexList(SecType type) {
      return type != null && indexTypes.contains(type);
   }

   /**
    * Uses the same emptiness test as fromCode, so any code that fromCode turns into UNKNOWN
    * through that branch also counts as unknown here.
    */
   public static boolean isUnknownCode(String code) {
      return CoreUtils.isEmpty(code) || UNKNOWN.getCode().equals(code);
   }

   public static boolean isNotInList(List types, SecType type) {
      return !types.contains(type);
   }

   public static String[] newStringArray(int size) {
      return new String[size];
   }

   public boolean isStockType() {
      return isStock(this);
   }

   public boolean isNotIndex() {
      return this != INDEX;
   }

   public boolean isAllowedFor(Record record) {
      // With the cache manager's record check on, the record must be non-null, its allowed flag
      // must be true (boolOrDefault with false as the default), and the type must be in allTypes.
      // With the check off, every type except INDEX passes and the record is ignored, even when it
      // is null.
      return Control.getInstance().getCacheManager().isRecordCheckEnabled() ? record != null && MessageUtils.boolOrDefault(record.getAllowedFlag(), false) && isInAllowedList(this) : this.isNotIndex();
   }

   public static boolean isPrimary(SecType type) {
      // Tests membership in contractTypes (STOCK, CRYPTO), not primaryTypes. Null and UNKNOWN
      // short-circuit to false before the list is consulted.
      return !isNullOrUnknown(type) ? contractTypes.contains(type) : false;
   }

   public static boolean isInMultiLegSet(SecType type, boolean force) {
      // With force true, any type is accepted, null included, without looking at multiLegTypes.
      return force || multiLegTypes.contains(type);
   }

   public static List getRestrictedTypes() {
      return restrictedTypes;
   }

   public static List getAllTypes() {
      return allTypes;
   }

   public static List getDisplayTypes() {
      return displayTypes;
   }

   public static List getStandardTypes() {
      return standardTypes;
   }

   public static List getSelectableTypes() {
      return selectableTypes;
   }

   public static List getTradingTypes() {
      return tradingTypes;
   }

   // Parses a ";"-separated list of codes.
   public static List parseTypes(String codes) {
      ArrayList types = new ArrayList();
      // Null yields a new empty list rather than null, so ComboOrder.fromFields can store the
      // result directly as legs.
      if (codes == null) {
         return types;
      } else {
         // String.split drops trailing empty parts but keeps inner ones. fromCode never returns
         // null, so empty and unregistered parts stay in the list as UNKNOWN. For example,
         // "STK;XYZ;;OPT;" gives STOCK, UNKNOWN, UNKNOWN, OPTIONS.
         String[] parts = codes.split(";");

         for (String part : parts) {
            SecType type = fromCode(part);
            if (type != null) {
               types.add(type);
            }
         }

         return types;
      }
   }

   /**
    * Puts ";" only between entries, so {"STK","OPT"} gives "STK;OPT", and an empty array gives "".
    */
   public static String joinCodes(String[] codes) {
      StringBuilder builder = new StringBuilder();

      for(int i = 0; i < codes.length; ++i) {
         if (i > 0) {
            builder.append(";");
         }

         builder.append(codes[i]);
      }

      return builder.toString();
   }

   /**
    * Elements must be SecType; for example, [STOCK, FOREX] gives "STK;CASH". A null element throws
    * NullPointerException.
    */
   public static String joinTypeCodes(List types) {
      StringBuilder builder = new StringBuilder();

      for(int i = 0; i < types.size(); ++i) {
         if (i > 0) {
            builder.append(";");
         }

         builder.append(((SecType)types.get(i)).getCode());
      }

      return builder.toString();
   }

   public static String[] codesExcluding(List excluded) {
      // Keeps the order of allTypes. excluded.contains uses SecType.equals, so excluding [BAG]
      // returns every other code in allTypes, starting with "STK", "FUT", "OPT".
      return ((List<SecType>)getAllTypes()).stream().filter((type) -> {
         return isNotInList(excluded, type);
      }).map(SecType::getCode).toArray(SecType::newStringArray);
   }

   /**
    * The lookup uses the exact string as the key, so "stk" gives UNKNOWN while "Int BAG" gives
    * INT_BAG.
    */
   public static SecType fromCode(String code) {
      if (CoreUtils.isEmpty(code)) {
         return UNKNOWN;
      } else {
         SecType type = (SecType)byCode.get(code);
         if (type == null) {
            type = UNKNOWN;
         }

         return type;
      }
   }

   public static String getHintText() {
      Integer mode = FeaturesHelper.getInstance().getEventContractsMode();
      // Only a mode of 1 or 2 picks the alternate label. A null mode is checked before unboxing,
      // so it falls to the standard label like any other value.
      return mode != null && (mode == 1 || mode == 2) ? AndroidResources.getString(StringIds2.EVENT_CONTRACTS_ALT_LABEL) : AndroidResources.getString(StringIds2.EVENT_CONTRACTS_LABEL);
   }

   public static boolean isInEnabledTypes(SecType type) {
      // Outside builds where AllowedFeatures.isCnBuild() is true, the enabled list is empty, so
      // this returns false for every type. In those builds only CFD and FOREX pass.
      return type == null ? false : getEnabledTypes().contains(type);
   }

   public static List getEnabledTypes() {
      return AllowedFeatures.isCnBuild() ? enabledTypes : Collections.EMPTY_LIST;
   }

   public static boolean isBond(SecType type) {
      return BOND == type;
   }

   public static boolean isBondOrBill(SecType type) {
      // Uses equals rather than identity, so a separately built instance with the same code also
      // counts. A null type gives false because equals rejects null.
      return BOND.equals(type) || BILL.equals(type);
   }

   public static boolean isForex(SecType type) {
      return FOREX == type;
   }

   public static boolean isBagType(SecType type) {
      return type == BAG;
   }

   public static boolean isCrypto(SecType type) {
      return CRYPTO == type;
   }

   public static boolean isFlagSet() {
      // Both conditions are required: setting sharedFlag has no effect while debug settings are
      // off.
      return DebugSettings.getInstance().isEnabled() && sharedFlag.get();
   }

   /** Debug-only: every order-rules reply is taken with full (16-decimal) price precision. */
   public static boolean isMaxPrecision() {
      return DebugSettings.getInstance().isEnabled() && DebugSettings.getInstance().getFlag("max_precision");
   }

   /** Forex positions are shown in the alternate position field (the pair's second-currency amount). */
   public static boolean usesAltPosition(SecType type) {
      return FOREX == type;
   }

   /** The options sec type code ("OPT"), what option chain requests name the chain's type by. */
   public static String optionsCode() {
      return OPTIONS.getCode();
   }

   public static boolean isEventContract(SecType type) {
      return type == EVENT_CONTRACT;
   }

   public static boolean isFundRecord(Record record) {
      return record != null && FUND == fromCode(record.getSecType());
   }

   public static boolean isFund(SecType type) {
      return FUND == type;
   }

   /**
    * The label defaults to the display name and the alternate label to null. For example,
    * getAltLabel on BILL returns "Bill".
    */
   public SecType(String code, String displayName) {
      this(code, displayName, displayName, (String)null);
   }

   /**
    * Leaves customLabel null, so resolveLabel, and therefore getAltLabel, return whatever the
    * supplier yields, including null.
    */
   public SecType(String code, String displayName, Supplier labelSupplier) {
      this.code = code;
      this.displayName = displayName;
      this.customLabel = null;
      this.altLabel = null;
      this.labelSupplier = labelSupplier;
      byCode.put(code, this);
   }

   public SecType(String code, String displayName, String customLabel) {
      this(code, displayName, customLabel, (String)null);
   }

   public SecType(String code, String displayName, String customLabel, String altLabel) {
      this.code = code;
      this.displayName = displayName;
      this.customLabel = customLabel;
      this.altLabel = altLabel;
      this.labelSupplier = null;
      byCode.put(code, this);
   }

   public String getCode() {
      return this.code;
   }

   public boolean matchesCode(String other) {
      return CoreUtils.stringsEqual(this.code, other);
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public String getAltLabel() {
      // For types built without an alternate label, this resolves on each call. BAG returns its
      // custom label, and EVENT_CONTRACT returns the current getHintText result.
      return this.altLabel == null ? this.resolveLabel() : this.altLabel;
   }

   public void setCustomLabel(String label) {
      this.customLabel = label;
   }

   public boolean isDerivative() {
      return OPTIONS.equals(this) || FUTURES_OPTIONS.equals(this) || WARRANT.equals(this);
   }

   /** The type is priced off an underlying: options, futures options, warrants, structured products, futures. */
   public boolean hasUnderlying() {
      return isDerivative() || IOPT.equals(this) || FUTURES.equals(this);
   }

   /** A contract clarification may be shown for any known type. */
   public static boolean supportsClarification(SecType type) {
      return !isNullOrUnknown(type);
   }

   /** The contract details extras (option chain, futures spreads, exercise) exist for these types. */
   public static boolean supportsExtras(SecType type) {
      return STOCK.equals(type) || INDEX.equals(type) || FUTURES.equals(type) || OPTIONS.equals(type) || FUTURES_OPTIONS.equals(type);
   }

   /** Quantities of these types are given in cash: forex and crypto. */
   public static boolean isCashQuoted(SecType type) {
      return isForex(type) || isCrypto(type);
   }

   /** Order estimates are computed for the primary contract types (stocks, crypto). */
   public static boolean isEstimateSupported(SecType type) {
      return isPrimary(type);
   }

   @Override
   public boolean equals(Object other) {
      // The classes must match exactly, so a subclass instance is never equal. Codes are compared
      // through MessageUtils.equalsIgnoreCaseSafe.
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         SecType type = (SecType)other;
         return MessageUtils.equalsIgnoreCaseSafe(this.code, type.code);
      } else {
         return false;
      }
   }

   // The supplier's label wins over the custom label when it yields one.
   public String resolveLabel() {
      // The supplier is called again on every request; its result is not cached.
      if (this.labelSupplier != null) {
         String label = (String)this.labelSupplier.get();
         if (label != null) {
            return label;
         }
      }

      return this.customLabel;
   }

   public boolean isInHintList() {
      return hintTypes.contains(this);
   }

   public boolean isBondLike() {
      // Unlike isBondOrBill, FUND counts here, and the test uses identity rather than equals.
      return BOND == this || BILL == this || FUND == this;
   }

   public boolean isBagInstance() {
      return BAG.equals(this);
   }

   @Override
   public String toString() {
      return this.code;
   }

   public boolean isFundInstance() {
      return isFund(this);
   }

   static {
      // Labels are fetched from UiStrings once here, so these instances keep the strings read at
      // class load. Only EVENT_CONTRACT resolves its label per call, through getHintText.
      FUTURES = new SecType("FUT", "Futures", UiStrings.get(UiStrings.FUTURES_LABEL), UiStrings.get(UiStrings.FUTURES_LABEL));
      OPTIONS = new SecType("OPT", "Options", UiStrings.get(UiStrings.OPTIONS_LABEL), UiStrings.get(UiStrings.OPTIONS_LABEL));
      INDEX = new SecType("IND", "Index", UiStrings.get(UiStrings.INDEX_LABEL), UiStrings.get(UiStrings.INDEX_ALT_LABEL));
      FUTURES_OPTIONS = new SecType("FOP", "Futures Options", UiStrings.get(UiStrings.FUTURES_OPTIONS_LABEL), UiStrings.get(UiStrings.FUTURES_OPTIONS_LABEL));
      WARRANT = new SecType("WAR", "Warrant", UiStrings.get(UiStrings.WARRANT_LABEL), UiStrings.get(UiStrings.WARRANT_ALT_LABEL));
      FOREX = new SecType("CASH", "Forex", UiStrings.get(UiStrings.FOREX_LABEL), UiStrings.get(UiStrings.FOREX_ALT_LABEL));
      BAG = new SecType("BAG", "BAG", UiStrings.get(UiStrings.BAG_LABEL));
      // With the two-argument constructor, the UI string serves as both the display name and the
      // custom label.
      IOPT = new SecType("IOPT", UiStrings.get(UiStrings.IOPT_LABEL));
      CFD = new SecType("CFD", "CFD", "CFD", UiStrings.get(UiStrings.CFD_ALT_LABEL));
      COMMODITY = new SecType("CMDTY", "Commodity", UiStrings.get(UiStrings.COMMODITY_LABEL), UiStrings.get(UiStrings.COMMODITY_ALT_LABEL));
      BOND = new SecType("BOND", "Bond", UiStrings.get(UiStrings.BOND_LABEL), UiStrings.get(UiStrings.BOND_LABEL));
      BILL = new SecType("BILL", "Bill");
      FIXED = new SecType("FIXED", "Fixed");
      FUND = new SecType("FUND", "Fund", UiStrings.get(UiStrings.FUND_LABEL), UiStrings.get(UiStrings.FUND_LABEL));
      PHYSICAL_STANDARD = new SecType("PHYSS", "Physical Standard");
      PHYSICAL_INSTANCE = new SecType("PHYSI", "Physical Instance");
      FORWARD = new SecType("FWD", "Forward");
      // The code contains a space, so fromCode needs exactly "Int BAG".
      INT_BAG = new SecType("Int BAG", "Int Comb");
      // The code is "SLB", so fromCode("SBL") gives UNKNOWN.
      SBL = new SecType("SLB", "SBL");
      CRYPTO = new SecType("CRYPTO", "CRYPTO", UiStrings.get(UiStrings.CRYPTO_LABEL));
      EVENT_CONTRACT = new SecType("EC", "Event Contracts", SecType::getHintText);
      standardTypes = Arrays.asList(STOCK, OPTIONS, FUTURES, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, FUTURES_OPTIONS);
      selectableTypes = Arrays.asList(STOCK, OPTIONS, FUTURES, COMMODITY, CFD, WARRANT, FOREX, FUTURES_OPTIONS, EVENT_CONTRACT);
      hintTypes = Arrays.asList(FUTURES, OPTIONS, WARRANT, IOPT, FUTURES_OPTIONS, CFD, FORWARD, SBL);
      indexTypes = Arrays.asList(STOCK, FUND);
      multiLegTypes = Arrays.asList(STOCK, FUND, CRYPTO, OPTIONS, BAG);
      enabledTypes = Collections.unmodifiableList(Arrays.asList(CFD, FOREX));
      // Holds the code strings "CFD" and "CASH" rather than instances, so contains must be given a
      // code.
      bondTypes = Collections.unmodifiableList(Arrays.asList(CFD.toString(), FOREX.toString()));
      primaryTypes = Arrays.asList(FUND, BOND);
      contractTypes = Arrays.asList(STOCK, CRYPTO);
      List allList = Arrays.asList(STOCK, FUTURES, OPTIONS, INDEX, FUTURES_OPTIONS, WARRANT, FOREX, COMMODITY, CFD, BAG, IOPT, BOND, BILL, FIXED, FUND, CRYPTO, EVENT_CONTRACT);
      List displayList = Arrays.asList(STOCK, INDEX, OPTIONS, FUTURES, FUND, FOREX, COMMODITY, CFD, WARRANT, BOND, CRYPTO, FUTURES_OPTIONS);
      List tradingList = Arrays.asList(STOCK, OPTIONS, FUTURES, FOREX, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, CRYPTO);
      // Arrays.asList has a fixed size and add would throw UnsupportedOperationException, so the
      // list is copied first. allTypes then holds 19 entries instead of 17.
      if (AllowedFeatures.physicalDeliverySetting.isEnabled(true)) {
         allList = new ArrayList(allList);
         allList.add(PHYSICAL_STANDARD);
         allList.add(PHYSICAL_INSTANCE);
      }

      // displayTypes is wrapped before EVENT_CONTRACT is appended to a new copy. On non-mobile
      // builds, displayTypes therefore keeps 12 entries while restrictedTypes has 13; on mobile
      // builds both wrap the same 12-entry list.
      displayTypes = Collections.unmodifiableList(displayList);
      if (!Control.isMobileBuild()) {
         displayList = new ArrayList(displayList);
         displayList.add(EVENT_CONTRACT);
      }

      allTypes = Collections.unmodifiableList(allList);
      restrictedTypes = Collections.unmodifiableList(displayList);
      tradingTypes = Collections.unmodifiableList(tradingList);
   }

   // Other names callers use for the same types; declared after the static block that creates them.
   public static final SecType FUTURE = FUTURES;
   /**
    * Each alias is the same instance as its constant, so == checks such as isOptions accept either
    * name.
    */
   public static final SecType OPTION = OPTIONS;
   public static final SecType FUTURE_OPTION = FUTURES_OPTIONS;
   public static final SecType COMBO = BAG;
   public static final SecType NONE = UNKNOWN;
   /** Structured products: the IOPT type. */
   public static final SecType STRUCTURED = IOPT;

   /**
    * fromKey and isUnknown forward unchanged. getValue, code, key and getKey below all return the
    * code, just as toString does.
    */
   public static SecType fromKey(String code) {
      return fromCode(code);
   }

   public static boolean isUnknown(SecType type) {
      return isNullOrUnknown(type);
   }

   public String getValue() {
      return this.code;
   }

   public String code() {
      return this.code;
   }

   public String key() {
      return this.code;
   }

   public String getKey() {
      return this.code;
   }

   public boolean isOption() {
      return isOptions(this);
   }
}
