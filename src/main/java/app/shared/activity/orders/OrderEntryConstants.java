package app.shared.activity.orders;

/**
 * Declares no members, and being final it cannot be subclassed.
 */
public final class OrderEntryConstants {
}
