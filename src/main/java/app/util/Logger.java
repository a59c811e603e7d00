/*
 * A logging sink with one method per severity and one for exceptions.
 */
package app.util;

public interface Logger {
  void logException(Exception ex);

  void debug(String message);

  void err(String message);

  void log(String message);

  void warning(String message);
}
