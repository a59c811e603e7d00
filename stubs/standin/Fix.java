/*
 * Stand-in for the trading server (stubs/ only, not part of the app): the wire framing of the
 * stand-in back end. Text frames are built with the app's own builder (com.connection.fix.FixUtils:
 * 8=FIX.4.1 / 9=length / 35=type / fields / 10=checksum) and read with its field parser; the
 * authentication frames are "8=1|9=NNNN|35=X|<binary>" as com.connection.connect.LogonMessage
 * writes them.
 */
package standin;

import com.connection.fix.FixUtils;

import fix.tag.FieldTags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Framing of the stand-in server: reading client frames, building server frames. */
final class Fix {

    private Fix() {
    }

    /** One frame from the client: a FIX text message (type, fields) or an auth frame (bytes). */
    static final class In {
        final String type;
        /** The fields in the order they came, as {tag, value}. */
        final List<Object[]> fields = new ArrayList<>();
        /** The binary payload of an auth frame (after "35=X|"); null for text messages. */
        final byte[] auth;

        In(String type, byte[] auth) {
            this.type = type;
            this.auth = auth;
        }

        /** Parses the text after "9=NNNN|" up to (not including) "10=": 35=type|tag=value|... */
        static In parseText(String body) {
            final List<Object[]> parsed = new ArrayList<>();
            FixUtils.parseFields(body, (tag, value) -> parsed.add(new Object[]{tag, value}));
            String type = null;
            for (Object[] f : parsed) {
                if (((Integer) f[0]) == 35) {
                    type = (String) f[1];
                    break;
                }
            }
            In in = new In(type, null);
            for (Object[] f : parsed) {
                if (((Integer) f[0]) != 35) {
                    in.fields.add(f);
                }
            }
            return in;
        }

        boolean isAuth() {
            return auth != null;
        }

        String get(FieldTags.Tag tag) {
            return get(tag.number);
        }

        /** The first value of the tag, or null. */
        String get(int tag) {
            for (Object[] f : fields) {
                if (((Integer) f[0]) == tag) {
                    return (String) f[1];
                }
            }
            return null;
        }

        /** The last value of the tag, or null (a request may carry a tag twice, e.g. two request ids). */
        String getLast(FieldTags.Tag tag) {
            String last = null;
            for (Object[] f : fields) {
                if (((Integer) f[0]) == tag.number) {
                    last = (String) f[1];
                }
            }
            return last;
        }

        String get(FieldTags.Tag tag, String def) {
            String v = get(tag);
            return v == null || v.isEmpty() ? def : v;
        }

        double getDouble(FieldTags.Tag tag, double def) {
            String v = get(tag);
            try {
                return v == null || v.isEmpty() ? def : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long getLong(FieldTags.Tag tag, long def) {
            String v = get(tag);
            try {
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return (long) getDouble(tag, def);
            }
        }

        boolean getBool(FieldTags.Tag tag) {
            String v = get(tag);
            return "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
        }

        String requestId() {
            return get(FieldTags.REQUEST_ID);
        }

        String subType() {
            return get(FieldTags.SUB_TYPE);
        }

        /** The fields cut into groups, each starting at one of the tags (fields before the first are dropped). */
        List<In> groups(int startTag) {
            List<In> out = new ArrayList<>();
            In current = null;
            for (Object[] f : fields) {
                if (((Integer) f[0]) == startTag) {
                    current = new In(type, null);
                    out.add(current);
                }
                if (current != null) {
                    current.fields.add(f);
                }
            }
            return out;
        }

        @Override
        public String toString() {
            if (isAuth()) {
                return "auth[" + auth.length + " bytes]";
            }
            StringBuilder sb = new StringBuilder("35=").append(type);
            for (Object[] f : fields) {
                sb.append('|').append(f[0]).append('=').append(f[1]);
            }
            return sb.toString();
        }
    }

    /** A message from the server, framed by the app's FixUtils.build. */
    static final class Out extends FixUtils {
        final String type;
        private final StringBuffer body = new StringBuffer();

        Out(String type) {
            this.type = type;
        }

        /** A reply to the request: carries its request id. */
        static Out reply(String type, In request) {
            Out out = new Out(type);
            String id = request.requestId();
            if (id != null) {
                out.put(FieldTags.REQUEST_ID, id);
            }
            return out;
        }

        Out put(FieldTags.Tag tag, Object value) {
            return put(tag.number, value);
        }

        /** Appends tag=value (a null value is left out); booleans go as 1/0 like the app's BoolField. */
        Out put(int tag, Object value) {
            if (value == null) {
                return this;
            }
            String text;
            if (value instanceof Boolean) {
                text = ((Boolean) value) ? "1" : "0";
            } else if (value instanceof Double) {
                text = Prices.format((Double) value);
            } else {
                text = value.toString();
            }
            // sanitized first (a run of characters the protocol can't carry becomes '?'), so
            // appendField's own check has nothing left to report
            appendField(body, tag, sanitize(text));
            return this;
        }

        @Override
        public void appendBody(StringBuffer sb) {
            sb.append(body);
        }

        /** Not reached: put() sanitizes every value before appendField checks it. */
        @Override
        public void onUnicodeError() {
            System.err.println("standin: non-ASCII value sanitized in a " + type + " message");
        }

        String text() {
            return build(type);
        }

        byte[] bytes() {
            return text().getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /** An auth frame as the app's LogonMessage writes it: 8=1|9=NNNN|35=X|payload, NNNN = 5 + payload length. */
    static byte[] authFrame(byte[] payload) {
        String len = String.valueOf(5 + payload.length);
        while (len.length() < 4) {
            len = "0" + len;
        }
        String header = "8=1" + FixUtils.sohString + "9=" + len + FixUtils.sohString + "35=X" + FixUtils.sohString;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] h = header.getBytes(StandardCharsets.ISO_8859_1);
        out.write(h, 0, h.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Reads the client's frames off a stream (the framing of MessageDispatcher.processNext). */
    static final class Reader {
        private final InputStream in;
        private byte[] buf = new byte[16384];
        private int len;

        Reader(InputStream in) {
            this.in = in;
        }

        /** The next frame, or null at the end of the stream. */
        In next() throws IOException {
            while (true) {
                In frame = tryParse();
                if (frame != null) {
                    return frame;
                }
                if (len == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, len);
                    buf = bigger;
                }
                int n = in.read(buf, len, buf.length - len);
                if (n < 0) {
                    return null;
                }
                len += n;
            }
        }

        private int separator(int count) {
            int seen = 0;
            for (int i = 0; i < len; i++) {
                if (buf[i] == 1 && ++seen == count) {
                    return i + 1;
                }
            }
            return -1;
        }

        private void consume(int n) {
            System.arraycopy(buf, n, buf, 0, len - n);
            len -= n;
        }

        private In tryParse() throws IOException {
            int bodyStart = separator(2);
            if (bodyStart < 0) {
                return null;
            }
            String header = new String(buf, 0, bodyStart, StandardCharsets.ISO_8859_1);
            String[] parts = header.split(FixUtils.sohString);
            if (parts.length < 2 || !parts[0].startsWith("8=") || !parts[1].startsWith("9=")) {
                throw new IOException("not a FIX header: " + header);
            }
            String version = parts[0].substring(2);
            int bodyLength = Integer.parseInt(parts[1].substring(2).trim());
            if ("1".equals(version)) {
                if (len < bodyStart + bodyLength) {
                    return null;
                }
                String typeField = "35=X" + FixUtils.sohString;
                int payloadStart = bodyStart + typeField.length();
                byte[] payload = new byte[bodyStart + bodyLength - payloadStart];
                System.arraycopy(buf, payloadStart, payload, 0, payload.length);
                consume(bodyStart + bodyLength);
                return new In("X", payload);
            }
            // FIX.4.1: body, then the 7-byte "10=CCC|" trailer
            if (len < bodyStart + bodyLength + 7) {
                return null;
            }
            String body = new String(buf, bodyStart, bodyLength, StandardCharsets.ISO_8859_1);
            int sum = 0;
            for (int i = 0; i < bodyStart + bodyLength; i++) {
                sum += buf[i] & 255;
            }
            String trailer = new String(buf, bodyStart + bodyLength, 7, StandardCharsets.ISO_8859_1);
            consume(bodyStart + bodyLength + 7);
            String expected = "10=" + String.format("%03d", sum % 256);
            if (!trailer.startsWith(expected)) {
                System.err.println("standin: checksum " + trailer.trim() + " != " + expected + " (message kept)");
            }
            return In.parseText(body);
        }
    }
}
