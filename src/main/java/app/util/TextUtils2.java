package app.util;

import java.util.Collection;

public abstract class TextUtils2 {
  public static boolean isEmptyText(String str) {
    return str == null || str.length() == 0;
  }

  public static String escapeUnicode(String string) {
    StringBuilder theBuffer = new StringBuilder();
    char[] escBuffer = {'\\', 'u', 0, 0, 0, 0};
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c < '\u0080') {
        theBuffer.append(c);
      } else {
        int digit = c >> 8;
        escBuffer[2] = Character.forDigit((digit & 0xf0) >> 4, 16);
        escBuffer[3] = Character.forDigit((digit & 0x0f), 16);
        digit = 0x00ff & c;
        escBuffer[4] = Character.forDigit((digit & 0xf0) >> 4, 16);
        escBuffer[5] = Character.forDigit((digit & 0x0f), 16);
        theBuffer.append(escBuffer);
      }
    }
    return theBuffer.toString();
  }


  public static String unescape(String escapedStr) {
    final char[] chars = escapedStr.toCharArray();
    // Text that starts with '#' is returned untouched, escapes included.
    if ((chars.length > 0) && (chars[0] == '#')) {
      return escapedStr;
    }
    final int limit = chars.length;
    // Sized to the input, because every escape collapses to one char or stays as it is, so the
    // output is never longer than the input.
    final char[] buf = new char[limit];

    int index = 0;
    int bufferIndex = 0;
    while (index < limit) {
      char ch = chars[index++];
      // escapes within the last two characters are copied as they are
      if (ch == '\\' && index + 1 < limit) {
        ch = chars[index++];
        if (ch == 'u') {
          // Read the xxxx
          int value = 0;
          for (int i = 0; i < 4; i++) {
            ch = chars[index++];
            switch (ch) {
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9': {
                value = (value << 4) + ch - '0';
                break;
              }
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f': {
                value = (value << 4) + 10 + ch - 'a';
                break;
              }
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F': {
                value = (value << 4) + 10 + ch - 'A';
                break;
              }
              default:
                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
            }
          }
          buf[bufferIndex++] = (char)value;
          continue;
        } else {
          // Only \t, \r, \n and \f become control characters. Any other escaped char keeps its
          // backslash, so "\x" stays "\x" and a doubled backslash stays doubled.
          if (ch == 't') ch = '\t';
          else if (ch == 'r') ch = '\r';
          else if (ch == 'n') ch = '\n';
          else if (ch == 'f') ch = '\f';
          else buf[bufferIndex++] = '\\';
        }
      }
      buf[bufferIndex++] = ch;
    }
    return new String(buf, 0, bufferIndex);
  }

  /**
   * Joins elements in the collection's iteration order, with "|" only between them, so an empty
   * collection gives "". Each element is cast to String, and any other type throws
   * ClassCastException.
   */
  public static String join(Collection groups) {
    StringBuilder b = new StringBuilder();
    for (Object group : groups) {
      if (b.length() != 0) {
        b.append("|");
      }
      b.append((String)group);
    }
    return b.toString();
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
  }
