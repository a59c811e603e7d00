/*
 * Holds one quote page as a numbered-slot property list plus a live list of instrument entries,
 * and turns pages to and from a nested text form. Fields are joined with ITEM_SEPARATOR,
 * instruments inside slot 2 with CONID_SEPARATOR and whole pages with PAGE_SEPARATOR. Items are
 * built from stored text, from a QuotePage or from another item. serialize copies the instrument
 * list into slot 2 before writing the settings, so the list, not slot 2, is what edits must
 * change. updateFromFenleMexIfNeeded merges server fields into an existing item, and the dirty
 * flag plus the list's own tracking mark what needs saving.
 */
package app.shared.persistent;

import app.quotes.QuotePage;
import app.watchlist.QuotePersistentItem;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;
import fenlemex.ScannerRecord;
import sab.gt.shared.activity.quotes.QuotePageType;
import text.CoreUtils;
import text.StringSplitter;
import utils.DirtyTrackingList;
import utils.MessageUtils;
import utils.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A quote page stored as a property list. Slot 1 is the name, 2 the instruments, 3 locked, 4
 * favorite, 5 the id, 6 the hash, 7 read-only, 9 the page type, 10 the scanner JSON, 11 hidden, 12
 * predefined and 13 the "no settings" flag of an imported page.
 */
public class QuotePagePersistentItem implements Serializable2, ScannerRecord {

	public static class PersistentItemSettings extends ParsedProperties {
		public PersistentItemSettings(String stream) {
			super(stream);
		}

		public PersistentItemSettings() {
		}

		@Override
		public String getSeparator() {
			return QuotePagePersistentItem.getItemSeparator();
		}
	}

	/**
	 * Each separator is one SEPARATOR longer than the last: CONID_SEPARATOR is two, ITEM_SEPARATOR
	 * three and PAGE_SEPARATOR four, for instruments within a field, fields within a page and
	 * pages within a list.
	 */
	public static final String CONID_SEPARATOR = StringHelper.concat2(ParsedProperties.SEPARATOR, ParsedProperties.SEPARATOR);
	public static final String ITEM_SEPARATOR = StringHelper.concat2(CONID_SEPARATOR, ParsedProperties.SEPARATOR);
	public static final String PAGE_SEPARATOR = StringHelper.concat2(ITEM_SEPARATOR, ParsedProperties.SEPARATOR);

	/**
	 * Slot-indexed fields of the page; instruments is held apart and copied into slot 2 only by
	 * serialize.
	 */
	public final ParsedProperties settings;
	public DirtyTrackingList instruments;
	/**
	 * Set when the page itself changed; isDirty also counts the changes tracked by the instrument
	 * list.
	 */
	public final AtomicBoolean dirty = new AtomicBoolean();

	/**
	 * Slot 2 is parsed into instruments, and when slot 9 holds no known page type the page
	 * defaults to WATCHLIST.
	 */
	public QuotePagePersistentItem(String val) {
		settings = new PersistentItemSettings(val);
		instruments = parseInstruments(settings.getString(2));
		if (null == getPageType()) {
			setPageType(QuotePageType.WATCHLIST);
		}
	}

	/**
	 * Maps QuotePage fields onto slots: isPersisted to locked, isChanged to favorite, the page id
	 * to slot 5, getSymbolListId to slot 6, getAlias to the scanner JSON and isLoading to dirty.
	 */
	public QuotePagePersistentItem(QuotePage page) {
		settings = new PersistentItemSettings();
		setName(page.getName());
		setInstruments(new DirtyTrackingList(page.getQuotes()));
		setLocked(page.isPersisted());
		setFavorite(page.isChanged());
		setTitle(page.getId());
		setSymbol(page.getSymbolListId());
		setReadOnly(page.isReadOnly());
		setPageType(page.getPageType());
		setScannerJson(page.getAlias());
		dirty.set(page.isLoading());
	}

	public QuotePagePersistentItem(QuotePagePersistentItem other) {
		// The settings are copied, not shared, so later setters on either item leave the other as
		// it is.
		settings = new PersistentItemSettings();
		settings.putAll(other.settings);
		setName(other.getName());
		// The instruments are wrapped in a new DirtyTrackingList rather than sharing the other
		// item's list object.
		setInstruments(new DirtyTrackingList(other.getFilters()));
		setLocked(other.isLocked());
		setFavorite(other.isFavorite());
		dirty.set(other.dirty.get());
	}

	/**
	 * Each CONID_SEPARATOR-delimited token becomes a QuotePersistentItem, and clearDirty runs
	 * after the adds so a freshly parsed list does not count as changed.
	 */
	public static DirtyTrackingList parseInstruments(String stream) {
		DirtyTrackingList ret = new DirtyTrackingList();
		StringSplitter splitter = new StringSplitter(stream, CONID_SEPARATOR);
		while (splitter.hasMoreTokens()) {
			ret.add(new QuotePersistentItem(splitter.nextToken()));
		}
		ret.clearDirty();
		return ret;
	}

	public static String getItemSeparator() {
		return ITEM_SEPARATOR;
	}

	// Creates copy of QuotePage for new QuotePagePersistentItem
	public static QuotePagePersistentItem createCopy(QuotePage page) {
		QuotePagePersistentItem ret = new QuotePagePersistentItem(page);
		// pages that are not watchlists are copied as watchlists
		if (!page.isWatchlist()){
			ret.setPageType(QuotePageType.WATCHLIST);
			MessageUtils.logInfo(String.format("QuotePagePersistentItem.createCopy: based on %s page", page.getPageType()));
		}
		// The copy also loses read-only, its id (slot 5) and its hash (slot 6), and is marked
		// dirty; with no id, equals compares it with other pages by name.
		ret.setReadOnly(false);
		ret.setTitle("");
		ret.setSymbol("");
		ret.dirty.set(true);
		return ret;
	}

	@SuppressWarnings("rawtypes")
	public static String serializeList(List items) {
		return UserPersistentStorage.joinItems(items, PAGE_SEPARATOR);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static List deserializeList(String stream) {
		if (CoreUtils.isEmpty(stream)) {
			return null;
		} else {
			List ret = new CopyOnWriteArrayList();
			StringSplitter splitter = new StringSplitter(stream, PAGE_SEPARATOR);
			while (splitter.hasMoreTokens()) {
				ret.add(new QuotePagePersistentItem(splitter.nextToken()));
			}
			return ret;
		}
	}

	public void setFavorite(boolean b) {
		settings.setBool(4, b);
	}

	public boolean isFavorite() {
		return settings.getBool(4);
	}

	@Override
	public DirtyTrackingList getFilters() {
		return instruments;
	}

	public void setInstruments(DirtyTrackingList value) {
		instruments = value;
	}

	/** The page's quotes (its instruments). */
	public DirtyTrackingList getQuotes() {
		return instruments;
	}

	/** The id is kept in the slot that getId reads. */
	public void setId(String id) {
		settings.setString(5, id);
	}

	/** The label is kept in the slot that getLabel reads. */
	public void setLabel(String label) {
		settings.setString(6, label);
	}

	public void reset() {
		instruments.clearDirty();
		dirty.set(false);
	}

	public void setScannerJson(String stream) {
		settings.setString(10, stream);
	}

	/**
	 * True when the page is not read-only and isValid is false, so an empty watchlist without an
	 * id is not deletable.
	 */
	public boolean isDeletable() {
		return !isReadOnly() && !isValid();
	}

	// update only fields which came from fenleMex and could be changed on fenleMex
	public boolean updateFromFenleMexIfNeeded(QuotePagePersistentItem value, boolean checkHash, AtomicBoolean bUpdated){
		StringBuilder logMsg = new StringBuilder();
		String type;
		if (null != getPageType()){
			type = getPageType().toStream();
		} else {
			type = "watchlist";
		}
		boolean lazyRefresh = false;

		if (CoreUtils.isNotEmpty(value.getName()) && !CoreUtils.stringsEqual(getName(), value.getName())){
			logMsg.append(String.format("%s '%s' renamed to '%s'", type, getName(), value.getName())).append(";");
			setName(value.getName());
			lazyRefresh = true;
		}
		// An id change is logged as an error only when this item already had an id, so the first
		// id set after createCopy is not reported as an error.
		if (!CoreUtils.stringsEqual(getId(), value.getId())){
			String str = String.format("%s with ID=%s changed to ID=%s", type, getId(), value.getId());
			if (CoreUtils.isNotEmpty(getId())) {
				MessageUtils.logError("QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + str);
			}
			logMsg.append(str).append(";");
			setTitle(value.getId());
		}
		String valueHash = value.getLabel();
		String thisHash = getLabel();
		// Hashes are compared ignoring case, and only when checkHash is set.
		if (checkHash && CoreUtils.isNotEmpty(valueHash) && !MessageUtils.equalsIgnoreCaseSafe(valueHash, thisHash)) {
			logMsg.append(String.format("%s with ID=%s hash changed to =%s", type, getId(), valueHash)).append(";");
			setSymbol(valueHash);
		}
		CopyOnWriteArrayList valueInstruments = value.getFilters();
		CopyOnWriteArrayList thisInstruments = getFilters();
		// The lists count as equal when each contains all of the other, ignoring order; this [A,
		// B] against incoming [B, A] changes nothing, while incoming [A] replaces the list in
		// place.
		if (!MessageUtils.isEmptyCollection(valueInstruments) &&
				(!thisInstruments.containsAll(valueInstruments) ||
				!valueInstruments.containsAll(thisInstruments))) {
			getFilters().clear();
			getFilters().addAll(valueInstruments);
			logMsg.append(String.format("%s with ID=%s instruments has been changed", type, getId())).append(";");
			lazyRefresh = true;
		}
		boolean valueReadonly = value.isReadOnly();
		if (isReadOnly() != valueReadonly) {
			logMsg.append(String.format("%s with ID=%s read-only changed to =%s", type, getId(), valueReadonly)).append(";");
			setReadOnly(valueReadonly);
		}
		String valueJson = value.getCode();
		String thisJson = getCode();
		if (CoreUtils.isNotEmpty(valueJson) && !MessageUtils.equalsIgnoreCaseSafe(valueJson, thisJson)) {
			logMsg.append(String.format("%s with ID=%s scannerJSON changed to =%s", type, getId(), valueJson)).append(";");
			setScannerJson(valueJson);
		}
		if (lazyRefresh && (null != bUpdated)){
			bUpdated.set(true);
		}
		if (logMsg.length() > 0) {
			MessageUtils.logWithFlag("QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + logMsg, true);
			return true;
		}
		return false;
	}

	@Override
	public String serialize() {
		// Slot 2 is refreshed from instruments here, so edits to the list reach the stored text
		// only through serialize.
		settings.setString(2, UserPersistentStorage.joinItems(instruments, CONID_SEPARATOR));
		return settings.serialize();
	}

	@Override
	public void setSymbol(String symbol) {
		// Writes slot 6, the same slot setLabel writes and getLabel reads as the hash.
		settings.setString(6, symbol);
	}

	@Override
	public QuotePageType getPageType() {
		// Null when slot 9 is empty or holds no known code.
		return QuotePageType.findByCode(settings.getString(9));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public List getItems() {
		List conidsList = new ArrayList<>();
		for (Object item : getFilters()) {
			// Every instrument must be a QuotePersistentItem, and the result lists their
			// getConIdEx values in list order.
			conidsList.add(((QuotePersistentItem) item).getConIdEx());
		}
		return conidsList;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		QuotePagePersistentItem newItem1 = (QuotePagePersistentItem) o;
		String idFrom = getId();
		String nameFrom = getName();
		String idTo = newItem1.getId();
		String nameTo = newItem1.getName();
		// Ids decide when both pages have one and are compared ignoring case; otherwise the names
		// must match exactly. For example, ids "w1" and "W1" match, but if either id is empty the
		// names decide.
		return CoreUtils.isNotEmpty(idTo) && CoreUtils.isNotEmpty(idFrom)
				? MessageUtils.equalsIgnoreCaseSafe(idTo, idFrom)
				: CoreUtils.stringsEqual(nameTo, nameFrom);
	}

	@Override
	public void setTitle(String title) {
		// Writes slot 5, the same slot that setId writes and getId reads.
		settings.setString(5, title);
	}

	@Override
	public String getCode() {
		return settings.getString(10);
	}

	@Override
	public boolean isValid() {
		// True only for a WATCHLIST with no instruments and no id.
		return getPageType() == QuotePageType.WATCHLIST
				&& MessageUtils.isEmptyCollection(instruments)
				&& CoreUtils.isEmpty(getId());
	}

	@Override
	public String getId() {
		return settings.getString(5);
	}

	@Override
	public String getLabel() {
		return settings.getString(6);
	}

	@Override
	public String getName() {
		return settings.getString(1);
	}

	/**
	 * Either the page flag or the instrument list's own tracking makes the item dirty, and reset
	 * clears both.
	 */
	public boolean isDirty() {
		return dirty.get() || instruments.isDirty();
	}

	public String getSubtitle() {
		return settings.getString(8);
	}

	public void setLocked(boolean b) {
		settings.setBool(3, b);
	}

	public boolean isLocked() {
		return settings.getBool(3);
	}

	public void setShared(boolean b){
		// isHidden reads this same slot 11, so a shared page reports itself as hidden.
		settings.setBool(11, b);
	}

	/** A page the app built from a predefined contract list (not one the user made), kept in slot 12. */
	public void setPredefined(boolean b) {
		settings.setBool(12, b);
	}

	/** The imported list's "no_settings" flag (the page comes without settings of its own), kept in slot 13. */
	public void setDescriptor(boolean noSettings) {
		settings.setBool(13, noSettings);
	}

	@Override
	public String toString() {
		// Builds the type, a dash and the name, then ID, Hash, Read-Only and conids, each added
		// only when present.
		StringBuilder sb = new StringBuilder();
		QuotePageType pageType = getPageType();
		if (null != pageType){
			sb.append(pageType).append("-");
		}
		sb.append(getName());
		String id = getId();
		String hash = getLabel();
		if (CoreUtils.isNotEmpty(id)) {
			sb.append(", ID=").append(id);
		}
		if (CoreUtils.isNotEmpty(hash)) {
			sb.append(", Hash=").append(hash);
		}
		if (isReadOnly()) {
			sb.append(", Read-Only");
		}
		@SuppressWarnings("rawtypes")
		List items = getItems();
		if (!MessageUtils.isEmptyCollection(items)) {
			sb.append(", conids").append(items);
		}
		return sb.toString();
	}

	public boolean isHidden() {
		return settings.getBool(11);
	}

	public void setName(String name) {
		settings.setString(1, name);
	}

	public void setReadOnly(boolean b) {
		settings.setBool(7, b);
	}

	public boolean isReadOnly() {
		return settings.getBool(7);
	}

	public void setPageType(QuotePageType watchlist) {
		// watchlist must not be null, because toStream is called on it directly.
		settings.setString(9, watchlist.toStream());
	}
}
