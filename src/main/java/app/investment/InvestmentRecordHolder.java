/*
 * Pairs a recurring investment with its record as one list item; the investment is fixed at
 * construction, while the record can be replaced through setRecord, so getRecord always returns
 * the latest one set.
 */
package app.investment;

import control.Record;

import app.shared.recurringinvestment.RecurringInvestment;

import app.tablemodel.ListItem;

public final class InvestmentRecordHolder extends ListItem {
    public final RecurringInvestment investment;
    /**
     * Not final, unlike investment: a holder can be reused for a newer record of the same
     * investment.
     */
    public Record record;

    public InvestmentRecordHolder(RecurringInvestment investment, Record record) {
        this.investment = investment;
        this.record = record;
    }

    public final Record getRecord() {
        return record;
    }

    public final RecurringInvestment getInvestment() {
        return investment;
    }

    public final void setRecord(Record record) {
        this.record = record;
    }
}
