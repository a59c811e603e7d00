/*
 * Callbacks for acknowledgements and error replies, keyed by message subtype, version and request
 * sequence object.
 */
package feature.fyi.lib.model;

import app.message.MessageSubtype;

public interface JsonReplyListener {

    public void onReply(MessageSubtype type, int version, Object sequenceID);

    public void onErrorReply(MessageSubtype type, int version, String error,
            Object sequenceID);
}
