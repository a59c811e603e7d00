/*
 * Holds one persisted watchlist row: a contract descriptor plus display texts, flags and a JSON
 * item key from which the row type and row id are derived. Items come from the nested builder,
 * from fromJson, or from a property string written by serialize, which stores each field under a
 * fixed numeric key. Record updates and contract details overwrite fields only with non-empty
 * values, and the label getters pick which text to show by the security type category. A short
 * description is cached once, and only while the cache manager reports caching disabled.
 */
package app.watchlist;

import android.content.Context;

import fenlemex.WatchlistStorageMessage;
import fenlemex.WatchlistStorageMessage.WatchlistRowType;
import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.contract2.SecType;
import control.AccountState;
import control.Control;
import control.ProviderSource;
import control.Record;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;
import utils.StringHelper;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import org.json.JSONException;
import org.json.JSONObject;

public class QuotePersistentItem implements Serializable2, ProviderSource {

	/**
	 * Returns the same descriptor as getConIdEx, conidEx, getContractId and getDescriptor.
	 */
	@Override
	public ContractDescriptor getDescriptorInfo() {
		return conIdEx;
	}

	/**
	 * Mutable collector for an item's fields; fromItem copies an existing item so that single
	 * fields can be changed before build. It carries no temp id, list index, expiry type, flag,
	 * alternate key or cached description, so a built item starts with those at their defaults.
	 */
	public static class QuotePersistentItemBuilder {
		public ContractDescriptor conIdEx;
		public String itemKey;
		public String underlying;
		public String secType;
		public String category;
		public String dataLabel;
		public String description1;
		public String description2;
		public String description3;
		public String description4;
		public String tradeClass;
		public String sourceLabel;
		public String listingName;
		public String localSymbol;
		public boolean enabled;
		public String expiryLabel;
		public WatchlistStorageMessage.WatchlistRowType rowType;
		public boolean hidden;

		public static String localSymbolOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.localSymbol;
		}

		public static String dataLabelOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.dataLabel;
		}

		public static String categoryOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.category;
		}

		public static ContractDescriptor conIdExOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.conIdEx;
		}

		public static String description1Of(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.description1;
		}

		public static String description2Of(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.description2;
		}

		public static String description3Of(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.description3;
		}

		public static String description4Of(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.description4;
		}

		public static String sourceLabelOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.sourceLabel;
		}

		public static String expiryLabelOf(QuotePersistentItemBuilder builder) {
			return builder.expiryLabel;
		}

		public static boolean hiddenOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.hidden;
		}

		public static String itemKeyOf(QuotePersistentItemBuilder builder) {
			return builder.itemKey;
		}

		public static String tradeClassOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.tradeClass;
		}

		public static WatchlistStorageMessage.WatchlistRowType rowTypeOf(QuotePersistentItemBuilder builder) {
			return builder.rowType;
		}

		public static String secTypeOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.secType;
		}

		public static String listingNameOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.listingName;
		}

		public static String underlyingOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.underlying;
		}

		public static boolean enabledOf(QuotePersistentItemBuilder quoteDescriptorBuilder) {
			return quoteDescriptorBuilder.enabled;
		}

		/**
		 * The descriptor can later be replaced by withConIdEx or fromItem; when no item key is
		 * given, the item's key is derived from whichever descriptor is set at build time.
		 */
		public QuotePersistentItemBuilder(ContractDescriptor descr) {
			conIdEx = descr;
		}

		public QuotePersistentItemBuilder withSecType(String secType) {
			this.secType = secType;
			return this;
		}

		public QuotePersistentItemBuilder withCategory(String category) {
			this.category = category;
			return this;
		}

		public QuotePersistentItemBuilder withDataLabel(String label) {
			this.dataLabel = label;
			return this;
		}

		public QuotePersistentItemBuilder withLocalSymbol(String symbol) {
			this.localSymbol = symbol;
			return this;
		}

		public QuotePersistentItemBuilder withListingName(String name) {
			this.listingName = name;
			return this;
		}

		public QuotePersistentItemBuilder withDescriptions(String desc1, String desc2, String desc3, String desc4) {
			this.description1 = desc1;
			this.description2 = desc2;
			this.description3 = desc3;
			this.description4 = desc4;
			return this;
		}

		public QuotePersistentItemBuilder withTradeClass(String cls) {
			this.tradeClass = cls;
			return this;
		}

		public QuotePersistentItemBuilder withSourceLabel(String name) {
			this.sourceLabel = name;
			return this;
		}

		public QuotePersistentItemBuilder withConIdEx(ContractDescriptor id) {
			this.conIdEx = id;
			return this;
		}

		public QuotePersistentItemBuilder withUnderlying(String code) {
			this.underlying = code;
			return this;
		}

		public QuotePersistentItemBuilder withEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public QuotePersistentItemBuilder withRowType(WatchlistStorageMessage.WatchlistRowType type) {
			this.rowType = type;
			return this;
		}

		public QuotePersistentItemBuilder withItemKey(String key) {
			this.itemKey = key;
			return this;
		}

		public QuotePersistentItemBuilder withHidden(boolean hdn) {
			this.hidden = hdn;
			return this;
		}

		public QuotePersistentItemBuilder withExpiryLabel(String label) {
			this.expiryLabel = label;
			return this;
		}

		/**
		 * Copies itemKey and rowType too, so the rebuilt item keeps the same row id unless those
		 * are changed afterwards.
		 */
		public QuotePersistentItemBuilder fromItem(QuotePersistentItem ce) {
			this.conIdEx = QuotePersistentItem.conIdExOf(ce);
			this.underlying = QuotePersistentItem.underlyingOf(ce);
			this.secType = QuotePersistentItem.secTypeOf(ce);
			this.category = QuotePersistentItem.categoryOf(ce);
			this.dataLabel = QuotePersistentItem.dataLabelOf(ce);
			this.listingName = QuotePersistentItem.listingNameOf(ce);
			this.description1 = QuotePersistentItem.description1Of(ce);
			this.description2 = QuotePersistentItem.description2Of(ce);
			this.description3 = QuotePersistentItem.description3Of(ce);
			this.description4 = QuotePersistentItem.description4Of(ce);
			this.localSymbol = QuotePersistentItem.localSymbolOf(ce);
			this.tradeClass = QuotePersistentItem.tradeClassOf(ce);
			this.sourceLabel = QuotePersistentItem.sourceLabelOf(ce);
			this.enabled = QuotePersistentItem.enabledOf(ce);
			this.itemKey = QuotePersistentItem.itemKeyOf(ce);
			this.rowType = QuotePersistentItem.rowTypeOf(ce);
			this.expiryLabel = QuotePersistentItem.expiryLabelOf(ce);
			this.hidden = QuotePersistentItem.hiddenOf(ce);
			return this;
		}

		public QuotePersistentItem build() {
			return new QuotePersistentItem(this);
		}
	}

	/**
	 * Shared by all instances: getOrAssignTempId takes the current value and increments it, so the
	 * first item to ask gets "1" and the next gets "2".
	 */
	public static int TEMP_ID_COUNTER = 1;

	/**
	 * Numeric store keys used by serialize and the String constructor. Saved strings refer to
	 * these values, so changing one would make old data load into a different field or not load at
	 * all. KEY_CONID and KEY_EXCHANGE back the fallback used when KEY_CONIDEX is absent.
	 */
	public static final Integer KEY_CONID = new Integer(1);

	public static final Integer KEY_EXCHANGE = new Integer(2);

	public static final Integer KEY_UNDERLYING = new Integer(3);

	public static final Integer KEY_CATEGORY = new Integer(4);

	public static final Integer KEY_SEC_TYPE = new Integer(5);

	public static final Integer KEY_DATA_LABEL = new Integer(6);

	public static final Integer KEY_LISTING_NAME = new Integer(7);

	public static final Integer KEY_DESCRIPTION1 = new Integer(8);

	public static final Integer KEY_DESCRIPTION2 = new Integer(9);

	public static final Integer KEY_TRADE_CLASS = new Integer(10);

	public static final Integer KEY_DESCRIPTION3 = new Integer(11);

	public static final Integer KEY_DESCRIPTION4 = new Integer(12);

	public static final Integer KEY_LOCAL_SYMBOL = new Integer(13);

	public static final Integer KEY_CONIDEX = new Integer(14);

	/**
	 * This key holds expiryType, not listIndex.
	 */
	public static final Integer KEY_LIST_INDEX_TYPE = new Integer(15);

	public static final Integer KEY_ITEM_KEY = new Integer(16);

	public static final Integer KEY_EXPIRY_LABEL = new Integer(17);

	public static final Integer KEY_HIDDEN = new Integer(18);

	public static final Integer KEY_SOURCE_LABEL = new Integer(19);

	public static final Integer KEY_ENABLED = new Integer(20);

	/**
	 * Assigned lazily by getOrAssignTempId and never serialized.
	 */
	public String tempId;

	public final ContractDescriptor conIdEx;

	public final String itemKey;

	/**
	 * Taken from the builder or, when the builder has none, derived from itemKey; the String
	 * constructor always derives it.
	 */
	public final WatchlistRowType rowType;

	/**
	 * Built once from rowType and itemKey; both are final, so it never changes.
	 */
	public final String rowId;

	public String secType;

	public String underlying;

	public String category;

	public String localSymbol;

	public String dataLabel;

	public String description1;

	public String description3;

	public String description2;

	public String description4;

	public String listingName;

	public String tradeClass;

	public boolean enabled;

	public String sourceLabel;

	/**
	 * Set only by updateFromRecord and not written by serialize.
	 */
	public String alternateKey;

	public int expiryType;

	/**
	 * Stays -1 until setListIndex is called; it is not serialized, so a restored item starts at -1
	 * again.
	 */
	public int listIndex = -1;

	public boolean hidden;

	public String expiryLabel;

	public boolean flagged = false;

	/**
	 * Holds the parsed input after a restore, and serialize reuses it after clearing it; for built
	 * items it is created on the first serialize.
	 */
	public ParsedProperties store;

	/**
	 * Filled by refreshCachedDescription or from a record; buildPrimaryLabel prefers it for
	 * futures.
	 */
	public String cachedDescription;

	/**
	 * Kept in step with secType by the constructors, setSecType and updateFromRecord; the label
	 * and order-type logic read this enum rather than the code string.
	 */
	public SecType secTypeCategory;

	/**
	 * Creates an item from the values collected by the builder.
	 */
	public QuotePersistentItem(QuotePersistentItemBuilder builder) {
		// conIdEx and secType must be set before setDescription1, which checks the descriptor's
		// family and then refreshes the cached description from secType and description1.
		this.conIdEx = QuotePersistentItemBuilder.conIdExOf(builder);
		this.underlying = QuotePersistentItemBuilder.underlyingOf(builder);
		this.category = QuotePersistentItemBuilder.categoryOf(builder);
		this.secType = QuotePersistentItemBuilder.secTypeOf(builder);
		this.secTypeCategory = SecType.fromCode(secType);
		this.dataLabel = QuotePersistentItemBuilder.dataLabelOf(builder);
		this.listingName = QuotePersistentItemBuilder.listingNameOf(builder);
		setDescription1(QuotePersistentItemBuilder.description1Of(builder));
		this.description2 = QuotePersistentItemBuilder.description2Of(builder);
		this.description3 = QuotePersistentItemBuilder.description3Of(builder);
		this.description4 = QuotePersistentItemBuilder.description4Of(builder);
		this.tradeClass = QuotePersistentItemBuilder.tradeClassOf(builder);
		this.sourceLabel = QuotePersistentItemBuilder.sourceLabelOf(builder);
		this.enabled = QuotePersistentItemBuilder.enabledOf(builder);
		this.localSymbol = QuotePersistentItemBuilder.localSymbolOf(builder);
		this.expiryLabel = QuotePersistentItemBuilder.expiryLabelOf(builder);
		// Without a builder key, the key becomes a JSON object naming the descriptor, and the row
		// type is then derived from that key.
		this.itemKey = QuotePersistentItemBuilder.itemKeyOf(builder) != null ? QuotePersistentItemBuilder.itemKeyOf(builder) : QuotePersistentItem.wrapWithConIdEx(null, conIdEx);
		this.rowType = QuotePersistentItemBuilder.rowTypeOf(builder) != null ? QuotePersistentItemBuilder.rowTypeOf(builder) : WatchlistStorageMessage.rowTypeFromKey(itemKey);
		this.rowId = WatchlistStorageMessage.buildRowId(rowType, itemKey);
		this.hidden = QuotePersistentItemBuilder.hiddenOf(builder);
	}

	/**
	 * Restores an item from its serialized form.
	 */
	public QuotePersistentItem(String args) {
		store = createStore(args);
		// A stored KEY_CONIDEX wins. Otherwise the descriptor is rebuilt from the conid and
		// exchange keys, and an unparsable conid becomes Integer.MAX_VALUE, which isValid and
		// getSortPosition treat as having no contract.
		String conIdExString = store.getString(KEY_CONIDEX);
		ContractDescriptor conIdEx;
		if (CoreUtils.isNotEmpty(conIdExString)) {
			conIdEx = new ContractDescriptor(conIdExString);
		}
		else {
			int dCon = Integer.MAX_VALUE;
			try {
				dCon = store.getInt(KEY_CONID);
			}
			catch (NumberFormatException nfe) {
				// intended
			}
			String dExchange = store.getString(KEY_EXCHANGE);
			conIdEx = new ContractDescriptor(dCon, dExchange);
		}
		this.conIdEx = conIdEx;
		this.underlying = store.getString(KEY_UNDERLYING);
		this.category = store.getString(KEY_CATEGORY);
		this.secType = store.getString(KEY_SEC_TYPE);
		this.secTypeCategory = SecType.fromCode(secType);
		this.dataLabel = store.getString(KEY_DATA_LABEL);
		this.listingName = store.getString(KEY_LISTING_NAME);
		// Assigned directly, so the record-separator replacement in setDescription1 is not applied
		// on restore; the cache refresh runs at the end instead.
		this.description1 = store.getString(KEY_DESCRIPTION1);
		this.description2 = store.getString(KEY_DESCRIPTION2);
		this.description3 = store.getString(KEY_DESCRIPTION3);
		this.description4 = store.getString(KEY_DESCRIPTION4);
		this.tradeClass = store.getString(KEY_TRADE_CLASS);
		this.sourceLabel = store.getString(KEY_SOURCE_LABEL);
		this.enabled = store.getBoolean(KEY_ENABLED);
		this.localSymbol = store.getString(KEY_LOCAL_SYMBOL);
		this.expiryType = store.getInt(KEY_LIST_INDEX_TYPE);
		this.expiryLabel = store.getString(KEY_EXPIRY_LABEL);
		this.hidden = store.getBoolean(KEY_HIDDEN);
		// An empty stored key is rebuilt from the descriptor, so rowType and rowId always come
		// from a non-empty key.
		this.itemKey = wrapWithConIdEx(store.getString(KEY_ITEM_KEY), this.conIdEx);
		this.rowType = WatchlistStorageMessage.rowTypeFromKey(this.itemKey);
		this.rowId = WatchlistStorageMessage.buildRowId(rowType, itemKey);
		refreshCachedDescription();
	}

	/**
	 * All other fields start at builder defaults: null texts and false flags.
	 */
	public QuotePersistentItem(ContractDescriptor contract) {
		this(new QuotePersistentItemBuilder(contract));
	}

	/**
	 * Picks a title by security type. Stocks use description1 when it is present, else the
	 * contract details' underlying. Futures and forex always take description1, even when it is
	 * null. Other types keep the underlying. A null record gives null.
	 */
	public static String describeRecord(Record rd) {
		if (rd == null) {
			return null;
		}
		String title = null;
		
		if (rd.getContractDetails() != null) {
			title = rd.getContractDetails().getUnderlying();
		}
		SecType secType = SecType.fromCode(rd.getSecType());
		if (SecType.STOCK == secType) {
			if (rd.getDescription1() != null) {
				title = rd.getDescription1();
			}
		}
		else if (SecType.FUTURES == secType || SecType.FOREX == secType) {
			title = rd.getDescription1();
		}
		else if (SecType.IOPT == secType) {
			// Example: underlying "ABC" and description2 "Q1" give "ABC Q1".
			title = title + " " + rd.getDescription2();
		}
		return title;
	}

	public static QuotePersistentItem fromJson(JSONObject json) {
		// Only CONIDEX rows carry a contract descriptor in the JSON; other row types get
		// ContractDescriptor.NONE. The whole JSON text becomes the item key, and the row type is
		// passed explicitly, so the builder constructor doesn't derive it again.
		WatchlistRowType rt = WatchlistStorageMessage.rowTypeFromJson(json);
		ContractDescriptor contract;
		if (rt == WatchlistRowType.CONIDEX) {
			contract = new ContractDescriptor(json.optString(rt.jsonParamName()));
		}
		else {
			contract = ContractDescriptor.NONE;
		}
		return new QuotePersistentItemBuilder(contract).withItemKey(json.toString()).withRowType(rt).build();
	}

	public static String localSymbolOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.localSymbol;
	}

	public static String dataLabelOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.dataLabel;
	}

	public static String categoryOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.category;
	}

	public static ContractDescriptor conIdExOf(QuotePersistentItem quoteDescriptor) {
		return quoteDescriptor.conIdEx;
	}

	public static String description1Of(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.description1;
	}

	public static String description2Of(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.description2;
	}

	public static String description3Of(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.description3;
	}

	public static String description4Of(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.description4;
	}

	public static String sourceLabelOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.sourceLabel;
	}

	public static String expiryLabelOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.expiryLabel;
	}

	public static boolean hiddenOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.hidden;
	}

	public static String itemKeyOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.itemKey;
	}

	public static String tradeClassOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.tradeClass;
	}

	public static WatchlistRowType rowTypeOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.rowType;
	}

	public static String secTypeOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.secType;
	}

	public static String listingNameOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.listingName;
	}

	public static String underlyingOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.underlying;
	}

	public static boolean enabledOf(QuotePersistentItem quoteDescriptorBuilder) {
		return quoteDescriptorBuilder.enabled;
	}

	public static String wrapWithConIdEx(String itemKey, ContractDescriptor contractDescriptor) {
		// A non-empty key is returned unchanged. An empty or null key is replaced by JSON whose
		// CONIDEX parameter holds the descriptor's text, or an empty string for a null descriptor;
		// a JSON error is logged and the object's text at that point is used.
		String key = itemKey;
		if (CoreUtils.isEmpty(key)) {
			JSONObject json = new JSONObject();
			try {
				json.put(WatchlistRowType.CONIDEX.jsonParamName(), contractDescriptor != null ? contractDescriptor.toString() : "");
			}
			catch (JSONException e) {
				MessageUtils.logException(e);
			}
			key = json.toString();
		}
		return key;
	}

	public int getSortPosition() {
		// Real descriptors sort by conid; the NONE descriptor sorts after them with
		// Integer.MAX_VALUE.
		return !ContractDescriptor.isNoneDescriptor(conIdEx) ? conIdEx.getConId() : Integer.MAX_VALUE;
	}

	public ContractDescriptor getConIdEx() {
		return conIdEx;
	}

	public ContractDescriptor conidEx() {
		return conIdEx;
	}

	public final ParsedProperties createStore(String args) {
		return new ParsedProperties(args);
	}

	public String getDescription1() {
		return description1;
	}

	public void setDescription1(String listDescription1) {
		// Descriptors with a family get their record separators replaced through StringHelper; the
		// following refresh computes only when nothing is cached yet.
		this.description1 = conIdEx != null && conIdEx.hasFamily() ? StringHelper.replaceRecordSeparator(listDescription1) : listDescription1;
		refreshCachedDescription();
	}

	public String getDescription2() {
		return description2;
	}

	public String getDescription3() {
		return description3;
	}

	public String getDescription4() {
		return description4;
	}

	public String getSourceLabel() {
		return sourceLabel;
	}

	public int getExpiryType() {
		return expiryType;
	}

	public String getExpiryLabel() {
		return expiryLabel;
	}

	/** The short tag shown after a hidden row's name: its expiry label. */
	public String getTag() {
		return expiryLabel;
	}

	/** The value the row's text color is picked by (ColoredTextCell.colorFor): its sec type code. */
	public String getColorKey() {
		return secType;
	}

	/** The name of the source the row came from. */
	public String getSourceName() {
		return sourceLabel;
	}

	/** The label a section column shows beside the row: its data label. */
	public String getLabelText() {
		return dataLabel;
	}

	public String getConIdExText() {
		return conIdEx.getDescriptor();
	}

	/** The row's identity within a symbol list: its contract text (what equals compares). */
	public String getSymbolListId() {
		return getConIdExText();
	}

	public void setExpiryType(int expiryType) {
		this.expiryType = expiryType;
	}

	public CharSequence formatDisplay(Context ctx) {
		// Passes the descriptor's exchange as the symbol, together with the order type, trade
		// class and source label, to BaseUIUtil to build the text.
		String symbol = getDescriptorInfo() != null ? getDescriptorInfo().getExchange() : null;
		return BaseUIUtil.buildSymbolText(ctx, getOrderType(), symbol, getTradeClass(), getSourceLabel());
	}

	/**
	 * Returns the display name, using SMART when no trade class is set.
	 */
	public String getDisplayName() {
		return buildDisplayName(true);
	}

	public String buildDisplayName(boolean showSmartIfEmpty) {
		// A non-null sourceLabel is returned as is. Otherwise AccountState.pickValid chooses from
		// the descriptor's exchange and an exchange text: the trade class, or "SMART" when that is
		// empty and showSmartIfEmpty is set, or else empty.
		String symbol = conIdEx != null ? conIdEx.getExchange() : "";
		String exchange = "";
		if (CoreUtils.isNotEmpty(tradeClass)) {
			exchange = tradeClass;
		}
		else if (showSmartIfEmpty) {
			exchange = "SMART";
		}
		String src = sourceLabel;
		if (src == null) {
			src = AccountState.pickValid(symbol, exchange);
		}
		return src;
	}

	/**
	 * Returns the first description, or the underlying when it is missing.
	 */
	public String getFallbackLabel() {
		return this.description1 == null ? this.underlying : this.description1;
	}

	/**
	 * Returns the temporary item id, assigning the next free one if none is set yet.
	 */
	public String getOrAssignTempId() {
		// The counter is read and incremented only while this item has no temp id, so repeated
		// calls return the same id.
		if (CoreUtils.isEmpty(tempId)) {
			tempId = "" + TEMP_ID_COUNTER++;
		}
		return tempId;
	}

	/**
	 * Returns the primary label.
	 */
	public String getPrimaryLabel() {
		return buildPrimaryLabel(true);
	}

	public String buildPrimaryLabel(boolean showOption) {
		// Chooses by secTypeCategory. Stocks use description1 or else the underlying. Futures use
		// the cached description or description1 only while caching is disabled, and otherwise
		// fall through to the underlying. Forex and CFD use description1. IOPT joins underlying
		// and description2 when showOption is set. Everything else uses the underlying; for
		// example, IOPT with showOption false returns just the underlying.
		String label;
		if (SecType.STOCK == secTypeCategory) {
			label = getFallbackLabel();
		}
		else if (SecType.FUTURES == secTypeCategory && !Control.getInstance().getCacheManager().isCacheEnabled()) {
			label = CoreUtils.isNotEmpty(cachedDescription) ? cachedDescription : this.description1;
		}
		else if (SecType.FOREX == secTypeCategory || SecType.CFD == secTypeCategory) {
			label = this.description1;
		}
		else if (SecType.IOPT == secTypeCategory && showOption) {
			label = underlying + " " + description2;
		}
		else {
			label = underlying;
		}
		return label;
	}

	public String getRowId() {
		return rowId;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean hasSecType() {
		return !SecType.isUnknownCode(secType);
	}

	public String getItemKey() {
		return itemKey;
	}

	/**
	 * Serialize the persistent data
	 * 
	 * @return String of serialized data.
	 */
	@Override
	public String serialize() {
		// Reused and cleared, so keys left from a restore or an earlier serialize don't linger.
		if (store == null) {
			store = createStore(null);
		}
		else {
			store.clear();
		}
		// The descriptor is written both as full text and, at the end, as the conid and exchange
		// pair the String constructor falls back on.
		store.put(KEY_CONIDEX, conIdEx.toString());
		// Empty texts are left out of the store, so a restore finds them missing.
		putIfPresent(KEY_DATA_LABEL, dataLabel);
		putIfPresent(KEY_UNDERLYING, underlying);
		putIfPresent(KEY_DESCRIPTION1, description1);
		putIfPresent(KEY_DESCRIPTION2, description2);
		putIfPresent(KEY_DESCRIPTION3, description3);
		putIfPresent(KEY_DESCRIPTION4, description4);
		putIfPresent(KEY_LISTING_NAME, listingName);
		putIfPresent(KEY_TRADE_CLASS, tradeClass);
		putIfPresent(KEY_CATEGORY, category);
		putIfPresent(KEY_SOURCE_LABEL, sourceLabel);
		putIfPresent(KEY_SEC_TYPE, secType);
		putIfPresent(KEY_LOCAL_SYMBOL, localSymbol);
		putIfPresent(KEY_EXPIRY_LABEL, expiryLabel);
		store.putInt(KEY_LIST_INDEX_TYPE, expiryType);
		// itemKey is always written. rowType, tempId, listIndex, flagged, alternateKey and
		// cachedDescription are not, so a restore re-derives or defaults them.
		store.put(KEY_ITEM_KEY, itemKey);
		store.putBoolean(KEY_HIDDEN, hidden);
		store.putBoolean(KEY_ENABLED, enabled);
		store.putInt(KEY_CONID, conIdEx.getConId());
		store.put(KEY_EXCHANGE, CoreUtils.sanitize(conIdEx.getExchange()));
		return store.serialize();
	}

	/** The serialized form the String constructor restores (parcels carry it). */
	public String toPersistentString() {
		return serialize();
	}

	/** The conidEx descriptor under the names callers use. */
	public ContractDescriptor getContractId() {
		return getConIdEx();
	}

	public ContractDescriptor getDescriptor() {
		return getConIdEx();
	}

	public String getTradeClass() {
		return tradeClass;
	}

	public void setTradeClass(String newTradeClass) {
		tradeClass = newTradeClass;
	}

	/**
	 * Requires store to be set; serialize ensures that before calling.
	 */
	public final void putIfPresent(Object key, String val) {
		if (CoreUtils.isNotEmpty(val)) {
			store.put(key, val);
		}
	}

	/**
	 * @return Returns the rowType.
	 */
	public WatchlistRowType getRowType() {
		return rowType;
	}

	/** Whether the row stands for an instrument (a contract row, whose taps open the contract). */
	public boolean isInstrumentColumn() {
		// Only CONIDEX rows qualify; JSON rows of other types don't.
		return rowType == WatchlistRowType.CONIDEX;
	}

	/**
	 * @return Returns the secType.
	 */
	public String getSecType() {
		return secType;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the descriptor, so two rows with different item keys or texts
		// but the same descriptor are equal.
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		QuotePersistentItem o = (QuotePersistentItem) obj;
		return CoreUtils.objectsEqual(conIdEx, o.getConIdEx());
	}

	/**
	 * @param secType
	 *            The secType to set.
	 */
	public void setSecType(String secType) {
		// Keeps secTypeCategory in step, and lets the cached description be computed if none is
		// cached yet.
		this.secType = secType;
		this.secTypeCategory = SecType.fromCode(secType);
		refreshCachedDescription();
	}

	@Override
	public SecType getOrderType() {
		return secTypeCategory;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * @return Returns the flagged.
	 */
	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * @return Returns the listIndex.
	 */
	public int getListIndex() {
		return listIndex;
	}

	/**
	 * @param listIndex
	 *            The listIndex to set.
	 */
	public void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	public String getListingNameValue() {
		return listingName;
	}

	public void setListingNameValue(String name) {
		this.listingName = name;
	}

	public final void refreshCachedDescription() {
		// Computes only once. When a description is already cached, or the cache manager reports
		// caching enabled, nothing changes, so later description1 edits don't update it. Both
		// constructors reach this, so building any item calls
		// Control.getInstance().getCacheManager().
		if (CoreUtils.isEmpty(cachedDescription) && !Control.getInstance().getCacheManager().isCacheEnabled()) {
			String computed = StringHelper.extractShortDescription(secType, description1);
			cachedDescription = computed;
		}
	}

	public String getUnderlying() {
		return underlying;
	}

	public void setUnderlying(String underlying) {
		this.underlying = underlying;
	}

	public String getTempId() {
		return tempId;
	}

	/**
	 * Takes the contract's current underlying, company name (category) and listing exchange (trade
	 * class) where they are given; a null contract changes nothing.
	 */
	public void setContractData(ContractDetails cd) {
		if (cd != null) {
			String undy = cd.getUnderlying();
			if (CoreUtils.isNotEmpty(undy)) {
				this.underlying = undy;
			}
			String cat = cd.getCompanyName();
			if (CoreUtils.isNotEmpty(cat)) {
				this.category = cat;
			}
			String trc = cd.getListingExchange();
			if (CoreUtils.isNotEmpty(trc)) {
				this.tradeClass = trc;
			}
		}
	}

	/** The row names a real contract (a conid is known), so it can be opened. */
	public boolean isValid() {
		// Integer.MAX_VALUE is the conid the String constructor uses when none could be parsed.
		return conIdEx != null && conIdEx != ContractDescriptor.NONE && conIdEx.getConId() != Integer.MAX_VALUE;
	}

	/**
	 * The item's own value for a table column key: the symbol columns (keys ending in ".sy") show
	 * its display name; it keeps no value for the market data columns (null), nor for a null key.
	 */
	public String getValueFor(String columnKey) {
		// Example: "a.sy" gives getDisplayName(), and "a" gives null.
		return columnKey != null && columnKey.endsWith(".sy") ? getDisplayName() : null;
	}

	public void updateFromRecord(Record rd) {
		// rd must be non-null. Texts, sec type, cached description, expiry type, data label,
		// alternate key and source label change only when the record supplies a non-empty or known
		// value; enabled and hidden are always overwritten.
		setContractData(rd.getContractDetails());
		String d1 = rd.getDescription1();
		if (CoreUtils.isNotEmpty(d1)) {
			// Assigned directly, so unlike setDescription1 no separator replacement or cache
			// refresh runs.
			this.description1 = d1;
		}
		String d2 = rd.getDescription2();
		if (CoreUtils.isNotEmpty(d2)) {
			this.description2 = d2;
		}
		String d3 = rd.getDescription3();
		if (CoreUtils.isNotEmpty(d3)) {
			this.description3 = d3;
		}
		String d4 = rd.getDescription4();
		if (CoreUtils.isNotEmpty(d4)) {
			this.description4 = d4;
		}
		// An UNKNOWN code from the record leaves both secType and secTypeCategory as they were.
		SecType sec = SecType.fromCode(rd.getSecTypeCode());
		if (sec != SecType.UNKNOWN) {
			this.secType = sec.getCode();
			this.secTypeCategory = sec;
		}
		String undescrip = rd.getCachedDescription();
		if (CoreUtils.isNotEmpty(undescrip)) {
			this.cachedDescription = undescrip;
		}
		Integer expType = rd.getExpiryType();
		if (expType != null) {
			this.expiryType = expType.intValue();
		}
		String dl = rd.getDataLabel();
		if (CoreUtils.isNotEmpty(dl)) {
			this.dataLabel = dl;
		}
		String trc = rd.getTradeClass();
		// The record's trade class goes into localSymbol; tradeClass itself is set here only from
		// the contract details' listing exchange.
		if (CoreUtils.isNotEmpty(trc)) {
			this.localSymbol = trc;
		}
		String altKey = rd.getAlternateKey();
		if (CoreUtils.isNotEmpty(altKey)) {
			this.alternateKey = altKey;
		}
		String srcl = rd.getSourceLabel();
		if (CoreUtils.isNotEmpty(srcl)) {
			this.sourceLabel = srcl;
		}
		// enabled mirrors the record's secondary flag.
		this.enabled = rd.hasSecondaryFlag();
		this.hidden = rd.isHidden();
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("QuotePersistentItem [");
		// Null fields are skipped, and expiryType is always appended last.
		if (conIdEx != null) builder.append("m_conIdEx=").append(conIdEx).append(", ");
		if (underlying != null) builder.append("m_underlying=").append(underlying).append(", ");
		if (secType != null) builder.append("m_secType=").append(secType).append(", ");
		if (description1 != null) builder.append("m_desc1=").append(description1).append(", ");
		if (description2 != null) builder.append("m_desc2=").append(description2).append(", ");
		if (description3 != null) builder.append("m_desc3=").append(description3).append(", ");
		if (description4 != null) builder.append("m_desc4=").append(description4).append(", ");
		builder.append("m_expiryType=").append(expiryType).append("]");
		return builder.toString();
	}

	/**
	 * @return the local symbol
	 */
	public String getLocalSymbol() {
		return localSymbol;
	}

	/**
	 * @param symbol
	 *            the local symbol to set
	 */
	public void setLocalSymbol(String symbol) {
		localSymbol = symbol;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

}
