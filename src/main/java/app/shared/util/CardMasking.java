package app.shared.util;

import cookie.CookieReader;

/**
 * Card number masking.
 */
public abstract class CardMasking
{

  /**
   * Masks by card.
   * 
   * @param rawNumber
   *          raw number which should be a card number
   * @return masked value where digits are replaced with an 'X', except in the last two
   *         positions
   */
  public static String maskCardNumber( String rawNumber )
  {
    return CookieReader.collect( ( tuple ) -> maskCharAt( rawNumber, tuple ) );
  }

  /**
   * Masking function.
   * 
   * @param rawNumber
   *          raw number which should be a card number
   * @param maskIndex
   *          the index of the character to mask
   * @return null if the index is past the end; 'X' for a digit outside the last two
   *         positions; otherwise the character itself
   */
  public static String maskCharAt( String rawNumber, Integer maskIndex )
  {
    // An index at or past the end returns null. For "1234-5678", indexes 0 to 8 give "XXXX-XX78":
    // digits before the last two become X, and the dash is kept.
    if( maskIndex >= rawNumber.length() )
    {
      return null;
    }
    if( Character.isDigit( rawNumber.charAt( maskIndex ) ) && maskIndex < rawNumber.length() - 2 )
    {
      return "X";
    }
    return rawNumber.substring( maskIndex, maskIndex + 1 );
  }
}
