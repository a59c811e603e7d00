package app.protocol;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class ActionMessage {

    public final Map headers = new HashMap();
    public final String action;
    public final String payload;
    public final String raw;

    public ActionMessage(String message) throws ParseException {
        int eol_pos = message.indexOf('\n');
        if (eol_pos == -1) {
            throw new ParseException("no action", 0);
        }
        this.action = message.substring(0, eol_pos);

        int payload_start = parseHeaders(message, eol_pos) + 1;
        int payload_end = message.indexOf('\u0000', payload_start);
        if (payload_end == -1) {
            throw new ParseException("no \\0", payload_start);
        }
        this.payload = message.substring(payload_start, payload_end);
        this.raw = message;
    }

    public String getAction() {
        return this.action;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getHeader(String key) {
        return (String) this.headers.get(key);
    }

    public String getRaw() {
        return this.raw;
    }

    public final int parseHeaders(String str, int start_pos) throws ParseException {
        while (true) {
            start_pos++;
            int eol_pos = str.indexOf('\n', start_pos);
            if (eol_pos == -1) {
                throw new ParseException("no header", start_pos);
            }
            String line = str.substring(start_pos, eol_pos);
            if (line.isEmpty()) {
                return eol_pos;
            }
            int sep = line.indexOf(':');
            if (sep != -1) {
                String key = line.substring(0, sep);
                String value = line.substring(sep + 1);
                this.headers.put(key, value);
                start_pos = eol_pos;
            } else {
                throw new ParseException("no separator in header: " + line, start_pos);
            }
        }
    }
}
