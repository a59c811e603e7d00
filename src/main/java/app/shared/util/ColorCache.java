package app.shared.util;

/**
 * Stores and retrieves colors from a color cache.
 */
public interface ColorCache
{
  /**
   * Retrieves a color from a color cache.
   * 
   * @param id
   *          the color id
   * @return the color
   */
  public Integer getColorFromCache( int id );

  /**
   * Stores a color to a color cache.
   * 
   * @param id
   *          the color id
   * @param color
   *          the color
   */
  public void saveColorToCache( int id, int color );
}
