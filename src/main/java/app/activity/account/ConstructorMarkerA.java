package app.activity.account;

public abstract class ConstructorMarkerA {
// Marker for synthetic inner class constructors
}
