package app.activity.account;

public abstract class ConstructorMarkerB {
// Marker for synthetic inner class constructors
}
