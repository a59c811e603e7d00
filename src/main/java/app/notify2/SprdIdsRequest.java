/*
 * Sends a property request of message type "S": the key field holds SPRDIDS and the value field
 * holds the given regular expression. It is initialized before the fields are added and is sent
 * through the shared Control instance with no listener.
 */
package app.notify2;

import control.Control;

import fix.tag.FieldTags;

import fix.message.ApiMessage;

/**
 * SPRDIDS specific request
 */
public class SprdIdsRequest extends ApiMessage {
    public SprdIdsRequest() {
        super("S");
    }

    /**
     * Builds and sends the SPRDIDS request.
     */
    public static void send(final String regexp) {
        final ApiMessage sprdIdsMessage = new SprdIdsRequest();
        sprdIdsMessage.init();
        sprdIdsMessage.addField(FieldTags.PROPERTY_KEY.createField("SPRDIDS"));
        sprdIdsMessage.addField(FieldTags.PROPERTY_VALUE.createField(regexp));
        final Control control = Control.getInstance();
        control.sendMessage(sprdIdsMessage, null);
    }
}
