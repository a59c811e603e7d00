package records;

/**
 * A record listener that takes each update in updateFromRecord.
 */
public interface RecordUpdateListener extends RecordListener {
}
