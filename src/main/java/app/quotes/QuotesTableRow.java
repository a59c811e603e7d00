/*
 * Wraps one persisted watchlist quote and its live market-data Record as a table row. The
 * constructor finds the Record for the quote's contract through the Control singleton, copies the
 * quote's expiry type onto it and keeps the quote's flag. Most getters read straight from the
 * source quote. The subscription methods (applyUpdate and setRecordFlag) subscribe or unsubscribe
 * a listener on the Record or on its derived record, and for rows without an expander they also
 * pass the L1 follower records on in one batch. The visible flag decides whether the control
 * record is the Record itself or its derived record, and getColumnText builds its fallback chain
 * on that choice.
 */
package app.quotes;

import android.content.Context;

import app.config.ColumnTitleProvider;
import app.contract2.ContractDescriptor;
import app.requests.AccountRequest;
import app.shared.columnchooser.ToggleState;
import app.shared.ui.table.DetailItem;
import app.shared.ui.table.PrecisionProvider;
import app.sorting.SortingModel;
import app.tablemodel.LoginListItem;
import app.watchlist.QuotePersistentItem;

import control.Control;
import control.ControlProvider;
import control.OrderTicket;
import control.Record;

import java.util.List;
import java.util.stream.Collectors;

import text.CoreUtils;

import utils.MessageUtils;

public class QuotesTableRow extends LoginListItem implements PrecisionProvider, SortingModel.SortKeyed, DetailItem, ColumnTitleProvider {
    /**
     * Notified through onRowAdded by setRecordAndNotify, and set to null by clearListener.
     */
    public QuotesListener listener4;
    /**
     * Filled lazily by getDisplayInfo; once it is non-null, later calls return it unchanged.
     */
    public AccountRequest quoteInfo;
    /**
     * Passed to boolOrDefault with a default of true in getControlRecord; when that call yields
     * false, the derived record stands in as the control record.
     */
    public Boolean visible;
    /** Copied from the persisted quote's flag when the row is built. */
    public boolean flagged;
    /** Whether the row's inline detail is open. */
    public boolean expanded;

    /**
     * A null quote returns right after the super call, so the placeholder row gets no Record and
     * no flag. Otherwise the expiry type is copied onto the Record before it is attached, so the
     * row's Record carries the quote's expiry setting from the start.
     */
    public QuotesTableRow(QuotePersistentItem quotePersistentItem) {
        super(quotePersistentItem);
        if (quotePersistentItem == null) {
            return;
        }
        ContractDescriptor conIdEx = quotePersistentItem.getConIdEx();
        Record recordByConId = Control.getInstance().getRecord(conIdEx);
        recordByConId.setExpiryType(quotePersistentItem.getExpiryType());
        setControlRecord(recordByConId);
        setFlagged(quotePersistentItem.isFlagged());
    }

    /**
     * A null ticket gives null rather than throwing, which lets getColumnText try one source after
     * another until one gives a value.
     */
    public static String columnValue(int tag, OrderTicket orderTicket) {
        return orderTicket != null ? orderTicket.getTagValue(tag) : null;
    }

    public static String columnDisplayValue(int i, OrderTicket orderTicket) {
        return orderTicket != null ? orderTicket.getOverrideValue(i) : null;
    }

    /**
     * Used as a stream filter, so subscribing (with flag true) happens as a side effect of
     * filtering. Only followers whose subscribeListener returns true are kept and sent.
     */
    public static boolean matchesAddFilter(ControlProvider controlProvider, Record record) {
        return record.subscribeListener(controlProvider, true);
    }

    /**
     * The unsubscribe counterpart of matchesAddFilter. It is also used as a filter, with the
     * unsubscribe as a side effect.
     */
    public static boolean matchesRemoveFilter(ControlProvider controlProvider, Record record) {
        return record.unsubscribeListener(controlProvider, true);
    }

    /**
     * Needs a source quote, because getSource() is dereferenced without a check. With derived set,
     * only the derived record is subscribed and followers are left alone. Otherwise the main
     * Record is subscribed, and rows without an expander also subscribe each L1 follower. The
     * followers that report true are sent in one sendRecordList call, and an empty result sends
     * nothing.
     */
    public final void applyUpdate(ControlProvider provider, boolean flag, boolean derived) {
        QuotePersistentItem item = getSource();
        Record rec = getRecord();
        rec.setExpiryType(item.getExpiryType());
        if (derived) {
            rec.getDerivedRecord().subscribeListener(provider, flag);
            return;
        }
        rec.subscribeListener(provider, flag);
        if (!hasExpander()) {
            List records = (List) rec.getL1List().stream().filter((follower) -> matchesAddFilter(provider, follower)).collect(Collectors.toList());
            if (records.size() > 0) {
                Control.getInstance().sendRecordList(records);
            }
        }
    }

    @Override
    public int getPrecision() {
        // Returns Integer.MAX_VALUE when the row has no Record, for example the placeholder row.
        Record record = getRecord();
        return record == null ? Integer.MAX_VALUE : record.getPrecision();
    }

    public void updateChildRecord(ControlProvider provider, boolean flag) {
        this.applyUpdate(provider, flag, true);
    }

    @Override
    public String getColumnText(int i, ToggleState state) {
        String col;
        Record rec = getControlRecord();
        String catalor = columnValue(i, rec);
        if (catalor == null) {
            Record catSrc = getRecord();
            if (catSrc != null) {
                col = catSrc != rec ? columnValue(i, catSrc) : columnValue(i, catSrc.getDerivedRecord());
            } else {
                col = catalor;
            }
        } else {
            col = catalor;
        }
        if (col == null) {
            col = columnDisplayValue(i, rec);
            if (col == null) {
                Record quoteSrc = getRecord();
                if (quoteSrc != null) {
                    col = quoteSrc != rec ? columnDisplayValue(i, quoteSrc) : columnDisplayValue(i, quoteSrc.getDerivedRecord());
                }
            }
        }
        return col;
    }

    /**
     * Does the same as updateRecordState, a non-derived subscribe.
     */
    public void updateRecord(ControlProvider provider, boolean flag) {
        this.applyUpdate(provider, flag, false);
    }

    @Override
    public String getDetailText() {
        // The detail text is the sanitized source value, followed by a space and the info text
        // only when the row has legs and info is non-empty.
        StringBuilder displayText = new StringBuilder(CoreUtils.sanitize(getSourceValue(false)));
        // The info text is appended only for rows with legs.
        if (this.hasLegs()) {
            String info = getInfo();
            if (!CoreUtils.isEmpty(info)) {
                displayText.append(" ");
                if (CoreUtils.isEmpty(info)) {
                    info = "";
                }
                displayText.append(info);
            }
        }
        return displayText.toString();
    }

    /**
     * Mirror of applyUpdate for unsubscribing; unlike it, the L1 followers are also unsubscribed
     * for the derived record, and a null record (or a row without a derived record) does nothing.
     */
    public void setRecordFlag(ControlProvider provider, boolean flag, boolean derived) {
        Record rec = getRecord();
        // Picks the derived record or the Record itself; a missing Record leaves the target null,
        // and nothing happens.
        Record target = rec == null ? null : derived ? rec.getDerivedRecord() : rec;
        if (target != null) {
            target.unsubscribeListener(provider, flag);
            if (!this.hasExpander()) {
                // Followers are always unsubscribed with flag true, whatever flag was passed. Only
                // those whose unsubscribe returns true are sent.
                List records = (List) target.getL1List().stream().filter(
                        (follower) -> QuotesTableRow.matchesRemoveFilter(provider, follower)).collect(Collectors.toList());
                if (records.size() > 0) {
                    Control.getInstance().sendRecordList(records);
                }
            }
        }
    }

    public void setChildRecordFlag(ControlProvider provider, boolean flag) {
        setRecordFlag(provider, flag, true);
    }

    public void setRecordFlagDirect(ControlProvider provider, boolean flag) {
        setRecordFlag(provider, flag, false);
    }

    /** The quote's contract (conid@exchange). */
    public ContractDescriptor conidEx() {
        // Expects a source quote. Unlike getValue, it has no null guard.
        return this.getSource().getConIdEx();
    }

    @Override
    public ContractDescriptor getItemKey() {
        return this.getSource().getConIdEx();
    }

    @Override
    public String getSortKey() {
        // The sort key is the contract's descriptor string, or null when the row has no quote.
        ContractDescriptor value = this.getValue();
        return value != null ? value.getDescriptor() : null;
    }

    @Override
    public AccountRequest getDisplayInfo() {
        if (this.quoteInfo != null) {
            return this.quoteInfo;
        }
        QuotePersistentItem src = this.getSource();
        // When the quote has no security type, quoteInfo stays null, and the next call tries
        // again.
        if (src != null && src.hasSecType()) {
            OrderTicket target = this.getRecord();
            this.quoteInfo = new AccountRequest(target != null ? target.getInstrument() : null, src.getSecType());
        }
        return this.quoteInfo;
    }

    @Override
    public String getName() {
        QuotePersistentItem src = this.getSource();
        return src.getSecType();
    }

    @Override
    public String getSubtitle() {
        QuotePersistentItem src = this.getSource();
        return src.getExpiryLabel();
    }

    @Override
    public CharSequence getSummary(Context context) {
        QuotePersistentItem src = this.getSource();
        return src.formatDisplay(context);
    }

    @Override
    public String getCaption() {
        QuotePersistentItem src = this.getSource();
        return src.getSourceLabel();
    }

    @Override
    public String getHeader() {
        QuotePersistentItem src = this.getSource();
        return src.buildDisplayName(false);
    }

    @Override
    public int getSortOrder() {
        QuotePersistentItem src = this.getSource();
        // Returns -1 when there is no source quote; otherwise the quote's stored list index.
        return src == null ? -1 : src.getListIndex();
    }

    public void clearListener() {
        listener4 = null;
    }

    public String getNote() {
        QuotePersistentItem src = this.getSource();
        return src.getCategory();
    }

    public String getInfo() {
        QuotePersistentItem src = this.getSource();
        return src.getDescription4();
    }

    @Override
    public ContractDescriptor getValue() {
        QuotePersistentItem src = this.getSource();
        return src != null ? src.getConIdEx() : null;
    }

    @Override
    public String getCellText(int column, ToggleState state) {
        OrderTicket source = this.record();
        return columnValue(column, source);
    }

    public Record getRecord() {
        return (Record) super.record();
    }

    @Override
    public Record getControlRecord() {
        Record source = this.getRecord();
        // A visible value that boolOrDefault turns into false switches to the derived record, and
        // a null Record stays null.
        if (!MessageUtils.boolOrDefault(this.getVisible(), true)) {
            source = source == null ? null : source.getDerivedRecord();
        }

        return source;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        // Does nothing for a row without a quote, so the placeholder row's order is never stored.
        QuotePersistentItem src = this.getSource();
        if (src != null) {
            src.setListIndex(sortOrder);
        }
    }

    public Boolean getVisible() {
        return visible;
    }

    @Override
    public String toString() {
        QuotePersistentItem src = this.getSource();
        return new StringBuilder().append("QuotesTableRow [visible=").append(visible).append("; ").append("quote").append(src != null ? src.getConIdEx() : "null").append("record:").append(this.getRecord()).append("]").toString();
    }

    public void setRecordAndNotify(Record record, boolean notifyListener) {
        // A Record without a control record is ignored: the quote is not updated and no listener
        // is notified. Otherwise the quote takes its values from the Record, and onRowAdded fires
        // only when notifyListener is true and a listener is set.
        if (record.getControlRecord() == null) {
            return;
        }
        var src = this.getSource();
        src.updateFromRecord(record);
        QuotesListener listener = this.listener4;
        if (listener != null && notifyListener) {
            listener.onRowAdded(this);
        }
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setListener(QuotesListener quotesListener) {
        this.listener4 = quotesListener;
    }

    /**
     * FakeQuoteRow overrides this method to do nothing, so the placeholder row never subscribes.
     */
    public void updateRecordState(ControlProvider provider, boolean flag) {
        this.applyUpdate(provider, flag, false);
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /** The persisted quote the row shows; null for the placeholder row. */
    public QuotePersistentItem getQuote() {
        return getSource();
    }

    /** Same as getQuote. */
    public QuotePersistentItem getQuoteInfo() {
        return getSource();
    }

    /** The placeholder (add) row has no persisted quote behind it. */
    public boolean isPlaceholder() {
        return !hasSource();
    }

    /** Same as isPlaceholder: the trailing or leading row that adds a quote. */
    public boolean isAddRow() {
        return isPlaceholder();
    }

    /** The contract's description, as the row's detail text shows it. */
    public String getContractDescription() {
        return getDetailText();
    }

    /** Rows with an expander open an inline detail when tapped. */
    public boolean isExpandable() {
        return hasExpander();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
