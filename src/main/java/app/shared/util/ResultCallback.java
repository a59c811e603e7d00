/*
 * Declares a generic callback that receives one result value of type T.
 */
package app.shared.util;

public interface ResultCallback< T >
{
  void onResult( T res );
}
