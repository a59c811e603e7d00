package records;

import app.records.RecordBinding;

/**
 * A client bound to a record holder (app.records.RecordHolder.bind).
 */
public interface RecordHolderListener extends RecordBinding {
}
