/*
 * Models a second-factor auth method as a numeric token, a numeric subtype and a text suffix, plus
 * a display name fixed at construction. parse splits text such as "5.2abc" into those parts, and
 * the constructor looks up the display name in the given map. The lookup key is written the same
 * way format() writes the token, so format() output can be passed back to parse. equals and
 * hashCode compare only token, subtype and suffix, never the display name.
 */
package app.auth;

import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import cookie.CookieReader;

public class EncryptedToken implements Serializable {
  public static final EncryptedToken FIVE_TWO = new EncryptedToken(5, 2, "", Collections.emptyMap());
  /**
   * Built from the same values as FIVE_TWO, so equals treats the two as equal; only an identity
   * check tells them apart.
   */
  public static final EncryptedToken FIVE_TWO_OTHER = new EncryptedToken(5, 2, "", Collections.emptyMap());
  public static final EncryptedToken EMPTY = new EncryptedToken(0, 0, "", Collections.emptyMap());
  /**
   * Unlike the other constants, the suffix here is null rather than "".
   */
  public static final EncryptedToken FOUR_TWO = new EncryptedToken(4, 2, null, Collections.emptyMap());
  /** No second factor: the method of a config that lists none. */
  public static final EncryptedToken EMPTY_TOKEN = EMPTY;
  public static final EncryptedToken DEFAULT = EMPTY;
  /** The "other method" entry of the second factor choice. */
  public static final EncryptedToken OTHER = FIVE_TWO_OTHER;
  public static final EncryptedToken FINGERPRINT_PRIMARY = FIVE_TWO;
  public static final EncryptedToken FINGERPRINT_SECONDARY = FOUR_TWO;

  public final int token;
  public final int subtype;
  public final String displayName;
  public final String suffix;

  /**
   * Example "5.2abc": the dot is at 1, so the token part is "5" and the rest is "2abc". The rest
   * splits into "2" and "abc", giving token 5, subtype 2 and suffix "abc". Example "5.2": the rest
   * has no letters, so the suffix is null. The suffix is "" whenever the subtype is not above 0.
   * Text before the dot that is not all digits, such as "5a", makes parseInt throw
   * NumberFormatException.
   */
  public static EncryptedToken parse(String token, Map authFactorTypes) {
    int subtypeDelimiter = token.indexOf(".");

    String tokenPart = subtypeDelimiter <= -1 ? token : token.substring(0, subtypeDelimiter);
    String differentiatorPart = subtypeDelimiter <= -1 ? "" : token.substring(subtypeDelimiter + 1);
    // Splits once, at the first place where a digit is followed by a non-digit, so "12x3" becomes
    // "12" and "x3" while "12" stays whole.
    String[] differentiatorParts = differentiatorPart.split("(?<=\\d)(?=\\D)", 2);
    String differentiatorIdentifierPart = null;
    if (differentiatorParts.length > 1) {
      differentiatorPart = differentiatorParts[0];
      differentiatorIdentifierPart = differentiatorParts[1];
    }

    int parsedToken = parseToken(tokenPart);

    int parsedSubtype = 0;
    if (CookieReader.isNotEmpty(tokenPart)) {
      parsedSubtype = parseToken(differentiatorPart);
    }
    String differentiator = "";
    if (parsedSubtype > 0) {
      differentiator = differentiatorIdentifierPart;
    }
    return new EncryptedToken(parsedToken, parsedSubtype, differentiator, authFactorTypes);
  }

  /** Same as parse: reads the "token.subtype" form saved by format(). */
  public static EncryptedToken fromString(String token, Map authFactorTypes) {
    return parse(token, authFactorTypes);
  }

  /** The token of a second factor type code. */
  public static EncryptedToken encode(String type, Map authFactorTypes) {
    return parse(type, authFactorTypes);
  }

  /** An auth level field; empty means 0. */
  public static int parseLevel(String level) {
    return parseToken(level);
  }

  /**
   * Builds the key "token[.subtype][suffix]", for example "5.2abc". A key missing from the map is
   * logged and yields "Unknown" rather than null.
   */
  public static String lookupDisplayName(int token, int tokenSubtype, String suffix, Map authFactorTypes) {
    StringBuilder b = new StringBuilder();
    b.append(token);
    if (!CookieReader.isUnset(tokenSubtype)) {
      b.append(".").append(tokenSubtype);
    }
    if (CookieReader.isNotEmpty(suffix)) {
      b.append(suffix);
    }
    String keyFromToken = b.toString();


    String displayName;
    if (authFactorTypes.keySet().contains(keyFromToken)) {
      displayName = (String)authFactorTypes.get(keyFromToken);
    } else {
      Log.w("atws", String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", keyFromToken));
      displayName = "Unknown";
    }
    return displayName;
  }

  public EncryptedToken(int token, int tokenSubtype, String suffix, Map authFactorTypes) {
    this.token = token;
    this.subtype = tokenSubtype;
    this.suffix = suffix;
    // The name is resolved only here, so a map passed later cannot change it. A zero token, or a
    // map that CookieReader.isEmptyMap reports as empty, gives "" and skips the lookup.
    this.displayName = (token == 0 || CookieReader.isEmptyMap(authFactorTypes)) ? "" : lookupDisplayName(token, tokenSubtype, suffix, authFactorTypes);
  }

  public static int parseToken(String token) {
    // Returns 0 whenever CookieReader.isEmpty reports the text as empty; anything else goes to
    // Integer.parseInt unchanged.
    return CookieReader.isEmpty(token) ? 0 : Integer.parseInt(token);
  }

  public int getToken() {
    return token;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getSubtype() {
    return subtype;
  }

  public String getSuffix() {
    return suffix;
  }

  /**
   * Example: token 5, subtype 2 and suffix "abc" give "5.2abc". A subtype of 0 is left out, so
   * token 4 with no suffix gives "4".
   */
  public String format() {
    final StringBuilder b = new StringBuilder();
    b.append(token);
    if (subtype != 0) {
      b.append(".").append(subtype);
    }
    if (!CookieReader.isEmpty(suffix)) {
      b.append(suffix);
    }
    return b.toString();
  }


  @Override public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append("token=").append(token);
    if (subtype != 0) {
      b.append(", tokenSubtype=").append(subtype);
    }
    if (CookieReader.isNotEmpty(suffix)) {
      b.append(", suffix=").append(suffix);
    }
    return b.toString();
  }

  @Override public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof EncryptedToken)) {
      return false;
    }
    final EncryptedToken other = (EncryptedToken)o;
    return token == other.token && subtype == other.subtype && CookieReader.areEqual(suffix, other.suffix);
  }

  @Override public int hashCode() {
    // Adds the hash of the token, of a non-zero subtype and of a non-empty suffix, skipping the
    // same parts that format() leaves out.
    int result = Integer.valueOf(token).hashCode();
    if (subtype != 0) {
      result += Integer.valueOf(subtype).hashCode();
    }
    if (!CookieReader.isEmpty(suffix)) {
      result += suffix.hashCode();
    }
    return result;
  }
}
