/*
 * An empty abstract class that declares no members or behavior.
 */
package app.trader.shared.options;

public abstract class OptionsBase {}
