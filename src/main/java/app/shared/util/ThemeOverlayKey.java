package app.shared.util;

/**
 * Class containing the parameters required to apply a theme overlay to a key.
 */
public final class ThemeOverlayKey
{
  /** The code of the key to be styled. */
  public final char m_code;

  /** The style to overlay on the key. */
  public final int m_styleId;

  /**
   * Create a new style overlay for a key.
   * 
   * @param code
   *          The code of the key that should be styled with {@code styleId}.
   * @param styleId
   *          The style to apply to the key with code {@code code}.
   */
  public ThemeOverlayKey( final char code, final int styleId )
  {
    m_code = code;
    m_styleId = styleId;
  }

  /**
   * Get the code of the key for the style overlay.
   * 
   * @return The key code.
   */
  public final char getCode()
  {
    return m_code;
  }

  /**
   * Get the id of the style to apply to the key.
   * 
   * @return The id of the style to apply to the key.
   */
  public final int getStyleId()
  {
    return m_styleId;
  }

  @Override
  public boolean equals( Object other )
  {
    if( this == other )
    {
      return true;
    }
    else if( !( other instanceof ThemeOverlayKey ) )
    {
      return false;
    }

    // Two keys are equal only when both the key code and the style id match.
    if( m_code != ( ( ThemeOverlayKey ) other ).m_code )
    {
      return false;
    }

    return m_styleId == ( ( ThemeOverlayKey ) other ).m_styleId;
  }

  @Override
  public int hashCode()
  {
    // Built from the same two fields that equals compares. For example, code 'A' (65) with style 2
    // gives 65*31+2 = 2017.
    return Character.hashCode( m_code ) * 31 + Integer.hashCode( m_styleId );
  }

  @Override
  public String toString()
  {
    return "ApplicationThemeOverlay(m_code=" + this.m_code + ", m_styleId=" + this.m_styleId + ")";
  }
}
