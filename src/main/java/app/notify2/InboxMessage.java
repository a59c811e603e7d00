/*
 * Represents an inbox notification, either read from an 'M' message or built locally. The message
 * constructor copies id, type, read flag, title, body and exchanges. It then derives the silent
 * flag and a display text taken from the exchange entries. When the async token names an available
 * CqeManager service, it also keeps the token and an optional parsed JSON payload. isShowable
 * combines the dismissed, silent and async states. equals and hashCode use only id, type, read
 * flag and title.
 */
package app.notify2;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.compat.AndroidResources;
import app.net.CqeManager;

import fix.tag.FieldTags;

import res.StringIds2;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringHelper;

import fix.message.ActionContext;
import fix.message.SettingsStore;

/**
 * Consumes inbox message from 'SUBMSG_TYPE=M' message
 */
public class InboxMessage {
    public final String messageId;
    public String messageType;
    public Boolean readFlag;
    public final String title;
    public boolean dismissed;
    public boolean silent;
    public final String body;
    public String displayText;
    public String exchanges;

    public JSONObject jsonPayload;
    public String asyncPayload;

    public InboxMessage(final ActionContext context) {
        final SettingsStore props = context.getProperties();
        messageId = FieldTags.TEXT.get(props);
        messageType = FieldTags.MESSAGE_TYPE.get(props);
        readFlag = FieldTags.READ_FLAG.get(props);
        title = FieldTags.TITLE.get(props);
        body = FieldTags.BODY.get(props);
        exchanges = FieldTags.EXCHANGES.get(props);

        // Without a type, the type is taken from the sanitized id and the message is never silent.
        if (CoreUtils.isEmpty(messageType)) {
            // use message_id  if the type is not available
            messageType = CoreUtils.sanitize(messageId);
            silent = false;
        } else {
            // With a type, the message is silent when exchanges is empty or
            // StringHelper.hasPipeField finds a pipe field in it.
            silent = CoreUtils.isEmpty(exchanges) || StringHelper.hasPipeField(exchanges);
        }

        // Example: "A;B" splits into [A, B], and displayText is the entry findFirstEntry picks.
        // Without exchanges, displayText stays null.
        if (CoreUtils.isNotEmpty(exchanges)) {
            final String[] splitExchanges = splitExchanges();
            displayText = StringHelper.findFirstEntry(Arrays.asList(splitExchanges));
        }

        final String token = FieldTags.ASYNC_KEY.get(props);
        // The token is kept only if CqeManager reports its service available; otherwise the
        // message carries no async payload.
        if (CoreUtils.isNotEmpty(token) && CqeManager.getManager().isServiceAvailable(token)) {
            asyncPayload = token;
            if(hasAsyncPayload()){
                final String json = FieldTags.ASYNC_JSON.get(props);
                if (CoreUtils.isNotEmpty(json)){
                    // Bad JSON is logged and leaves jsonPayload null, but asyncPayload stays set,
                    // so the message still counts as async and is not showable.
                    try {
                        jsonPayload = new JSONObject(json);
                    } catch (JSONException ex) {
                        MessageUtils.logErrorWithCause("Async CQE notification json payload parsing failed, json = " + json, ex);
                    }
                }
            }
        }


    }

    /**
     * Local constructor: readFlag, exchanges and displayText stay null, and there is no async
     * payload.
     */
    public InboxMessage(final String messageType, final String title, final String messageId, final boolean hide,
                        final boolean silent, final String body) {
        this.messageId = messageId;
        this.messageType = messageType;
        this.title = title;
        dismissed = hide;
        this.silent = silent;
        this.body = body;
        if (CoreUtils.isEmpty(messageType)) {
            // use message_id  if the type is not available
            this.messageType = CoreUtils.sanitize(messageId);
        }
    }

    public static InboxMessage fromMessage(final ActionContext context) {
        return new InboxMessage(context);
    }

    public static InboxMessage createUpdate(boolean mobile) {
        final String message = AndroidResources.getCapitalizedString(mobile ? StringIds2.UPDATE_MESSAGE_MOBILE : StringIds2.UPDATE_MESSAGE, "${mobileTws}", true);
        // The arguments go in the order type, title, id: the type is "roUpdate_" plus the current
        // millis, the title is null, and the localized text becomes messageId. hide=true makes it
        // dismissed, so isShowable is false.
        return new InboxMessage("roUpdate_" + System.currentTimeMillis(), null, message, true, false, null);
    }

    public JSONObject getJsonPayload() {
        return jsonPayload;
    }

    public boolean hasAsyncPayload() {
        return asyncPayload != null;
    }

    public String getAsyncPayload() {
        return asyncPayload;
    }

    /**
     * Dismissed, silent, body, exchanges and the payloads are ignored, so messages that differ
     * only in those fields are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final InboxMessage message = (InboxMessage) o;

        if (messageId != null ? !messageId.equals(message.messageId) : message.messageId != null) return false;
        if (messageType != null ? !messageType.equals(message.messageType) : message.messageType != null) return false;
        if (readFlag != null ? !readFlag.equals(message.readFlag) : message.readFlag != null) return false;
        return title != null ? title.equals(message.title) : message.title == null;
    }

    /**
     * Combines the same four fields as equals, so messages that compare equal always have the same
     * hash.
     */
    @Override
    public int hashCode() {
        int result = (messageId != null ? messageId.hashCode() : 0);
        result = 31 * result + (messageType != null ? messageType.hashCode() : 0);
        result = 31 * result + (readFlag != null ? readFlag.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Hidden when dismissed, when silent, or when carrying an async payload.
     */
    public boolean isShowable() {
        return !dismissed && !silent && !hasAsyncPayload();
    }

    public String getDisplayText() {
        return displayText;
    }


    public Boolean getReadFlag() {
        return readFlag;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * Requires non-null exchanges; within this class it is called only after the non-empty check.
     */
    public final String[] splitExchanges() {
        return exchanges.split(";");
    }

    public String getMessageType() {
        return messageType;
    }
}
