package app.shared.activity.orders;

// Marker type for the extra FocusHandler constructor.
public abstract class OrderEntryBase2 {
}
