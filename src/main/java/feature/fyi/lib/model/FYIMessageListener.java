/*
 * Callbacks that FYIMessageHandler invokes with decoded FYI models: one per kind of pushed
 * message, plus the inherited onReply and onErrorReply for acknowledgements and errors. Every
 * callback except onDeliveryPrefsResponse also receives the sequence object from the dispatched
 * message.
 */
package feature.fyi.lib.model;

/**
 * Listens for incoming FYI messages and their replies.
 *
 * <p>
 * Registered with {@link FYIMessageHandler}.
 *
 */
public interface FYIMessageListener extends JsonReplyListener {
    void onDeliveryPrefsResponse(DeliveryPrefsMessage.DeliveryPrefsResponse response);

    void onDisclaimer(DisclaimerMessage message, Object sequenceId);

    void onUserTypeConfigurationRequest(UserTypeConfigurationRequest userTypeConfigurationRequest, Object sequenceObject);

    /**
     * The subscribe handler calls this with a MetaConfigResponse for the META_CONFIGURATION
     * subtype.
     */
    void onMetaConfiguration(ItemListMessage metaConfigResponse, Object sequenceId);

    void onStartSubscription(NotificationListMessage listMessage, Object sequenceObject);

    void onUserConfigurationRequest(UserConfigResponse userConfigResponse, Object sequenceObject);

    void onBadgeNumber(NotificationListMessage.BadgeNumberMessage message, Object sequenceObject);

    void onHtmlReply(HtmlReplyMessage htmlReplyMessage, Object sequenceObject);

    void onUpdate(NotificationMessage.UpdateNotificationMessage message, Object sequenceObject);
}
