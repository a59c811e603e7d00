/*
 * Two telemetry component constants; they hold no fields or behaviour.
 */
package telemetry;

public enum TelemetryAppComponent {
    TradeWorldwide,
    Empty
}
