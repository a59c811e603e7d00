/*
 * Sends messages over a connection using the application logger and drops debug output. After each
 * send, it asks the control singleton to start a timer keyed by the message's description and send
 * time.
 */
package app.misc;

import com.connection.connect.Connection;
import com.connection.connect.MessageSender;
import com.connection.connect.OutboundMessage;
import control.Control;
import text.AppLog;
import text.CoreUtils;
import utils.MessageUtils;

public class ConmanMessageHandler extends MessageSender {
    public ConmanMessageHandler(String protocol, Connection connection) {
        super(protocol, connection, AppLog.getLogger());
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void onMessageSent(OutboundMessage message) {
        long sendTime = message.getSendTime();
        String mDescription = message.getDescription();
        // A timer starts only when the description is non-empty, the send time passes the utility
        // check, and the send time is not -1.
        if (!CoreUtils.isNotEmpty(mDescription)) return;
        if (MessageUtils.isZeroOrMaxLong(sendTime)) return;
        if (sendTime == -1) {
            return;
        }
        Control.getInstance().startFixMessageTimer(mDescription, sendTime);
    }
}
