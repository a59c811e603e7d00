package app.fyi;

import fix.message.ApiMessage;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.InternedIdentifier;

import java.util.Date;

import text.CoreUtils;

import response.ResponseCallback;
import shared.app.BaseClient;
import utils.MessageUtils;

import app.tablemodel.ListItem;

public class FyiNotificationItem extends ListItem {
    public String extra;
    public final FYINotification notification;
    public boolean selected;
    public String label;
    public boolean visible;
    public boolean sticky;
    // whether the user accepted this type's disclaimer: at first whether the type's choice is enabled (no disclaimer
    // waits), then the config items' accepted flag
    public boolean disclaimerRead;

    public FyiNotificationItem(FYINotification notification, boolean selected, boolean visible, boolean sticky) {
        super();
        this.extra = "";
        this.notification = notification;
        this.selected = selected;
        this.visible = visible;
        this.sticky = sticky;
        this.disclaimerRead = visible;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getSummary() {
        return this.notification.getSummary();
    }

    public InternedIdentifier getType() {
        return this.notification.getType();
    }

    /**
     * Merges only when the ids match, and replaces the selection state in that case. The argument
     * must not be null.
     */
    public boolean updateNotification(FYINotification notification, boolean selected) {
        if (null != this.notification && CoreUtils.stringsEqual(this.notification.getId(), notification.getId())) {
            this.notification.update(notification);
            this.selected = selected;
            return true;
        }
        return false;
    }

    public Object getValue(ApiMessage field) {
        // Returns a fresh random value on every call, so repeated reads never match.
        return this.nextId();
    }

    public void setParent(ListItem parent) {
    }

    /**
     * Equality and hashCode use the notification id only. Items whose id is null are never equal,
     * and hashCode throws for them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || this.getClass() != o.getClass()) {
            return false;
        }
        FyiNotificationItem item = (FyiNotificationItem)o;
        return null != this.notification.getId() && CoreUtils.stringsEqual(this.notification.getId(), item.notification.getId());
    }

    @Override
    public int hashCode() {
        return this.notification.getId().hashCode();
    }

    public boolean isSticky() {
        return this.sticky;
    }

    public Date getPublishDate() {
        return this.notification.getPublishDate();
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getExpandDetails() {
        return this.notification.getExpandText();
    }

    /**
     * Returns the same text as getExpandDetails.
     */
    public String getExpandTitle() {
        return this.notification.getExpandText();
    }

    /**
     * The disclaimer of the notification's type, as FyiRefreshTask stores it (in extra) once it is
     * fetched; empty before that, which is what makes FyiSubscription fetch it.
     */
    public String getDisclaimerKey() {
        return this.extra;
    }

    /** The disclaimer text (HTML) the row shows as its notes until the disclaimer is accepted. */
    public String getNotes() {
        return this.extra;
    }

    /**
     * The notification's extended HTML page as FyiExtendedHtmlTask stores it (in label) once
     * fetched; empty before that, which is what makes FyiSubscription fetch it.
     */
    public String getExtendedHtml() {
        return this.label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isExpandable() {
        return this.notification.isExpandable();
    }

    /** Whether the notification has an extended page to open: one with a longer body (isExpandable). */
    public boolean hasExtendedHtml() {
        return isExpandable();
    }

    @Override
    public String toString() {
        return "FYI[publish date=" + this.getPublishDate() + ", summary=" + this.getSummary() + ", expand title=" + this.getExpandTitle() + ", expand details=" + this.getExpandDetails() + "]";
    }

    public String getId() {
        return this.notification.getId();
    }

    public void markRead() {
        this.notification.setRead(true);
    }

    public FYINotification getNotification() {
        return this.notification;
    }

    public FYINotification getFyiNotification() {
        return this.notification;
    }

    public boolean isRead() {
        return this.notification.isRead();
    }

    public void setDisclaimerRead(boolean read) {
        this.disclaimerRead = read;
    }

    public boolean isDisclaimerAccepted() {
        return this.disclaimerRead;
    }

    /** Whether the row still asks for its type's disclaimer to be accepted (tapping the notes does it). */
    public boolean isActionable() {
        return !this.disclaimerRead;
    }

    /** Sends an accepted disclaimer of this type to the server (marks it read there). */
    public void save() {
        FYIManager manager = BaseClient.getInstance().getFyiManager();
        if (manager == null || !this.disclaimerRead) {
            return;
        }
        manager.requestUpdate(getType(), new ResponseCallback() {
            @Override
            public void onSuccess(int code) {
                MessageUtils.logInfo("FYI disclaimer saved: " + getType());
            }

            @Override
            public void onError(String error) {
                MessageUtils.logError(error);
            }
        });
    }

    public Long nextId() {
        return CoreUtils.nextRandomLong();
    }

    public boolean isPinned() {
        return this.notification.isPinned();
    }

    public void setSelected(boolean val) {
        this.selected = val;
    }
}
