/*
 * Builds "LM" messages that always carry a message field and may carry severity, context and
 * details fields. Any of those three that is null is left out.
 */
package notify;

import fix.message.ApiMessage;
import fix.tag.FieldTags;

public class LoggingMessage extends ApiMessage {

    /**
     * Each level is sent as its one-letter code.
     */
    public enum Severity {
        WARNING("W"),
        ERROR("E"),
        CRITICAL("C"),
        INFO("I");

        private final String m_code;

        Severity(String code) {
            this.m_code = code;
        }

        public String code() {
            return this.m_code;
        }
    }

    public LoggingMessage() {
        super("LM");
    }

    public static LoggingMessage create(String message, String context, String details, Severity severity) {
        LoggingMessage loggingMessage = new LoggingMessage();
        // init runs before any field is added, and severity, when given, is added first, ahead of
        // the message, context and details.
        loggingMessage.init();
        if (severity != null) {
            loggingMessage.add(FieldTags.SEVERITY.create(severity.code()));
        }
        loggingMessage.add(FieldTags.MESSAGE.create(message));
        if (context != null) {
            loggingMessage.add(FieldTags.CONTEXT.create(context));
        }
        if (details != null) {
            loggingMessage.add(FieldTags.DETAILS.create(details));
        }
        return loggingMessage;
    }
}
