/*
 * Holds one Logger behind a static instance, which stays null until setInstance is called;
 * getInstance returns whatever was last set.
 */
package app.util;

public class ReporterHolder {
  public static ReporterHolder instance;
  public final Logger reporter;

  public ReporterHolder(Logger reporter) {
    this.reporter = reporter;
  }

  public static ReporterHolder getInstance() {
    return instance;
  }

  public static void setInstance(ReporterHolder instance) {
    ReporterHolder.instance = instance;
  }

  public Logger getReporter() {
    return reporter;
  }
}
