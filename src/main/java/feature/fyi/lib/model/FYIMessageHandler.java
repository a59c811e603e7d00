/*
 * Dispatches decoded FYI JSON messages by message type to inner handlers and passes the result to
 * one shared listener. The constructor registers one handler per type with the inherited
 * dispatcher. Each handler sorts a message three ways: an acknowledgement (REPLY field present), a
 * failure (ERROR field present), or pushed data, which it parses into a model object for a typed
 * listener callback. The version and sequence object from the dispatcher are forwarded unchanged.
 * A handler's boolean result tells the dispatcher whether the message was consumed. All handlers
 * except HtmlReplyHandler catch exceptions, log them and return false.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import logging.Logging;
import app.message.MessageDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes from json and sends out related to Notification datatypes / messages
 */
public class FYIMessageHandler extends MessageDispatcher {
    /**
     * The single sink for every reply, error and decoded message; it is set once in the
     * constructor and used by all inner handlers.
     */
    public final FYIMessageListener listener;

    public FYIMessageHandler(FYIMessageListener listener) {
        this.listener = listener;
        register(FYIMessageTypeEnum.SUBSCRIBE, new SubscribeHandler());
        // NOTIFICATION messages go to the start-subscription handler, which reports their
        // acknowledgements under the START_SUBSCRIPTION subtype and parses their data as a
        // NotificationListMessage.
        register(FYIMessageTypeEnum.NOTIFICATION, new StartSubscriptionHandler());
        register(FYIMessageTypeEnum.BADGE_NUMBER, new BadgeNumberHandler());
        register(FYIMessageTypeEnum.UPDATE, new UpdateHandler());
        register(FYIMessageTypeEnum.DISCLAIMER, new DisclaimerHandler());
        register(FYIMessageTypeEnum.MARK_READ, new MarkReadHandler());
        register(FYIMessageTypeEnum.DELIVERY_PREFS, new DeliveryPrefsHandler());
        register(FYIMessageTypeEnum.HTMLR, new HtmlReplyHandler());
        register(FYIMessageTypeEnum.SUBSCRIBE_NS, new SubscribeNsHandler());
    }

    @Override
    public void onError(String message, Object seq) {
        // No decoded message is available here, so the error is reported under type NONE with
        // version 1 and the raw sequence object.
        listener.onErrorReply(FYIMessageTypeEnum.NONE, 1, message, seq);
    }

    /**
     * Gets the subtype from payload if possible, returns NONE if not possible
     *
     * @throws JSONException
     */
    public FYIMessageSubtypeEnum decodeSubtype(FYIMessageTypeEnum type, JSONObject payload)
            throws JSONException {
        // NONE covers both a null payload and a payload with no SUBTYPE key. For example, a
        // DISCLAIMER payload without a subtype is reported to the listener as NONE rather than
        // being rejected.
        FYIMessageSubtypeEnum subtype = FYIMessageSubtypeEnum.NONE;
        // Subtype names are decoded relative to the outer type, so the same string can map to
        // different subtypes under different message types.
        if (payload != null && payload.has(FYIFields.SUBTYPE.getName())) {
            subtype = FYIMessageSubtypeEnum
                    .decodeType(type, payload.getString(FYIFields.SUBTYPE
                            .getName()));
        }

        return subtype;
    }

    public class HtmlReplyHandler implements MessageHandler {

        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            // An error reply is passed to the listener but still returns false; only a parsed html
            // reply returns true.
            boolean handled = false;
            if (message.has(FYIFields.ERROR.getName())) {
                try {
                    String error = message.getString(FYIFields.ERROR.getName());
                    listener.onErrorReply(FYIMessageTypeEnum.HTMLR, ver, error, seq);
                } catch (JSONException e) {
                    // If the error value cannot be read as a string, the parse exception's text is
                    // forwarded instead, so the listener still learns of the failure.
                    listener.onErrorReply(FYIMessageTypeEnum.HTMLR, ver, e.getMessage(), seq);
                }
            } else {
                // This branch has no try block, so any runtime failure in extraction or
                // construction reaches the dispatcher instead of being logged here.
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                HtmlReplyMessage htmlReply = new HtmlReplyMessage(payload);
                listener.onHtmlReply(htmlReply, seq);
                handled = true;
            }

            return handled;
        }
    }

    /*
     * Decodes JSON into an ns Subscribe message reply.
     */
    public final class SubscribeNsHandler implements MessageHandler {

        /* Called when an ns subscribe reply or error is received. */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            // An ns subscribe message is accepted only as an acknowledgement or an error. It must
            // carry a payload so that its subtype can be decoded.
            boolean handled = false;
            try {
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                if (payload != null) {
                    FYIMessageSubtypeEnum subtype = decodeSubtype(
                            FYIMessageTypeEnum.SUBSCRIBE_NS, payload);
                    if (subtype != null) {
                        // REPLY is tested before ERROR, so a message that carries both is reported
                        // as a plain reply.
                        if (message.has(FYIFields.REPLY.getName())) {
                            listener.onReply(subtype, ver, seq);
                        } else if (message.has(FYIFields.ERROR.getName())) {
                            listener.onErrorReply(
                                    subtype,
                                    ver,
                                    message.getString(FYIFields.ERROR.getName()),
                                    seq);
                        } else {
                            // A payload that is neither a reply nor an error is logged and
                            // rejected; this handler has no pushed-data case.
                            Logging.getInstance().getLogger().warning(
                                    "json reply handler: received an unknown subtype for"
                                            + " ns subscribe message: " + subtype);
                            // Returning here skips setting handled, so the dispatcher sees false.
                            return handled;
                        }
                        handled = true;

                    } else {
                        Logging.getInstance().getLogger().err("json reply handler: did not receive a subtype for ns subscribe message");
                    }
                } else {
                    Logging.getInstance().getLogger().err("json reply handler: did not receive message payload");
                }
            } catch (Exception e) {
                // This also catches JSONException from decodeSubtype or getString; the message is
                // then reported as not handled and the listener is never called.
                Logging.getInstance().getLogger().logException(e);
            }
            return handled;
        }
    }

    /*
     * Decodes JSON into a Subscribe message.
     */
    public final class SubscribeHandler implements MessageHandler {

        /* Called when a subscribe or subscribe messages or its reply. */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            // Data flows through payload extraction, then subtype decoding, then a reply, error or
            // subtype switch. Only the switch builds request or configuration objects from the
            // payload.
            boolean handled = false;
            try {
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                if (payload != null) {
                    FYIMessageSubtypeEnum subtype = decodeSubtype(
                            FYIMessageTypeEnum.SUBSCRIBE, payload);
                    if (subtype != null) {
                        // As with ns subscribe, REPLY takes precedence over ERROR when both fields
                        // are present.
                        if (message.has(FYIFields.REPLY.getName())) {
                            listener.onReply(subtype, ver, seq);
                        } else if (message.has(FYIFields.ERROR.getName())) {
                            listener.onErrorReply(
                                    subtype,
                                    ver,
                                    message.getString(FYIFields.ERROR.getName()),
                                    seq);
                        } else
                            switch (subtype) {
                                // The subtype alone chooses the model class. For example, a pushed
                                // payload with subtype USER_CONFIGURATION_REQUEST becomes a
                                // UserConfigResponse sent to onUserConfigurationRequest.
                                case USER_CONFIGURATION_REQUEST:
                                    UserConfigResponse ucr = new UserConfigResponse(ver, payload);
                                    listener.onUserConfigurationRequest(ucr, seq);
                                    break;
                                case USER_TYPE_CONFIGURATION_REQUEST:
                                    UserTypeConfigurationRequest utcr = new UserTypeConfigurationRequest(
                                            ver, payload);
                                    listener
                                            .onUserTypeConfigurationRequest(utcr, seq);
                                    break;
                                case META_CONFIGURATION:
                                    // The listener callback takes an ItemListMessage, so
                                    // MetaConfigResponse is passed through that type.
                                    MetaConfigResponse mcr = new MetaConfigResponse(ver, payload);
                                    listener.onMetaConfiguration(mcr, seq);
                                    break;
                                default:
                                    Logging.getInstance().getLogger().warning(
                                            "json reply handler: received an unknown subtype for"
                                                    + " subscribe message: " + subtype);
                                    // Any other subtype, including NONE from a payload without a
                                    // subtype, is logged and returned as not handled.
                                    return handled;
                            }
                        // Reached only after a reply, an error, or one of the three known
                        // subtypes.
                        handled = true;

                    } else {
                        Logging.getInstance().getLogger().err("json reply handler: did not receive a subtype for subscribe message");
                    }
                } else {
                    Logging.getInstance().getLogger().err("json reply handler: did not receive message payload");
                }
            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }
            return handled;
        }
    }

    /*
     * Decodes JSON into a Start Subscription message.
     */
    public final class StartSubscriptionHandler implements MessageHandler {

        /* Called when a start subscription receives a reply. */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            boolean handled = false;
            try {
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                // A payload is required even for replies and errors; a bare acknowledgement
                // without one is logged and not handled.
                if (payload != null) {
                    if (message.has(FYIFields.REPLY.getName())) {
                        listener.onReply(FYIMessageSubtypeEnum.START_SUBSCRIPTION, ver, seq);
                    } else if (message.has(FYIFields.ERROR.getName())) {
                        listener.onErrorReply(
                                FYIMessageSubtypeEnum.START_SUBSCRIPTION,
                                ver,
                                message.getString(FYIFields.ERROR.getName()),
                                seq);
                    } else {
                        // The payload's ITEMS array is expanded into NotificationMessage objects
                        // during this construction.
                        NotificationListMessage nlm = new NotificationListMessage(ver, payload);
                        listener.onStartSubscription(nlm, seq);
                    }
                    handled = true;
                } else {
                    Logging.getInstance().getLogger().err("json reply handler: did not receive message payload");
                }
            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }
            return handled;
        }
    }

    public final class BadgeNumberHandler implements MessageHandler {

        /* Called when a BadgNumber message or its reply are received. */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            boolean handled = false;
            try {
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                if (payload != null) {
                    if (message.has(FYIFields.REPLY.getName())) {
                        // Acknowledgements are keyed by the message type BADGE_NUMBER itself,
                        // because no subtype is decoded for badge messages.
                        listener.onReply(FYIMessageTypeEnum.BADGE_NUMBER, ver, seq);
                    } else if (message.has(FYIFields.ERROR.getName())) {
                        listener.onErrorReply(
                                FYIMessageTypeEnum.BADGE_NUMBER,
                                ver,
                                message.getString(FYIFields.ERROR.getName()),
                                seq);

                    } else {
                        // This reuses the notification-list parsing but tags the result with the
                        // BADGE_NUMBER type.
                        NotificationListMessage.BadgeNumberMessage bm = new NotificationListMessage.BadgeNumberMessage(ver, payload);
                        listener.onBadgeNumber(bm, seq);
                    }
                    handled = true;
                } else {
                    Logging.getInstance().getLogger().err("json reply handler: did not receive message payload");
                }
            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }
            return handled;
        }
    }

    /*
     * Decodes Message Update messages
     */
    public final class UpdateHandler implements MessageHandler {

        /*
         * Called when an Update message or reply is received.
         */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            boolean handled = false;
            try {
                // No payload is needed for replies or errors, so the payload is extracted only for
                // a pushed update.
                if (message.has(FYIFields.REPLY.getName())) {
                    listener.onReply(FYIMessageTypeEnum.UPDATE, ver, seq);
                } else if (message.has(FYIFields.ERROR.getName())) {
                    listener.onErrorReply(
                            FYIMessageTypeEnum.UPDATE,
                            ver,
                            message.getString(FYIFields.ERROR.getName()),
                            seq);
                } else {
                    JSONObject payload = FYIFields.PAYLOAD.extract(message);
                    // The update is parsed with the same field list as a single notification but
                    // carries the UPDATE type.
                    NotificationMessage.UpdateNotificationMessage un = new NotificationMessage.UpdateNotificationMessage(ver, payload);
                    listener.onUpdate(un, seq);

                }
                handled = true;
            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }

            return handled;
        }
    }

    public final class DisclaimerHandler implements MessageHandler {

        /*
         * Called when a disclaimer or its reply are received.
         */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            boolean handled = false;
            try {
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                // The subtype is decoded before branching and used for all three outcomes; a
                // missing payload gives NONE.
                FYIMessageSubtypeEnum subtype = decodeSubtype(FYIMessageTypeEnum.DISCLAIMER,
                        payload);
                if (message.has(FYIFields.REPLY.getName())) {
                    listener.onReply(subtype, ver, seq);
                } else if (message.has(FYIFields.ERROR.getName())) {
                    listener.onErrorReply(subtype, ver, message.getString(FYIFields.ERROR.getName()),
                            seq);
                } else {
                    // Every message that is not a reply or an error is treated as a disclaimer,
                    // whatever its subtype.
                    DisclaimerMessage dm = new DisclaimerMessage(ver, payload);
                    listener.onDisclaimer(dm, seq);
                }
                handled = true;
            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }
            return handled;
        }
    }

    public final class MarkReadHandler implements MessageHandler {

        /* Called when a MarkRead message is received a reply. */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            boolean handled = false;
            try {
                // Only acknowledgements and errors are acted on; a message with neither reaches no
                // listener but is still reported as handled.
                if (message.has(FYIFields.REPLY.getName())) {
                    listener.onReply(FYIMessageTypeEnum.MARK_READ, ver, seq);
                } else if (message.has(FYIFields.ERROR.getName())) {
                    listener.onErrorReply(
                            FYIMessageTypeEnum.MARK_READ,
                            ver,
                            message.getString(FYIFields.ERROR.getName()),
                            seq);
                }

                handled = true;
            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }
            return handled;
        }
    }

    /* Handles DeliveryPrefs message or its reply */
    public final class DeliveryPrefsHandler implements MessageHandler {

        /*
         * Called when a Delivery Prefs message or its reply is received.
         */
        @Override
        public boolean handle(JSONObject message, int ver, Object seq) {
            boolean handled = false;
            try {
                JSONObject payload = FYIFields.PAYLOAD.extract(message);
                // The decoded subtype keys the reply and error callbacks and also selects the
                // pushed-data case below.
                FYIMessageSubtypeEnum subtype = decodeSubtype(
                        FYIMessageTypeEnum.DELIVERY_PREFS, payload);

                if (message.has(FYIFields.REPLY.getName())) {
                    listener.onReply(subtype, ver, seq);

                } else if (message.has(FYIFields.ERROR.getName())) {
                    listener.onErrorReply(
                            subtype,
                            ver,
                            message.getString(FYIFields.ERROR.getName()),
                            seq);

                } else if (subtype.equals(FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE)) {
                    // Only the DELIVERY_PREFS_RESPONSE subtype builds a response object; other
                    // pushed subtypes call no listener but still return true.
                    DeliveryPrefsMessage.DeliveryPrefsResponse r = new DeliveryPrefsMessage.DeliveryPrefsResponse(ver, payload);
                    // This callback takes no sequence object, so the request's seq is not passed
                    // on.
                    listener.onDeliveryPrefsResponse(r);
                }
                handled = true;

            } catch (Exception e) {
                Logging.getInstance().getLogger().logException(e);
            }

            return handled;
        }
    }
}
