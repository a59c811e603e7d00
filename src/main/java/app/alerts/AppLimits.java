package app.alerts;

/**
 * Marks the ConditionRows constructor overload that callers reach with a null last argument; it
 * carries nothing.
 */
public final class AppLimits {

    private AppLimits() {
    }
}
