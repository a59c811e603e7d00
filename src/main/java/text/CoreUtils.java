package text;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import cookie.CookieReader;

/**
 * Static helpers: null-tolerant string, collection and equality checks (most delegated to
 * CookieReader), number and duration formatting, regex splitting, version comparison, connectivity
 * lookup, Base64, and a hex-wrapped keyed codec built on ByteCodec. selectToken picks a usable
 * login token from a list by a fixed priority. The class holds no fields; each method works from
 * its arguments and the classes it calls.
 */
public abstract class CoreUtils {
    public static long nextRandomLong() {
        // Each call builds its own java.util.Random rather than sharing ByteCodec.random.
        return Math.abs(new Random().nextLong());
    }

    public static boolean objectsEqual(Object first, Object second) {
        return CookieReader.objectsEqual(first, second);
    }

    public static boolean objectsNotEqual(Object first, Object second) {
        return !CookieReader.objectsEqual(first, second);
    }

    public static boolean stringsEqual(String first, String second) {
        return CookieReader.stringsEqual(first, second);
    }

    public static boolean stringsNotEqual(String first, String second) {
        return !CookieReader.stringsEqual(first, second);
    }

    public static boolean hasContent(CharSequence value) {
        return CookieReader.hasContent(value);
    }

    public static boolean isMeaningful(CharSequence value) {
        // Content that is just "N/A", in any letter case, counts as not meaningful.
        return hasContent(value) && !"N/A".equalsIgnoreCase(value.toString());
    }

    public static boolean isNotBlank(CharSequence value) {
        return CookieReader.isNotBlank(value);
    }

    public static boolean anyNotBlank(CharSequence... values) {
        // A null array counts as all blank, so this returns false for it.
        return !allBlank(values);
    }

    public static boolean isEmpty(CharSequence value) {
        return CookieReader.isEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return isEmptyMap(values);
    }

    public static boolean isEmpty(Collection<?> values) {
        return isEmptyCollection(values);
    }

    public static boolean noneEmpty(CharSequence... values) {
        // A null array gives false, but an empty array gives true because no element fails the
        // check.
        if (values == null) {
            return false;
        }
        for (CharSequence value : values) {
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean allBlank(CharSequence... values) {
        // Both a null array and an empty array count as all blank.
        if (values == null) {
            return true;
        }
        for (CharSequence value : values) {
            if (isNotBlank(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmptyObject(Object value) {
        return CookieReader.isEmptyObject(value);
    }

    public static boolean isEmptyCollection(Collection<?> values) {
        return CookieReader.isEmptyCollection(values);
    }

    public static boolean isEmptyMap(Map<?, ?> values) {
        return CookieReader.isEmptyMap(values);
    }

    public static boolean isZeroOrMaxInt(int value) {
        return CookieReader.isUnset(value);
    }

    public static String toText(Object value) {
        return CookieReader.toText(value);
    }

    public static String sanitize(String text) {
        return CookieReader.sanitize(text);
    }

    public static String padLeft(int value, int width) {
        // Example: padLeft(7, 3) gives "007"; when the number already has the width or more, as
        // padLeft(1234, 2), the text comes back unchanged.
        String text = Integer.toString(value);
        int padWidth = width - text.length();
        if (padWidth > 0) {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < padWidth; index++) {
                builder.append('0');
            }
            builder.append(text);
            text = builder.toString();
        }
        return text;
    }

    public static String formatDuration(long durationMs) {
        // Sub-second remainders are dropped. Example: 3725000 ms is 3725 s, giving "5s ", then 62
        // minutes adds "2m ", then 1 hour gives "1h 2m 5s "; the result always ends with a space
        // and hours are not wrapped.
        long totalSeconds = durationMs / 1000L;
        long seconds = totalSeconds % 60L;
        String result = Long.toString(seconds) + "s ";
        if (totalSeconds >= 60L) {
            long totalMinutes = totalSeconds / 60L;
            result = Long.toString(totalMinutes % 60L) + "m " + result;
            if (totalMinutes >= 60L) {
                long hours = totalMinutes / 60L;
                result = Long.toString(hours) + "h " + result;
            }
        }
        return result;
    }

    public static List<String> split(String value, String delimiter, boolean trim) {
        return splitWithOptions(value, delimiter, trim, false);
    }

    public static List<String> splitWithOptions(String value, String delimiter, boolean trim, boolean intern) {
        if (value != null) {
            // The delimiter is a regular expression, so a literal dot must be escaped, as
            // compareVersions does; String.split also drops trailing empty parts.
            String[] parts = value.split(delimiter);
            List<String> result = new ArrayList<>(parts.length);
            for (String part : parts) {
                // Parts that isEmpty reports as empty are left out of the result.
                if (!isEmpty(part)) {
                    if (trim && intern) {
                        result.add(part.trim().intern());
                    } else if (intern) {
                        result.add(part.intern());
                    } else if (trim) {
                        result.add(part.trim());
                    } else {
                        result.add(part);
                    }
                }
            }
            return result;
        }
        // A null input gives the shared immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // No manager, a failed lookup or no active network all give false.
        return networkInfo != null && networkInfo.isAvailable();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // "connectivity" is the platform's Context.CONNECTIVITY_SERVICE name.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
        if (manager != null) {
            try {
                return manager.getActiveNetworkInfo();
            } catch (Throwable t) {
                AppLog.errorWithCause("BaseUtils.getNetworkInfo failed", t);
                return null;
            }
        }
        return null;
    }

    public static int compareVersions(String first, String second, String pattern) {
        // Compiled on each call before the argument checks, so an invalid pattern throws
        // PatternSyntaxException even for empty inputs.
        Pattern versionPattern = Pattern.compile(pattern);
        if (isEmpty(first)) {
            throw new IllegalArgumentException("refVersion is empty");
        }
        if (isEmpty(second)) {
            throw new IllegalArgumentException("checkVersion is empty");
        }
        // The whole string must match; the pattern must also admit only digits between dots, or
        // Short.parseShort below throws NumberFormatException, as it does for any part above
        // 32767.
        if (!versionPattern.matcher(first).matches()) {
            throw new IllegalArgumentException("refVersion " + first + " does not match pattern " + pattern);
        }
        if (!versionPattern.matcher(second).matches()) {
            throw new IllegalArgumentException("checkVersion " + second + " does not match pattern " + pattern);
        }
        List<String> firstParts = split(first, "\\.", true);
        List<String> secondParts = split(second, "\\.", true);
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal.
        int maxSize = Math.max(firstParts.size(), secondParts.size());
        for (int index = 0; index < maxSize; index++) {
            short firstPart = index < firstParts.size() ? Short.parseShort(firstParts.get(index)) : (short) 0;
            short secondPart = index < secondParts.size() ? Short.parseShort(secondParts.get(index)) : (short) 0;
            if (firstPart != secondPart) {
                // Returns 1 when second is the newer version, -1 when first is. Example: first
                // "1.10", second "1.9": index 1 compares 10 with 9, so -1.
                return secondPart > firstPart ? 1 : -1;
            }
        }
        return 0;
    }

    public static byte[] base64Decode(String value) {
        // Flag 0 is Base64.DEFAULT; line breaks are stripped before decoding.
        return Base64.decode(value.replaceAll("\r", "").replaceAll("\n", ""), 0);
    }

    public static String base64Encode(byte[] value) {
        // DEFAULT encoding wraps its output in lines, so CR and LF are removed to give one
        // unbroken string.
        return Base64.encodeToString(value, 0).replaceAll("\r", "").replaceAll("\n", "");
    }

    public static String decrypt(String value, byte[] key) {
        if (value == null) {
            return null;
        }
        // fromHex undoes the hex form, then ByteCodec.encodeWithKey reverses the chain and drops
        // the four random bytes that encrypt added.
        return ByteCodec.encodeWithKey(ByteCodec.fromHex(value), key);
    }

    public static String encrypt(String value, byte[] key) {
        if (value == null) {
            return null;
        }
        // Four random bytes are prefixed, so the same text and key give different hex on each
        // call, eight hex characters longer than twice the text length.
        return ByteCodec.toHex(ByteCodec.decodeWithKey(value, key));
    }

    // Keeps the trailing bytes when too long, left-pads with zeros when too short.
    public static byte[] fitBytes(byte[] value, int length) {
        int valueLength = value.length;
        if (valueLength == length) {
            // Returns the same array, not a copy, when the length already matches.
            return value;
        }
        byte[] result = new byte[length];
        // Example: {1,2,3,4,5,6} fitted to 4 gives {3,4,5,6}; {1,2} fitted to 4 gives {0,0,1,2}.
        if (valueLength > length) {
            AppLog.warning("Trimming byte array short:" + length + " out of " + value.length);
            System.arraycopy(value, valueLength - length, result, 0, length);
        } else {
            System.arraycopy(value, 0, result, length - valueLength, valueLength);
        }
        return result;
    }

    public static void replaceAllIn(StringBuilder builder, String target, String replacement) {
        // An empty target would match at every index and never end, and equal target and
        // replacement would change nothing, so both are skipped, as is a null replacement.
        if (!isEmpty(target) && replacement != null && !target.equals(replacement)) {
            int searchFrom = 0;
            while (true) {
                int matchIndex = builder.indexOf(target, searchFrom);
                if (matchIndex >= 0) {
                    builder.replace(matchIndex, matchIndex + target.length(), replacement);
                    // Searching resumes after the inserted text, so a replacement that contains
                    // the target is not replaced again: "a" with "aa" turns "a" into "aa" and
                    // stops.
                    searchFrom = matchIndex + replacement.length();
                } else {
                    return;
                }
            }
        }
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean hasText(CharSequence value) {
        return hasContent(value);
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    /** The text, or "" for null. */
    public static String notNull(String value) {
        return value != null ? value : "";
    }

    public static String nullToEmpty(String value) {
        return notNull(value);
    }

    /** The text trimmed, "" for null. */
    public static String normalize(String value) {
        return value != null ? value.trim() : "";
    }

    public static boolean areEqual(String first, String second) {
        return stringsEqual(first, second);
    }

    public static boolean areEqual(Object first, Object second) {
        return objectsEqual(first, second);
    }

    public static boolean equalTo(String first, String second) {
        return stringsEqual(first, second);
    }

    public static boolean equals(String first, String second) {
        return stringsEqual(first, second);
    }

    public static boolean isEqual(Object first, Object second) {
        return objectsEqual(first, second);
    }

    public static boolean equal(Object first, Object second) {
        return objectsEqual(first, second);
    }

    public static boolean notEqual(Object first, Object second) {
        return objectsNotEqual(first, second);
    }

    public static boolean equalsSafe(Object first, Object second) {
        return objectsEqual(first, second);
    }

    /** A value equals a text when its text form does. */
    public static boolean isSameValue(Object value, String text) {
        // A null value gives false even when text is null too.
        return value != null && stringsEqual(value.toString(), text);
    }

    /** Texts compared as shown: null as "", surrounding blanks ignored. */
    public static boolean isSameTextViewText(CharSequence first, CharSequence second) {
        return normalize(first != null ? first.toString() : null).equals(normalize(second != null ? second.toString() : null));
    }

    /** @return true while an account has no name of its own (none, or just its code) */
    public static boolean accountInitialized(String displayName, String accountCode) {
        return isEmpty(displayName) || stringsEqual(displayName, accountCode);
    }

    /** Ids below zero (-1, Integer.MIN_VALUE) mean "not set". */
    public static boolean isUnset(int value) {
        return value < 0;
    }

    public static String encodeQueryParam(String value) {
        try {
            // Form encoding: a null value becomes "", and a space becomes "+".
            return java.net.URLEncoder.encode(notNull(value), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The first soft, TST or permanent token that has not expired. */
    public static LoadedTokenData selectToken(LoadedTokenDataList tokens) {
        // A null or empty list gives null without querying any token.
        if (tokens != null && tokens.size() != 0) {
            LoadedTokenData result = null;
            if (tokens.hasSoftToken()) {
                LoadedTokenData candidate = tokens.getSoftOrZenithToken();
                // An expired candidate leaves result null, so the next kind in the order is tried.
                result = candidate.getTokenData().isExpired() ? null : candidate;
            }
            if (result == null && tokens.hasTstToken()) {
                LoadedTokenData candidate = tokens.getTstToken();
                result = candidate.getTokenData().isExpired() ? null : candidate;
            }
            if (result == null && tokens.hasPermToken()) {
                LoadedTokenData candidate = tokens.getPermToken();
                result = candidate.getTokenData().isExpired() ? null : candidate;
            }
            return result;
        }
        return null;
    }
}
