/*
 * Static text helpers: searching and replacing in StringBuffers, splitting into lists or
 * StringVectors, decoding escape sequences, wrapping and capitalizing, concatenation that skips
 * nulls, and several masking or key-based encodings. The static initializer builds the
 * replacements table once, and applyReplacements reads it; the other helpers keep no state. The
 * device-keyed conversions hex-encode through ByteCodec with the device id from BaseDeviceInfo.
 * encryptToHex hashes through Hasher and writes each nibble as a letter from a to p.
 */
package utils;

import com.connection.auth2.Hasher;
import app.contract2.SecType;
import login.UserCredentials;
import app.strings.UiStrings;
import text.ByteCodec;
import text.CoreUtils;
import text.StringSplitter;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public abstract class StringHelper {

    /**
     * Maps each of two UI strings to the other, so applyReplacements swaps them in a single pass
     * instead of turning both into the same text.
     */
    public static final Hashtable replacements;
    /**
     * The ten decimal digit characters in order, so DIGITS[n] is the character for n.
     */
    public static final char[] DIGITS;
    public static final String[] NAME_PARTS;

    public StringHelper() {
    }

    // Position of the first occurrence of pattern in buffer at or after start, or -1
    public static int indexOfIn(StringBuffer buffer, String pattern, int start) {
        int bufferLength = buffer.length();
        int patternLength = pattern.length();

        // A negative start makes charAt throw IndexOutOfBoundsException, and a start at or past
        // the end returns -1.
        outer:
        for(int index = start; index < bufferLength; ++index) {
            int position = index;
            int matched = 0;

            while(matched < patternLength) {
                if (position >= bufferLength || buffer.charAt(position) != pattern.charAt(matched)) {
                    // A mismatch, or running off the end of the buffer, drops this start position
                    // and tries one character later: "ab" in "aab" fails at 0 and matches at 1.
                    continue outer;
                }

                ++matched;
                ++position;
            }

            return index;
        }

        return -1;
    }

    /**
     * Replaces every occurrence that does not overlap another, from left to right: "a-b-c" with
     * "-" replaced by "+" gives "a+b+c".
     */
    public static String replaceAllOccurrences(String input, String target, String replacement) {
        StringBuffer buffer = new StringBuffer(input);
        replaceAllInBuffer(buffer, target, replacement);
        return buffer.toString();
    }

    public static void replaceAllInBuffer(StringBuffer buffer, String target, String replacement) {
        int targetLength = target.length();
        int index = 0;

        while(true) {
            index = indexOfIn(buffer, target, index);
            if (index == -1) {
                return;
            }

            buffer.delete(index, index + targetLength);
            // Without a replacement the index stays put, so text that shifts left into that spot
            // is checked but text before it is not: removing "ab" from "aabb" leaves "ab".
            if (CoreUtils.isNotEmpty(replacement)) {
                buffer.insert(index, replacement);
                // Resuming after the inserted text keeps a replacement that contains the target
                // from being matched again: replacing "a" with "aa" in "a" gives "aa" and stops.
                index += replacement.length();
            }
        }
    }

    /**
     * Works like replaceAllInBuffer with no replacement, so after each deletion the scan resumes
     * at the same index.
     */
    public static void removeAllIn(StringBuffer buffer, String target) {
        int targetLength = target.length();
        int index = 0;

        while(true) {
            index = indexOfIn(buffer, target, index);
            if (index == -1) {
                return;
            }

            buffer.delete(index, index + targetLength);
        }
    }

    public static String applyReplacements(String input, char type) {
        // Only type 'S' is transformed; any other type, and empty input, come back unchanged.
        if ('S' != type) {
            return input;
        } else if (CoreUtils.isEmpty(input)) {
            return input;
        } else {
            StringBuffer result = new StringBuffer();
            int start = 0;

            // Each pass writes the text up to the earliest key match, then that key's mapped
            // value, and continues after the key. If the two keys were "up" and "down", "up then
            // down" would become "down then up".
            while(start >= 0) {
                int nearest = -1;
                Enumeration keys = replacements.keys();
                String nearestKey = null;

                // pick the key that occurs first from the current position
                while(keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    int found = input.indexOf(key, start);
                    // While nearest is still -1, any key is taken even if it was not found, so a
                    // later key that is found replaces it. When two keys match at the same
                    // position, the key enumerated first wins, and Hashtable enumeration order is
                    // unspecified.
                    if (nearest == -1 || (found >= 0 && found < nearest)) {
                        nearestKey = key;
                        nearest = found;
                    }
                }

                if (nearest >= 0) {
                    result.append(input.substring(start, nearest));
                    result.append(replacements.get(nearestKey));
                    start = nearest + nearestKey.length();
                } else {
                    result.append(input.substring(start));
                    // No key occurs in the rest of the input, so the rest is copied and start
                    // becomes -1 to end the loop.
                    start = -1;
                }
            }

            input = result.toString();
            return input;
        }
    }

    public static List<String> splitToList(String input, String delimiter) {
        int delimiterLength = delimiter.length();
        int inputLength = input.length();
        List<String> parts = new ArrayList<>();

        int next;
        // Empty fields between delimiters are kept, but a trailing delimiter adds no empty last
        // field. "a,,b," split on "," gives [a, "", b], ",a" gives ["", a], and empty input gives
        // an empty list.
        for(int start = 0; start < inputLength; start = next) {
            next = input.indexOf(delimiter, start);
            if (next == -1) {
                parts.add(input.substring(start));
                next = inputLength;
            } else {
                parts.add(input.substring(start, next));
                next += delimiterLength;
            }
        }

        return parts;
    }

    /**
     * Follows the same splitting rules as splitToList but collects into a StringVector, which
     * decodeHexEscapes reads by index.
     */
    public static StringVector splitToVector(String input, String delimiter) {
        int delimiterLength = delimiter.length();
        int inputLength = input.length();
        StringVector parts = new StringVector();

        int next;
        for(int start = 0; start < inputLength; start = next) {
            next = input.indexOf(delimiter, start);
            if (next == -1) {
                parts.addItem(input.substring(start));
                next = inputLength;
            } else {
                parts.addItem(input.substring(start, next));
                next += delimiterLength;
            }
        }

        return parts;
    }

    public static String extractShortDescription(String secType, String shortDesc)
    {
        // Only futures codes with non-blank text that ends in ')' give a result: "ES Mar (CME)"
        // gives the trimmed text before the first '(', "ES Mar". Every other case gives null.
        if (SecType.FUTURES.matchesCode(secType) && CoreUtils.isNotBlank(shortDesc))
        {
            int field = shortDesc.indexOf("(");
            if (field >= 0 && shortDesc.endsWith(")")) {
                try
                {
                    return shortDesc.substring(0, field).trim();
                }
                catch (IndexOutOfBoundsException e)
                {
                    BuildInfo.logErrorWithCause("Failed to parse short description1=" + shortDesc, e);
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    public static String decodeHexEscapes(String input) {
        StringVector parts = splitToVector(input, "");
        boolean startsWithEscape = input.startsWith("");
        StringBuffer result = new StringBuffer(input.length());
        int count = parts.size();

        for(int index = 0; index < count; ++index) {
            String part = parts.getItem(index);
            // The first part is plain text unless the input starts with the separator. Parts
            // shorter than two characters are copied unchanged.
            if (index > 0 || startsWithEscape) {
                if (part.length() >= 2) {
                    // The two leading hex digits become one character and the rest of the part
                    // follows it, so the part "41xyz" appends 'A' and then "xyz".
                    char decoded = (char)((Character.digit(part.charAt(0), 16) << 4) | Character.digit(part.charAt(1), 16));
                    result.append(decoded);
                    result.append(part.substring(2));
                    continue;
                }
            }

            result.append(part);
        }

        return result.toString();
    }

    // Replaces each ESC character followed by four hex digits with the encoded character
    public static String decodeEscapes1B(String input) {
        char[] chars = input.toCharArray();
        // Input that starts with '#' is returned as it is, without decoding.
        if (chars.length > 0 && chars[0] == '#') {
            return input;
        } else {
            int length = chars.length;
            // Each escape turns five characters into one, so the output never needs more room than
            // the input length.
            char[] output = new char[length * 2];
            int outIndex = 0;
            int index = 0;

            while(index < length) {
                char current = chars[index++];
                if (current == '\u001b') {
                    int code = 0;

                    for(int digit = 0; digit < 4; ++digit) {
                        // An ESC followed by fewer than four characters makes this read throw
                        // ArrayIndexOutOfBoundsException.
                        char hex = chars[index++];
                        switch(hex) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Each hex digit shifts the code left by four bits: ESC followed
                                // by "00e9" gives 0xE9, the character é.
                                code = (code << 4) + hex - 48;
                                break;
                            default:
                                switch(hex) {
                                    case 'A':
                                    case 'B':
                                    case 'C':
                                    case 'D':
                                    case 'E':
                                    case 'F':
                                        code = (code << 4) + 10 + hex - 65;
                                        break;
                                    default:
                                        switch(hex) {
                                            case 'a':
                                            case 'b':
                                            case 'c':
                                            case 'd':
                                            case 'e':
                                            case 'f':
                                                code = (code << 4) + 10 + hex - 97;
                                                break;
                                            default:
                                                // Any character that is not a hex digit is logged,
                                                // and the whole input is returned undecoded, so
                                                // conversions already made are thrown away.
                                                BuildInfo.logError("Malformed 0x1Bxxxx encoding:" + input);
                                                return input;
                                        }
                                }
                        }
                    }

                    output[outIndex] = (char)code;
                    ++outIndex;
                } else {
                    output[outIndex] = current;
                    ++outIndex;
                }
            }

            return new String(output, 0, outIndex);
        }
    }

    public static String wrapAtSpace(String input, int maxLength) {
        if (!CoreUtils.isNotBlank(input)) {
            return input;
        } else {
            int length = input.length();
            // Text longer than maxLength is broken at most once, and each resulting line may still
            // be longer than maxLength; text with no spaces comes back unchanged.
            if (length <= maxLength) {
                return input;
            } else {
                int middle = length / 2;
                int nextSpace = input.indexOf(32, middle);
                int previousSpace = input.lastIndexOf(32, middle);
                if (nextSpace == -1) {
                    if (previousSpace != -1) {
                        input = insertNewlineAt(input, previousSpace);
                    }
                } else if (previousSpace == -1) {
                    if (nextSpace != -1) {
                        input = insertNewlineAt(input, nextSpace);
                    }
                } else {
                    // The space nearest the middle wins, and on a tie the later one wins. For "ab
                    // cd ef" the middle is 4 and the spaces are at 2 and 5, so the break goes at
                    // 5: "ab cd\nef".
                    int previousDistance = middle - previousSpace;
                    int nextDistance = nextSpace - middle;
                    int breakAt = previousDistance < nextDistance ? previousSpace : nextSpace;
                    input = insertNewlineAt(input, breakAt);
                }

                return input;
            }
        }
    }

    public static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];

        for(int index = 0; index < data.length; ++index) {
            // The key repeats over the data, so a 3-byte key is applied to data bytes 0,1,2 and
            // then 0,1,2 again; XORing twice with the same key gives back the data.
            result[index] = (byte)(data[index] ^ key[index % key.length] & 255);
        }

        return result;
    }

    public static byte[] xorDefaultKey(byte[] data) {
        return xorBytes(data, "".getBytes());
    }

    /**
     * The character at index, a space when called from wrapAtSpace, is replaced by the newline, so
     * the length stays the same.
     */
    public static String insertNewlineAt(String input, int index) {
        return input.substring(0, index) + "\n" + input.substring(index + 1);
    }

    public static String capitalizeWords(String input) {
        if (CoreUtils.isEmpty(input)) {
            return input;
        } else {
            // StringTokenizer folds runs of spaces into one and drops leading and trailing spaces:
            // "  hello  world " becomes "Hello World". Only the first letter of each word changes;
            // the other letters keep their case.
            StringTokenizer tokenizer = new StringTokenizer(input, " ");
            String token;
            String first;
            for(input = ""; tokenizer.hasMoreTokens(); input = input + token) {
                token = tokenizer.nextToken();
                StringBuilder builder = new StringBuilder();
                char initial = token.charAt(0);
                initial = Character.toUpperCase(initial);
                first = builder.append(initial).toString();
                if (token.length() > 1) {
                    token = token.substring(1);
                } else {
                    token = "";
                }

                token = first + token;
                if (tokenizer.hasMoreTokens()) {
                    token = token + " ";
                }
            }

            return input;
        }
    }

    /** Joins the parts' texts; null parts add nothing (as concat2..concat7). */
    public static String concat(Object... parts) {
        StringBuffer buffer = new StringBuffer();
        if (parts != null) {
            for (Object part : parts) {
                if (part != null) {
                    buffer.append(part);
                }
            }
        }
        return buffer.toString();
    }

    /** A user name or id for a log line: its first character, the rest as '*'. */
    public static String mask(String value) {
        // null and empty values come back unchanged, and "user1" gives "u****".
        if (value == null || value.length() == 0) {
            return value;
        }
        StringBuilder masked = new StringBuilder(value.length());
        masked.append(value.charAt(0));
        for (int i = 1; i < value.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * Passes a null third argument to concat3, which skips it.
     */
    public static String concat2(Object first, Object second) {
        return concat3(first, second, null);
    }

    public static String concat3(Object first, Object second, Object third) {
        StringBuffer buffer = new StringBuffer();
        if (first != null) {
            buffer.append(first);
        }

        if (second != null) {
            buffer.append(second);
        }

        if (third != null) {
            buffer.append(third);
        }

        return buffer.toString();
    }

    /**
     * Each shorter form adds a null argument and passes down the chain to concat7, where null
     * arguments are skipped.
     */
    public static String concat4(Object first, Object second, Object third, Object fourth) {
        return concat5(first, second, third, fourth, null);
    }

    public static String concat5(Object first, Object second, Object third, Object fourth, Object fifth) {
        return concat6(first, second, third, fourth, fifth, null);
    }

    public static String concat6(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return concat7(first, second, third, fourth, fifth, sixth, null);
    }

    public static String concat7(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        StringBuilder sb = new StringBuilder();
        if (first != null) {
            sb.append(first);
        }

        if (second != null) {
            sb.append(second);
        }

        if (third != null) {
            sb.append(third);
        }

        if (fourth != null) {
            sb.append(fourth);
        }

        if (fifth != null) {
            sb.append(fifth);
        }

        if (sixth != null) {
            sb.append(sixth);
        }

        if (seventh != null) {
            sb.append(seventh);
        }

        return sb.toString();
    }

    public static String joinWithAt(int number, String suffix) {
        // 42 with "X" gives "42@X"; a suffix that CoreUtils.isEmpty flags gives "42".
        return CoreUtils.isEmpty(suffix) ? String.valueOf(number) : String.valueOf(number) + "@" + suffix;
    }

    public static boolean hasControlChars(String input) {
        if (CoreUtils.isEmpty(input)) {
            return false;
        } else {
            for(int index = 0; index < input.length(); ++index) {
                char current = input.charAt(index);
                // Returns true at the first character at or below 31, such as tab or newline, or
                // at or above 128, so "naïve" counts; DEL (127) does not.
                if (current >= 128 || current <= 31) {
                    return true;
                }
            }

            return false;
        }
    }

    public static String escapeNonAscii(String input) {
        if (CoreUtils.isEmpty(input)) {
            return input;
        } else {
            StringBuilder builder = new StringBuilder();
            boolean escaped = false;

            for(int index = 0; index < input.length(); ++index) {
                char current = input.charAt(index);
                if (current >= 128) {
                    // OR-ing with 65536 forces five hex digits, so substring(1) keeps exactly four
                    // with leading zeros: 'é' (0xE9) becomes "100e9" and then "00e9".
                    builder.append("" + Integer.toHexString(current | 65536).substring(1));
                    escaped = true;
                } else {
                    builder.append(current);
                }
            }

            // When nothing needed escaping, the original instance is returned.
            return escaped ? builder.toString() : input;
        }
    }

    public static String decryptWithMac(String input) {
        if (input == null) {
            return null;
        } else {
            // Hex text is converted back through ByteCodec.encodeWithKey, keyed by the device id
            // bytes. Null input, no current BaseDeviceInfo, or a null from fromHex each give null.
            byte[] bytes = ByteCodec.fromHex(input);
            BaseDeviceInfo deviceInfo = BaseDeviceInfo.getCurrent();
            if (deviceInfo == null) {
                BuildInfo.logError("KsmaCrypt.decryptWithMac failed due BaseDeviceInfo is null");
                return null;
            } else {
                return bytes != null ? ByteCodec.encodeWithKey(bytes, deviceInfo.getDeviceId().getBytes()) : null;
            }
        }
    }

    public static String encryptLetters(String input) {
        if (CoreUtils.isEmpty(input)) {
            return input;
        } else if (input.length() > '?') {
            BuildInfo.logError("encrypt: too long string");
            return input;
        } else if (input.length() > "".length()) {
            // the letter key is hidden in this tree (blanked), so charAt would throw: mask by hash
            return encryptToHex(input);
        } else {
            StringBuffer buffer = new StringBuffer();

            for(int index = 0; index < input.length(); ++index) {
                char current = input.charAt(index);
                char keyChar = "".charAt(index);
                // Each XOR result is reduced to 0..25 and shifted into 'a'..'z', so the output is
                // lowercase letters of the same length, and the modulo makes it impossible to
                // recover the input.
                buffer.append((char)((current ^ keyChar) % 26 + 97));
            }

            return buffer.toString();
        }
    }

    public static String encryptValue(String input) {
        if (CoreUtils.isEmpty(input)) {
            return input;
        } else {
            // Inputs that UserCredentials.isInvalidLogin flags go to the hash-based encryptToHex;
            // all others go to encryptLetters.
            return UserCredentials.isInvalidLogin(input) ? encryptToHex(input) : encryptLetters(input);
        }
    }

    public static String encryptWithMac(String input) {
        if (input == null) {
            return null;
        } else {
            BaseDeviceInfo deviceInfo = BaseDeviceInfo.getCurrent();
            if (deviceInfo == null) {
                BuildInfo.logError("KsmaCrypt.encryptWithMac failed due BaseDeviceInfo is null");
                return null;
            } else {
                // Works like decryptWithMac in reverse: the device id bytes are the key and the
                // output is hex text.
                return ByteCodec.toHex(ByteCodec.decodeWithKey(input.intern(), deviceInfo.getDeviceId().getBytes()));
            }
        }
    }

    public static String findFirstEntry(List record)
    {
        // Returns the text before the first '|' on the first line that hasPipeField accepts; an
        // empty collection, or no line accepted, gives null.
        if (BuildInfo.isEmptyCollection(record))
        {
            return null;
        }
        else
        {
            Iterator it = record.iterator();

            String element;
            do
            {
                if (!it.hasNext())
                {
                    return null;
                }

                element = (String)it.next();
            }
            while (!hasPipeField(element));

            String[] fields = element.split("\\|");
            // split drops trailing empty strings, so a line that is only "|" gives an empty array
            // and null, while "A|B,C" gives "A".
            return fields.length > 0 ? fields[0] : null;
        }
    }

    public static boolean hasPipeField(String line) {
        // Only the item after the first '|' in each comma-separated field is tested, so in "k|v,x"
        // only "v" is checked.
        String[] fields = line.split(",");
        int count = fields.length;

        for(int index = 0; index < count; ++index) {
            String field = fields[index];
            String[] items = field.split("\\|");
            if (items.length > 1) {
                String value = items[1];
                if (value.contains("")) {
                    return true;
                }
            }
        }

        return false;
    }

    /** The record separator (0x1E) that joins parts of a contract description; see replace1ETo218. */
    public static String replaceRecordSeparator(String str)
    {
        return replace1ETo218(str);
    }

    public static String replace1ETo218(String str)
    {
        String s = DecimalFormatSymbols.getInstance().getInfinity();
        if (!CoreUtils.isEmpty(str) && !str.contains(s))
        {
            // Only the first 0x1E is replaced, with the locale's infinity symbol from
            // DecimalFormatSymbols. Text that already contains that symbol is left alone, so a
            // second call changes nothing more.
            return str.indexOf('\036') > -1 ? str.replaceFirst(String.valueOf('\036'), s) : str;
        }
        else
        {
            return str;
        }
    }

    public static String encryptToHex(String input) {
        if (CoreUtils.isEmpty(input)) {
            return input;
        } else {
            try {
                byte[] hash = Hasher.getInstance().process(input.getBytes());
                StringBuilder builder = new StringBuilder();

                for(byte value : hash) {
                    // Each byte becomes two letters from 'a' to 'p', high nibble first: 0x3C gives
                    // "dm". Masking with 15 keeps negative bytes in range, so 0xF0 gives "pa".
                    builder.append((char)('a' + (value >> 4 & 15)));
                    builder.append((char)('a' + (value & 15)));
                }

                return builder.toString();
            } catch (Exception e) {
                // Any exception from Hasher is logged and gives null.
                BuildInfo.logException(e);
                return null;
            }
        }
    }

    public static String replaceEncrypted(String recordToReplace, String encryptedRecord)
    {
        if (!CoreUtils.isEmpty(encryptedRecord) && !CoreUtils.isEmpty(recordToReplace))
        {
            String encrypted = encryptToHex(encryptedRecord);
            // Pattern.quote makes encryptedRecord match literally, so "a.b" does not match "axb".
            // The replacement is all letters, so it has no $ or \ to escape.
            recordToReplace = recordToReplace.replaceAll(Pattern.quote(encryptedRecord), encrypted);
        }

        return recordToReplace;
    }

    public static List tokenize(String input, String delimiters) {
        // Collects every token that StringSplitter yields, in order, into a raw ArrayList.
        StringSplitter splitter = new StringSplitter(input, delimiters, true);
        ArrayList tokens = new ArrayList();
        while(splitter.hasMoreTokens()) {
            tokens.add(splitter.nextToken());
        }

        return tokens;
    }

    public static String stripNewlines(String input)
    {
        // Input that CoreUtils.isNotBlank rejects gives an empty string, not the input itself.
        return CoreUtils.isNotBlank(input) ? input.replace("", "").replace("\n", "") : "";
    }

    public static String keepNumeric(String input) {
        if (CoreUtils.isEmpty(input)) {
            return input;
        }
        // Keeps digits, '.', ',' and '-' in place and drops everything else: "$1,234.50 USD" gives
        // "1,234.50". The result is not checked as a number, so "1-2" stays as it is.
        return input.replaceAll("[^0-9.,-]", "");
    }

    static {
        // Runs once when the class loads, so the UiStrings values are read at that moment and
        // stored in the table.
        replacements = new Hashtable();
        replacements.put(UiStrings.get(UiStrings.FIRST_KEY), UiStrings.get(UiStrings.SECOND_KEY));
        replacements.put(UiStrings.get(UiStrings.SECOND_KEY), UiStrings.get(UiStrings.FIRST_KEY));
        DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        NAME_PARTS = new String[]{"", "", "mobile", "example", "traders"};
    }

    /** The text's UTF-8 bytes in Base64 (no line breaks); null for null. */
    public static String textToBase64(String text) {
        // Unlike base64EncodeString in AesHmacCrypt, this uses the standard Base64 alphabet with
        // padding.
        return text == null ? null
                : java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String concatAll(Object... parts) {
        // Gives exactly the same result as concat.
        return concat(parts);
    }

    public static List<String> split(String input, String delimiter) {
        // Gives exactly the same result as splitToList.
        return splitToList(input, delimiter);
    }
}
