package app.records;

import app.flags.IntFlags;
import portfolio.TagSet;

/** Interface for communication between an implementor and {@link RecordHolder} */
public interface RecordBinding extends RecordListener {
    /**
     * Specification handed to RecordHolder.bind as the portfolio it reports.
     */
    TagSet getRecordSpec();
    IntFlags getRecordState();
}
