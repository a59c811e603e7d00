/*
 * Helpers for tag=value text separated by SOH. A character filter marks chars of 128 and above,
 * and control chars not on a list, as invalid; sanitizing, truncating and value checks build on
 * it. Field parsing rejoins raw data whose length tag 95 announces, and parseRawData extracts that
 * data. Subclasses supply appendBody and may supply appendTrailer; build wraps them with tags 8, 9
 * and 35, then fills in the body length and appends a checksum as tag 10. appendField calls
 * onUnicodeError and writes a sanitized value when a value holds an invalid char.
 */
package com.connection.fix;

import text.AppLog;
import text.CoreUtils;
import text.StringSplitter;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

public abstract class FixUtils {
    public static final char SOH = 1;
    public static final char []sohChars = {SOH};
    public static final String sohString = new String(sohChars);

    /**
     * When a buffer starts with this char, appendField writes values without checking them.
     */
    public static final Character dc1 = new Character((char)17);
    public static final String recordSeparator = new String(new char[]{30});
    public static final String groupSeparator = new String(new char[]{29});
    /** The same separators under the names other callers use. */
    public static final String RECORD_SEPARATOR = recordSeparator;
    public static final String GROUP_SEPARATOR = groupSeparator;
    /** Between the two halves of a pair inside a group (name and value, as BaseLoginLogic splits its map). */
    public static final String PAIR_SEPARATOR = recordSeparator;
    /** Between the items of a list (as OrderRecord.SEPARATOR). */
    public static final String SEPARATOR = groupSeparator;
    /**
     * isInvalidChar consults this list only for chars at or below 31. Tab, backspace, newline,
     * return, form feed, ESC and the two separators therefore pass, while SOH and DC1 count as
     * invalid.
     */
    public static final String controlChars = '\t' + "\b" + '\n' + '\r' + '\f'
            + '\'' + '\"' + '\\' + groupSeparator
            + recordSeparator + '\u001b';

    public static final List headerTags = Arrays.asList(new Integer[]{8, 9, 10, 52});

    /**
     * Copies s up to start unchanged, then turns each run of invalid chars into a single '?'. For
     * example, "ab", two chars of 128 or above, then "c", with start 2, gives "ab?c".
     */
    public static StringBuffer sanitizeFrom(String s, int start) {
        int c;
        StringBuffer sb = new StringBuffer(s.substring(0, start));
        int last = s.length();
        boolean lastWasInvalid = false;
        for (int i = start; i < last; i++) {
            c = s.charAt(i);
            if (isInvalidChar((char) c)) {
                if (!lastWasInvalid) {
                    sb.append('?');
                }
                lastWasInvalid = true;
            } else {
                lastWasInvalid = false;
                sb.append((char) c);
            }
        }
        return sb;
    }

    public static String sanitize(String s) {
        if (CoreUtils.isEmpty(s)) {
            return "";
        }
        int headerErrorIndex = findInvalidIndex(s);
        if (headerErrorIndex >= 0) {
            return sanitizeFrom(s, headerErrorIndex).toString();
        }
        return s;
    }

    /**
     * Sanitizes first, so width counts '?' marks. A positive width keeps the first width chars,
     * and a negative one keeps the last; for example, "abcdef" with -2 deletes indices 0..3 and
     * leaves "ef".
     */
    public static String truncate(String s, int width) {
        if (CoreUtils.isEmpty(s) || width == 0) {
            return sanitize(s);
        }
        StringBuffer sb;
        int headerErrorIndex = findInvalidIndex(s);
        if (headerErrorIndex >= 0) {
            sb = sanitizeFrom(s, headerErrorIndex);
        } else {
            sb = new StringBuffer(s);
        }
        if (sb.length() > Math.abs(width)) {
            if (width > 0) {
                sb.setLength(width);
            } else {
                sb.delete(0, sb.length() + width);
            }
        }
        return sb.toString();
    }

    /**
     * Tokens with no '=' or a leading '=' are skipped, and a non-numeric tag throws
     * NumberFormatException. A 95 value makes the next field take further tokens, joined with SOH,
     * until its default-charset byte count reaches that value; for example, "96=ab" and "cd" after
     * "95=5" become "ab", SOH, "cd". Tag 96 is never passed to the consumer.
     */
    public static void parseFields(String fields, FieldConsumer consumer) {
        StringSplitter splitter = new StringSplitter(fields, sohString);
        String field;
        int bodyLength = 0;
        int tag;
        while (splitter.hasMoreTokens()) {
            field = splitter.nextToken();
            int i = field.indexOf('=');
            if (i <= 0) {
                continue;
            }
            tag = Integer.parseInt(field.substring(0, i));
            String value = field.substring(i + 1);
            int valueSize = value.getBytes().length;
            // после тега 95 присоединяем токены вместе с разделителями, пока не наберётся объявленная длина данных
            while (bodyLength != 0 && valueSize < bodyLength && splitter.hasMoreTokens()) {
                String next = splitter.nextToken();
                value += sohString + next;
                valueSize += sohString.getBytes().length + next.getBytes().length;
            }
            
            bodyLength = tag == 95 ? Integer.parseInt(value) : 0;
            if (tag == 96) {
                continue;
            }
            consumer.accept(tag, new String(value));
        }
    }

    public static interface FieldConsumer {
        void accept(int tag, String value);
        
    }

    public static byte[] toIso8859Bytes(String s) {
        return s != null ? s.getBytes(StandardCharsets.ISO_8859_1) : null;
    }

    public static String bytesToString(byte[] message, int offset, int length) {
        return new String(message, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static class NoneUnicodeSymbolException extends IllegalArgumentException {
        public final int index;
        public NoneUnicodeSymbolException(int index){
            this.index=index;
        }    
        public int getIndex(){
            return index;
        }
    }
    public static String checkValue(int tag, String value) {
        int index = findInvalidIndex(value);
        if (index >= 0) {
          AppLog.warning("Fix Message contains Unicode/control chars. Field=" + tag + " Value=[" + value + "]@"+index);
          throw new NoneUnicodeSymbolException(index);
        }
        return value;
    }

    /**
     * Needs the first "95=", then a positive length before the next SOH, "96=" right after that
     * SOH, and an SOH exactly length chars after the data start. For example, "95=3", SOH,
     * "96=abc", SOH puts the data at 8 and the SOH at 11, giving "abc". Any other shape throws
     * ParseException.
     */
    public static byte[] parseRawData(String str) throws ParseException {
        int offset = str != null ? str.indexOf("95=") : -1;
        if (offset == -1) {
          throw new ParseException("Tag 95 not found", 0);
        }
        int offset2 = str.indexOf(FixUtils.SOH, offset);
        if (offset2 == -1) {
          throw new ParseException("Field separator not found", -1);
        }
        String lengthValue = str.substring(offset + 3, offset2);
        int length = -1;
        try {
          length = Integer.parseInt(lengthValue);
        }
        catch (NumberFormatException nfe) {
          throw new ParseException("Invalid data length: " + lengthValue, offset + 3);
        }
        if (length <= 0) {
          throw new ParseException("Invalid data length: " + length, offset + 3);
        }
        offset2++;
        offset = str.indexOf("96=", offset2);
        if (offset == offset2) {
          offset += 3;
        }
        else {
          throw new ParseException("Tag 96 not found", offset2);
        }
        // relative to data start, where to find final Tag->96 SOH
        offset2 = offset + length;
        if (offset2 >= str.length()) {
          throw new ParseException("Not enough data", offset);
        }
        if (str.charAt(offset2) == FixUtils.SOH) {
          return toIso8859Bytes(str.substring(offset, offset2));
        }
        else {
          throw new ParseException("Invalid data length", -1);
        }
      }

    public static int findInvalidIndex(String s) {
        for (int i = 0, concat = s.length(); i < concat; i++) {
            if (isInvalidChar(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isInvalidChar(char c) {
        return c >= 128 || (c <= 31 && controlChars.indexOf(c) == -1);
    }

    public abstract void appendBody(StringBuffer sb);

    public static boolean isValidTag(Integer tag) {
        return headerTags.contains(tag);
    }

    public abstract void onUnicodeError();

    public void appendIfPresent(StringBuffer sb, int tag, String value) {
        if (CoreUtils.isEmpty(value)) {
            return;
        }
        appendField(sb, tag, value);
    }

    /**
     * A null value becomes an empty field. checkValue logs the first invalid index and throws; the
     * catch logs again, calls onUnicodeError, then writes the value cleaned from that index by
     * sanitizeFrom.
     */
    public void appendField(StringBuffer sb, int tag, String headerValue) {
        String value = headerValue != null ? headerValue : "";
        boolean rawFlag = sb.length() > 0 && dc1.charValue() == sb.charAt(0);
        sb.append(tag);
        sb.append('=');
        if (!rawFlag) {
            try {
                value = checkValue(tag, value);
            } catch(NoneUnicodeSymbolException eu) {
                AppLog.warning("Fix Message contains Unicode/control chars. Field=" + tag + " Value=[" + headerValue + "]@"+eu.getIndex());
                onUnicodeError();
                value = sanitizeFrom(value, eu.getIndex()).toString();
            }
        }
        sb.append(value);
        sb.append(sohString);
    }

    /**
     * "8=FIX.4.1" plus SOH is 10 chars, so the "0000" placeholder lies at 12..15 and the body
     * starts at 17. The length is taken after the trailer; for example, a 60-char buffer gives 43.
     * The checksum is then computed over the text with the length filled in.
     */
    public String build(String msgType) {
        StringBuffer sb = new StringBuffer();
        appendIfPresent(sb, 8, "FIX.4.1");
        int bodyLengthFieldIndex = 12;
        appendIfPresent(sb, 9, "0000");
        appendIfPresent(sb, 35, msgType);
        appendBody(sb);
        appendTrailer(sb);
        String len = CoreUtils.padLeft(sb.length() - bodyLengthFieldIndex - 1 - 4, 4);
        sb.delete(bodyLengthFieldIndex, bodyLengthFieldIndex + 4);
        sb.insert(bodyLengthFieldIndex, len);
        appendChecksum(sb, sb.toString());
        return sb.toString();
    }

    /**
     * Sums the UTF-16 units of msg and appends the sum mod 256 through padLeft with width 3; for
     * example, a total of 1000 gives 232.
     */
    public final void appendChecksum(StringBuffer sb, String msg) {
        int checksum = 0;
        for (int i = 0, concat = msg.length(); i < concat; checksum += msg.charAt(i++));
        appendIfPresent(sb, 10, CoreUtils.padLeft(checksum % 256, 3));
    }

    /**
     * Whatever a subclass appends here counts in the body length and checksum, because build calls
     * it before computing both.
     */
    public void appendTrailer(StringBuffer sb) {
    }
}
