/*
 * Every instance shares one id, drawn once by ApiMessage.nextId() when the class loads.
 */
package app.misc;

import fix.message.ApiMessage;
import app.message.Message2;

public class SessionMessage extends BaseMessage {

    public static final String version = ApiMessage.nextId();

    public SessionMessage(Message2 message) {
        super(message, version);
    }
}
