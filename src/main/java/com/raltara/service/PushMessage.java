package com.raltara.service;

import java.io.Serializable;
import java.util.Date;

/**
 * One push notification kept by app.push2.TwsPushMessageHandler: title, text, details, the time
 * it arrived and whether the user has seen it. Serializable: the push list keeps its expanded message in
 * the saved state (TwsPushFragment).
 */
public class PushMessage implements Serializable {
    private final String id;
    private final String title;
    private final String text;
    private final String details;
    private final Date date;
    private volatile boolean unread = true;

    public PushMessage(String id, String title, String text, String details, Date date) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.details = details;
        this.date = date != null ? date : new Date();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDetails() {
        return details;
    }

    public Date getDate() {
        return date;
    }

    public boolean isUnread() {
        return unread;
    }

    public void markSeen() {
        unread = false;
    }

    @Override
    public String toString() {
        return title != null ? title + ": " + text : String.valueOf(text);
    }
}
