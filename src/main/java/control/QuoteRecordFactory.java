/*
 * Creates internal records whose ids are "QQ" plus a static counter. The counter is shared by
 * every instance and post-incremented, so the ids run QQ1, QQ2 and onward.
 */
package control;

import app.contract2.ContractDescriptor;

public class QuoteRecordFactory extends MarketDataManager
{
    public static int nextSequence = 1;

    @Override
    public Record createRecord(ContractDescriptor descriptor) {
        String sequenceBasedId = nextId();
        Record record = new Record(descriptor, sequenceBasedId);
        record.setInternal(true);
        return record;
    }

    public final String nextId() {
        return "QQ" + nextSequence++;
    }
}
