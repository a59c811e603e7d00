/*
 * Holds the rows of one scanner result. load rebuilds the records, title and subtitle from a full
 * reply, and applyUpdate then patches records that already exist. loadDevices separately builds
 * one ContractDescriptor per row group of a message. records is a copy-on-write list, so iterating
 * over it is not disturbed by updates made at the same time.
 */
package app.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.contract2.ContractDescriptor;
import app.flags.QuoteRequest;
import control.Control;
import control.MarketDataChanges;
import fix.tag.FieldTags;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import text.CoreUtils;
import utils.ObjectVector;

public class ScannerManager {
    public final List records;
    public String title;
    public String subtitle;

    public ScannerManager() {
        this.records = new CopyOnWriteArrayList();
    }

    public static List loadDevices(ScannerRequest message) {
        List entries = new ArrayList();
        ApiMessage inf;
        // Row groups are collected by ROW_ID, and each one gives a descriptor built from its
        // CONTRACT string.
        ObjectVector infService = MessageUtil.collectGroups(FieldTags.ROW_ID.getId(), message);

        for (int i = 0; i < infService.size(); i += 1) {
            inf = (ApiMessage) infService.elementAt(i);
            ContractDescriptor descriptor = new ContractDescriptor(
                    FieldTags.CONTRACT.getString(inf));
            entries.add(descriptor);
        }

        return entries;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A linear search that compares each record's name with the token. It returns the first match,
     * or null when nothing matches.
     */
    public final ScannerRecord findRecord(String token) {
        ScannerRecord record = null;

        for (int i = 0; i < records.size(); ++i) {
            ScannerRecord desc = (ScannerRecord) records.get(i);
            if (CoreUtils.stringsEqual(desc.getName(), token)) {
                record = desc;
                break;
            }
        }

        return record;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Rows whose ROW_ID is empty, or that match no record, are skipped. This method never adds
     * records, so load has to run first.
     */
    public void applyUpdate(QuoteRequest message) {
        final ObjectVector infService = MessageUtil.collectGroups(FieldTags.ROW_ID.getId(), message);
        int count = infService.size();
        Control.getInstance().getBootstrapHandler();

        for (int i = 0; i < count; i += 1) {
            final ApiMessage inf = (ApiMessage) infService.get(i);
            String token = FieldTags.ROW_ID.getString(inf);
            if (CoreUtils.isNotEmpty(token)) {
                final ScannerRecord record = findRecord(token);
                if (record != null) {
                    // Each record gets a new MarketDataChanges, which is dropped after the call.
                    record.applyChanges(inf, new MarketDataChanges());
                }
            }
        }
    }

    public void load(ScannerRequest head) {
        // The list is cleared first, so no row from an earlier reply survives.
        records.clear();
        this.title = FieldTags.TITLE.getString(head);
        this.subtitle = FieldTags.SUBTITLE.getString(head);
        ObjectVector rows = MessageUtil.collectGroups(FieldTags.ROW_ID.getId(), head);

        for (int i = 0; i < rows.size(); i++) {
            ApiMessage row = (ApiMessage) rows.elementAt(i);
            // ROW_ID becomes the record's attached order and CONTRACT its descriptor; applyValues
            // then fills in the remaining fields.
            ScannerRecord record = new ScannerRecord(
                    new ContractDescriptor(FieldTags.CONTRACT.getString(row)),
                    FieldTags.ROW_ID.getString(row));
            record.applyValues(row);
            this.records.add(record);
        }
    }

    public List getRecords() {
        return records;
    }
}
