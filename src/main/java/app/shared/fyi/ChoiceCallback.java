/*
 * Receives the disclaimer lookup for one notification type and then hands the loaded notifications
 * to the listener for insertion. On success the disclaimer found for the identifier becomes the
 * extra text for the row at index. On error the message is logged and the same notifications are
 * still applied, with no extra text, so the list loads either way.
 */
package app.shared.fyi;

import app.fyi.FYIManager;

import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.InternedIdentifier;
import feature.fyi.lib.model.MessageListener;

import utils.MessageUtils;

import java.util.List;

public class ChoiceCallback implements MessageListener {
    public final LoadCallback loadCallback;
    public final InternedIdentifier identifier;
    public final List configs;
    public final int index;

    public ChoiceCallback(LoadCallback loadCallback, InternedIdentifier identifier, List configs, int index) {
        this.loadCallback = loadCallback;
        this.identifier = identifier;
        this.configs = configs;
        this.index = index;
    }

    @Override
    public void onError(String s) {
        MessageUtils.logError(s);
        loadCallback.listener.applyLoadedNotifications(
                configs,
                loadCallback.notifications,
                index,
                null);
    }

    @Override
    public void onProgress(int i) {

    }

    @Override
    public void onMessage(DisclaimerMessage disclaimerMessage) {
        final String extra = FYIManager.findDisclaimer(disclaimerMessage, identifier);
        loadCallback.listener.applyLoadedNotifications(
                configs,
                loadCallback.notifications,
                index,
                extra);
    }
}
