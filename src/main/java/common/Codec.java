package common;

import utils.StringHelper;

/**
 * Text codec of the FYI JSON messages: characters outside ASCII travel as ESC followed by four
 * hex digits (StringHelper.escapeNonAscii / decodeEscapes1B).
 */
public final class Codec {

    private Codec() {
    }

    public static String encode(String text) {
        return StringHelper.escapeNonAscii(text);
    }

    public static String decode(String text) {
        return text == null ? null : StringHelper.decodeEscapes1B(text);
    }
}
