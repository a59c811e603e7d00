package records;

/**
 * A screen part that is updated from a record (updateFromRecord).
 */
public interface Updatable extends RecordListener {
}
