package app.activity.account;

public abstract class ConstructorMarkerC {
// Marker for synthetic inner class constructors
}
