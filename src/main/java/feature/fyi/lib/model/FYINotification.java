package feature.fyi.lib.model;

import java.util.Date;
import java.util.Objects;

/**
 * One notification of the notification (FYI) service: its type, id, time, text and state.
 * Updates of the same notification (same id) are merged into the instance first received.
 */
public class FYINotification {
    private final int number;
    private final LazyTypeHolder type;
    private final String id;
    private Date date;
    private String message;
    private String messageKey;
    private boolean read;
    private String extra;
    private boolean dismissible;

    public FYINotification(int number, LazyTypeHolder type, String id, Date date, String message, String messageKey,
                           boolean read, String extra, boolean dismissible) {
        this.number = number;
        this.type = type;
        this.id = id;
        this.date = date;
        this.message = message;
        this.messageKey = messageKey;
        this.read = read;
        this.extra = extra;
        this.dismissible = dismissible;
    }

    /** The version (sequence number) of the message that carried it. */
    public int getNumber() {
        return number;
    }

    public int getVersion() {
        return number;
    }

    public InternedIdentifier getType() {
        return type != null ? type.getType() : null;
    }

    public LazyTypeHolder getTypeHolder() {
        return type;
    }

    public String getId() {
        return id;
    }

    /** The key the lists select and look notifications up by: the id. */
    public String getKey() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public Date getPublishDate() {
        return date;
    }

    /** The text shown in the list. */
    public String getSummary() {
        return message;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /** The longer text shown when the row is opened. */
    public String getExpandText() {
        return extra;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isExpandable() {
        return extra != null && !extra.isEmpty();
    }

    public boolean isDismissible() {
        return dismissible;
    }

    /** A notification the user cannot dismiss stays pinned in the list. */
    public boolean isPinned() {
        return !dismissible;
    }

    /** Takes over the changing state of another copy of this notification. */
    public void update(FYINotification other) {
        if (other.date != null) {
            date = other.date;
        }
        message = other.message;
        messageKey = other.messageKey;
        read = other.read;
        extra = other.extra;
        dismissible = other.dismissible;
    }

    /** Merges the update; returns whether anything changed. */
    public boolean applyUpdate(FYINotification other) {
        boolean changed = !Objects.equals(message, other.message) || !Objects.equals(messageKey, other.messageKey)
                || read != other.read || !Objects.equals(extra, other.extra) || dismissible != other.dismissible
                || (other.date != null && !other.date.equals(date));
        if (changed) {
            update(other);
        }
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FYINotification && Objects.equals(id, ((FYINotification) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "FYINotification[id=" + id + ", type=" + type + ", read=" + read + "]";
    }
}
