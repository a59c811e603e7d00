/*
 * Turns one ScannerRecord into a list row. buildRecord copies contract details and record fields
 * into a QuotePersistentItem that becomes the row's source, and the record itself is kept as the
 * control record. The row's value is the source's contract id, its sort key is that value's
 * descriptor, and that key decides whether the row can expand.
 */
package scanner;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDetails;
import app.rules.ScannerRecord;
import app.tablemodel.LoginListItem;
import app.watchlist.QuotePersistentItem;
import text.CoreUtils;

public class ScannerRow extends LoginListItem {

    public ScannerRow(ScannerRecord scanData) {
        super(buildRecord(scanData));
        // Keeps the original record, so ScannerTableModelController.removeRow can find this row by
        // object identity when the record reports an update.
        setControlRecord(scanData);
    }

    public static QuotePersistentItem buildRecord(ScannerRecord item) {
        ContractDetails cd = item.getContractDetails();
        // getContractDetails must not return null, since symbol, company name and listing exchange
        // are all read from it. The symbol fills both the underlying and the listing name.
        QuotePersistentItem.QuotePersistentItemBuilder builder = new QuotePersistentItem
            .QuotePersistentItemBuilder(item.getContractDescriptor())
            .withUnderlying(cd.getSymbol())
            .withCategory(cd.getCompanyName())
            .withSecType(item.getSecType())
            .withDataLabel(item.getDataLabel())
            .withListingName(cd.getSymbol())
            .withDescriptions(item.getDescription1(), item.getDescription2(), item.getDescription3(), item.getDescription4())
            .withTradeClass(cd.getListingExchange())
            .withLocalSymbol(item.getLocalSymbol());
        return builder.build();
    }

    @Override
    public String getSortKey() {
        ContractDescriptor item = getValue();
        // Falls back to an empty string when there is no value, so sorting and isExpandable never
        // receive null.
        return (item != null) ? item.getDescriptor() : "";
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /** A row with a contract key can expand (as RowExpander.isExpandable reads the sort key). */
    public boolean isExpandable() {
        return CoreUtils.isNotBlank(getSortKey());
    }

    /** The expanded row is the one the expander highlighted. */
    public boolean isExpanded() {
        return isHighlighted();
    }

    @Override
    public ContractDescriptor getValue() {
        QuotePersistentItem item = getSource();
        // Null when there is no source or the source has no security type; that null also makes
        // the sort key empty and the row not expandable.
        return ((item != null && item.hasSecType()) ? item.getConIdEx() : null);
    }
}
