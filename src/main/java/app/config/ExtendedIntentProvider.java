/*
 * Inherits IntentProvider's createIntent unchanged; it only gives the facade a separate type.
 */
package app.config;

public interface ExtendedIntentProvider extends IntentProvider {}
