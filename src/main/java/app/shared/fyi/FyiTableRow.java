package app.shared.fyi;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.fyi.FyiNotificationItem;
import app.tablemodel.ListItem;

import feature.fyi.lib.model.FYINotification;

/**
 * One row of the FYI list: a notification item with its expand state and disclaimer state, or the
 * placeholder row (no notification) shown with the text whose string id is set in rowLayoutId.
 */
public class FyiTableRow extends ListItem {

    public enum FyiRowState {
        CLOSED,
        OPENED;

        public boolean isOpened() {
            return this == OPENED;
        }
    }

    public final FyiNotificationItem notification;
    /** The notification's type has FYI settings (a config). */
    public final boolean hasConfig;
    public final String summary;
    public int rowLayoutId;
    public FyiRowState rowState = FyiRowState.CLOSED;
    public boolean disclaimerShown;

    /** The placeholder row. */
    public FyiTableRow() {
        this(null, false);
    }

    public FyiTableRow(FyiNotificationItem notification, boolean hasConfig) {
        this.notification = notification;
        this.hasConfig = hasConfig;
        this.summary = notification != null ? notification.getSummary() : null;
    }

    /** The placeholder row has no notification. */
    public boolean isPlaceholder() {
        return notification == null;
    }

    public FyiNotificationItem getNotification() {
        return notification;
    }

    public String getNotificationId() {
        return notification != null ? notification.getId() : null;
    }

    /** The key the listeners get for the row: the notification id. */
    public String getKey() {
        return getNotificationId();
    }

    public Date getDate() {
        return notification != null ? notification.getPublishDate() : null;
    }

    /** The notification was published today. */
    public boolean isSameDay() {
        Date date = getDate();
        if (date == null) {
            return false;
        }
        Calendar published = Calendar.getInstance();
        published.setTime(date);
        Calendar now = Calendar.getInstance();
        return published.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && published.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** The publish time, in the short time format of the locale; empty without a date. */
    public String getTimeText() {
        Date date = getDate();
        return date != null ? DateFormat.getTimeInstance(DateFormat.SHORT).format(date) : "";
    }

    /** The publish date, in the medium date format of the locale; empty without a date. */
    public String getDateText() {
        Date date = getDate();
        return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "";
    }

    public FyiRowState getRowState() {
        return rowState;
    }

    public FyiRowState getExpandState() {
        return rowState;
    }

    public void toggleState() {
        rowState = rowState.isOpened() ? FyiRowState.CLOSED : FyiRowState.OPENED;
    }

    /** The notification's type is subscribed to (not the list's selection: RowExpander never expands a selected row). */
    public boolean isSubscribed() {
        return notification != null && notification.isSelected();
    }

    /** Whether the row's disclaimer is shown (FyiSubscription.onDisclaimerToggled; the holder's toggle reads it). */
    public void setDisclaimerAccepted(boolean selected) {
        disclaimerShown = selected;
    }

    /**
     * Takes over an update of the row's notification and whether its type may be chosen.
     * @return true when the update was for this row's notification
     */
    public boolean matchesFilter(FYINotification updated, boolean choiceEnabled) {
        if (notification == null) {
            return false;
        }
        boolean matched = notification.updateNotification(updated, notification.isSelected());
        if (matched) {
            notification.setVisible(choiceEnabled);
        }
        return matched;
    }

    /**
     * The placeholder row is shown by its one text only (BaseFyiRowHolder.bindSummary: the string id in rowLayoutId,
     * which FyiListTableModel sets); a notification row shows its details, with or without settings of its type.
     */
    public boolean isSummary() {
        return isPlaceholder();
    }

    public String getName() {
        return summary;
    }

    public String getDescription() {
        return notification != null ? notification.getExpandDetails() : null;
    }

    public boolean hasDetails() {
        return notification != null && notification.isExpandable();
    }

    /** The subscription to the type can be changed (the item's sticky flag carries this). */
    public boolean isEditable() {
        return notification != null && notification.isSticky();
    }

    public boolean isDisclaimerShown() {
        return disclaimerShown;
    }

    public void setDisclaimerShown(boolean shown) {
        disclaimerShown = shown;
    }
}
