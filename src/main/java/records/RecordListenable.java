package records;

/**
 * Something a record can be listened with (a record listener).
 */
public interface RecordListenable extends control.RecordListener {
}
