/*
 * Order row built without an order or source row that instead holds a recurring investment and its
 * record, both fixed at construction and read back through the getters.
 */
package app.orders.ui;

import control.Record;
import app.shared.recurringinvestment.RecurringInvestment;

public class RecurringRow extends OrderRow {
    public final RecurringInvestment investment;
    public final Record record;
    public RecurringRow(RecurringInvestment investment_, Record record_) {
        super(null, null);
        this.investment = investment_;
        this.record = record_;
    }
    public Record getRecord() {return record;}
    public RecurringInvestment getInvestment() {return investment;}
}
